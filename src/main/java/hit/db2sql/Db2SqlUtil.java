/*
 * Static helpers that rewrite SQL text for DB/2 and move values between Java types and DB/2 byte
 * formats. Scalar function calls are translated by looking up the upper-cased name in a table of
 * parameter counts and templates, splitting the argument text at commas and filling the %n markers
 * through substituteParams and replaceAllLiteral. Cursor declarations, CREATE TABLE clauses and
 * whitespace collapsing rewrite statement text directly. The numeric helpers convert IBM
 * hexadecimal floating point, packed decimal and zoned decimal fields; big-endian fields are
 * handled by pairing reverseBytes with the little-endian byte readers and writers. The only shared
 * state is the function table, filled once in the static initializer and afterwards only read.
 */
package hit.db2sql;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

/**
  * A set of static utility methods.
  */

public class Db2SqlUtil
{
  /**
    * This property hash table contains the information to perform
    * function call translations such as abs(?) to absval(?).
    * Each value is the parameter count, a comma, and the replacement
    * text with %1..%n as parameter markers.
    */
  private static Properties functionMappings = new Properties();
  /**
   * Fills the table once when the class loads, and translateFunctionCall only reads it afterwards.
   * Keys are upper case because lookups upper-case the function name. The number before the first
   * comma must parse as an int, or Integer.parseInt throws NumberFormatException during
   * translation.
   */
  static
  {
    // ABS(x) becomes ABSVAL(x): one parameter, one marker.
    functionMappings.put("ABS",        "1,ABSVAL(%1)");
    // The template divides the second argument by the first, so ATAN2(a,b) becomes ATAN(b/a).
    functionMappings.put("ATAN2",      "2,ATAN(%2/%1)");
    functionMappings.put("LOG",        "1,LN(%1)");
    functionMappings.put("LOG10",      "1,LOG(%1)");
    functionMappings.put("PI",         "0,3.1415926535897936");
    // Zero-parameter entries return their text alone, whatever appears between the parentheses, so
    // NOW() gives CURRENT TIMESTAMP.
    functionMappings.put("NOW",        "0,CURRENT TIMESTAMP");
    functionMappings.put("CURDATE",    "0,CURRENT DATE");
    functionMappings.put("CURTIME",    "0,CURRENT TIME");
    functionMappings.put("DAYOFMONTH", "1,DAY(%1)");
    // DAYS(d) is taken modulo 7 and raised by one, giving values 1 through 7 for a non-negative
    // day count.
    functionMappings.put("DAYOFWEEK",  "1,MOD(DAYS(%1),7)+1");
    // The year of %1 is turned into digits with leading zeros stripped and followed by '001'. The
    // day count of that value is subtracted from the day count of %1 and one is added. %1 appears
    // twice, so substitution copies the argument text into both places.
    functionMappings.put("DAYOFYEAR",  "1,DAYS(%1)-DAYS(STRIP(DIGITS(YEAR(%1)),L,'0') CONCAT '001')+1");
    // Integer division maps months to quarters: month 1 gives (1+2)/3 = 1, month 3 gives 5/3 = 1,
    // month 4 gives 6/3 = 2 and month 12 gives 14/3 = 4.
    functionMappings.put("QUARTER",    "1,INTEGER((MONTH(%1)+2)/3)");
    // Combines the day-of-year difference with the day-of-week expression, divides by 7 and adds
    // one. For 1 January the difference is 0, 7 minus a weekday of 1 to 7 is 0 to 6, and the
    // division gives 0, so the result is week 1.
    functionMappings.put("WEEK",       "1,INTEGER((DAYS(%1)-DAYS(STRIP(DIGITS(YEAR(%1)),L,'0') CONCAT '001')+7-(MOD(DAYS(%1),7)+1))/7+1)");
    // INSERT(s,start,len,new) is rebuilt from two substrings of %1 placed around %4. Every marker
    // except %4 is used more than once, so those argument expressions are repeated in the output.
    functionMappings.put("INSERT",     "4,SUBSTR(%1,1,%2) CONCAT %4 CONCAT SUBSTR(%1,%2+%3,MIN(LENGTH(%1),%2+%3))");
    functionMappings.put("LEFT",       "2,SUBSTR(%1,1,%2)");
    functionMappings.put("LTRIM",      "1,STRIP(%1,L)");
    // RIGHT(s,n) starts at LENGTH(s)-n+1: for a length of 5 and n of 2, the substring starts at
    // position 4 and takes 2 characters.
    functionMappings.put("RIGHT",      "2,SUBSTR(%1,LENGTH(%1)-%2+1,%2)");
    functionMappings.put("RTRIM",      "1,STRIP(%1,T)");
    functionMappings.put("UCASE",      "1,TRANSLATE(%1)");
    functionMappings.put("USER",       "0,USER");
    functionMappings.put("IFNULL",     "2,COALESCE(%1,%2)");
  }
  /**
   * Digits for intToHex, indexed by a value from 0 to 15.
   */
  private static final char[] hexDigits = new char[] {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
  /**
   * Digits for encodeHexTable, with the same layout as hexDigits.
   */
  private static final char[] hexCodes = new char[] {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
  private static final char[] decimalDigits = new char[] {'0','1','2','3','4','5','6','7','8','9'};

  /**
    * Substitute the literal string {@code value[i-1]} for every occurrence
    * of the pattern "&#37;i", for i in the range 1..{@code count}.
    *
    * <p>This method is used to fill in the parameters when translating
    * scalar function calls to DB/2. For example calling this routine with
    * <ul><li>count = 1</li>
    *         <li>value = {"?"}</li>
    *         <li>str = "ABSVAL(%1)"</li>
    * </ul>
    *
    * would return the string "ABSVAL(?)".
    *
    * <p><b>Warning!</b> This is a purely <i>textual substitution</i>. No
    * attempt is made to ignore string literals or etc.
    *
    * @param str the string in which the values are substituted
    * @param count the number of values in value[] to substitute
    * @param value the values to substitute
    *
    * @return the string with each parameter marker replaced
    */
  public static String substituteParams(String str, int count, String[] value)
  {
    int i;

    // Markers are replaced from %1 upward by plain text matching, so %1 would also match the front
    // of a %10. Every template in the table stops at %4.
    for (i=1;i<=count;i++)
    {
      // replaceAllLiteral takes the replacement before the pattern, so value[i-1] replaces the
      // text "%i". The search resumes after each inserted value, so a value is not rescanned
      // within the same pass.
      str = replaceAllLiteral(str,value[i-1],"%"+i);
    }
    return(str);
  }

  /**
    * Convert the given scalar function call to a DB/2 function
    * call, if one exists. Otherwise
    * return the same string that was originally passed into the
    * function. For example:
    *
    * <ul>
    * <li> ABS(X) -> ABSVAL(X)
    * </li>
    *
    * <li>ABS(?) -> ABSVAL(?)
    * </li>
    *
    * <li>PI() -> 3.1415926535897936
    * </li>
    *
    * <li>INSERT(?,?,?,?) -> SUBSTR(?,1,?) CONCAT ? CONCAT SUBSTR(?,?+?,MIN(LENGTH(?),?+?))
    * </li>
    * </ul>
    *
    * @param expr the scalar function call that is to be translated
    * @return the translated function call only if a direct
    * translation exists, otherwise the trimmed string is returned.
    */

  public static String translateFunctionCall(String expr)
  {
    // Surrounding blanks are dropped first, so even an untranslated call comes back trimmed.
    expr = expr.trim();

    int parenIndex = expr.indexOf("(");

    // No parenthesis (-1), or one at position 0, leaves no function name to look up, so the text
    // is returned unchanged.
    if (parenIndex < 1)
    { return(expr);
    }

    // The name is upper-cased and trimmed, so "left (" and "LEFT(" find the same key.
    String function = expr.substring(0,parenIndex).toUpperCase().trim();

    // Lookups ignore case only because every key is stored in upper case.
    String mapping = functionMappings.getProperty(function);

    // Functions with no entry are passed through unchanged.
    if (mapping == null)
    { return(expr);
    }

    int     commaIndex = mapping.indexOf(",");
    // The entry is split at its first comma, with the count in front and the template after it.
    // Only the first comma matters, so the commas inside the template stay intact.
    int     count      = Integer.parseInt(mapping.substring(0,commaIndex));

    // A count of -1 leaves the call as written; no entry in the table uses it.
    if (count == -1)
    {
      return(expr);
    }

    // With no parameters, the template text is the whole answer and the argument text is ignored.
    if (count == 0)
    {
      return(mapping.substring(commaIndex+1,mapping.length()));
    }

    // Takes everything between the first '(' and the last character, on the assumption that the
    // call ends with ')'. For "left( name , 3 )" this gives "name , 3".
    String  param = expr.substring(parenIndex+1,expr.length()-1).trim();
    String[] vals = new String[count];
    int i,comma;

	// Peels off count-1 arguments, each at the first remaining comma; the last argument gets
	// whatever is left, commas included. Splitting is a plain comma search, so a comma inside a
	// nested call or a quoted string is also taken as a separator.
	for (i=0;i<count-1;i++)
	{
      comma = param.indexOf(",",0);

      // Fewer commas than the count needs means the call doesn't fit the template, so the trimmed
      // original text is returned.
      if (comma < 0)
      { return(expr);
      }

      vals[i] = param.substring(0,comma).trim();
      // The remainder after the comma is trimmed again, so the next search starts at the next
      // argument.
      param   = param.substring(comma+1,param.length()).trim();
	}
	// The rest becomes the final argument; for the LEFT example this gives vals = {"name", "3"}.
	vals[count-1] = param.trim();

	// Fills the template: "SUBSTR(%1,1,%2)" with those values becomes "SUBSTR(name,1,3)".
	return(substituteParams(mapping.substring(commaIndex+1,mapping.length()),count,vals));
  }

  /**
    * Append the given clause to a CREATE ... TABLE statement that
    * has no "IN " clause yet. Any other statement is returned unchanged.
    */

  public static String appendTableClause(String sql, String clause)
  {
    // Only the copy used for matching is upper-cased, so the returned text keeps its original
    // case.
    String sqlUpper = sql.toUpperCase();

    if (!sqlUpper.startsWith("CREATE"))
    { return(sql);
    }

    // The search for TABLE starts at index 7, just past "CREATE ", so CREATE text with no TABLE
    // after that point is returned unchanged.
    if (sqlUpper.indexOf("TABLE", 7) < 0)
    { return(sql);
    }

    // Any occurrence of the three characters "IN " from index 13 on counts as an existing clause,
    // including one at the end of a longer word. Such statements are left unchanged.
    if (sqlUpper.indexOf("IN ", 13) > 0)
    { return(sql);
    }

    // Example: ("create table t (a int)", "IN ts1") returns "create table t (a int) IN ts1"; the
    // "INT)" in the column list has no blank after IN, so it does not match.
    return new StringBuffer(String.valueOf(sql)).append(" ").append(clause).toString();
  }

  /**
    * Read a little endian 4-byte integer from the start of the buffer.
    *
    * @param sqlBuffer the bytes to read
    * @return the integer
    */

  public static int readLittleEndianInt(byte[] sqlBuffer)
  {
    // Only bytes 0 to 3 are read, so the array needs at least four. Masking with 0xff stops sign
    // extension, so the four terms never overlap and + acts like |. Example: {0x01,0x02,0x03,0x04}
    // gives 0x04030201, and a top byte of 0x80 or more gives a negative int.
    return(
             ((sqlBuffer[3] & 0xff) << 24)
           + ((sqlBuffer[2] & 0xff) << 16)
           + ((sqlBuffer[1] & 0xff) <<  8)
           + (sqlBuffer[0] & 0xff)
           );
  }

  /**
    * Read a little endian 8-byte long from the start of the buffer.
    *
    * @param sqlBuffer the bytes to read
    * @return the long
    */

  public static long readLittleEndianLong(byte[] sqlBuffer)
  {
    // Each byte is widened to long before its shift, because an int shifted by 32 or more only
    // moves by the count modulo 32. Bytes 0 to 7 are read, least significant first.
    return(
             ((long)(sqlBuffer[7] & 0xff) << 56)
           + ((long)(sqlBuffer[6] & 0xff) << 48)
           + ((long)(sqlBuffer[5] & 0xff) << 40)
           + ((long)(sqlBuffer[4] & 0xff) << 32)
           + ((long)(sqlBuffer[3] & 0xff) << 24)
           + ((long)(sqlBuffer[2] & 0xff) << 16)
           + ((long)(sqlBuffer[1] & 0xff) <<  8)
           + (sqlBuffer[0] & 0xff)
           );
  }

  /**
    * Convert the whole byte array into an upper-case hex string.
    *
    * @param buffer the bytes to convert
    * @return two hex digits for every byte
    */

  public static String bytesToHexTable(byte[] buffer)
  {
    // Covers the full array, so an empty array gives an empty string.
    return encodeHexTable(buffer, 0, buffer.length);
  }

  /**
    * Convert length bytes of the buffer, starting at position, into
    * an upper-case hex string.
    *
    * @param buffer the bytes to convert
    * @param position the first byte to convert
    * @param length the number of bytes to convert
    * @return two hex digits for every byte
    */

  public static String encodeHexTable(byte[] buffer, int position, int length)
  {
    // Two output characters per input byte; position+length must stay within the buffer, or
    // indexing throws.
    char[] out = new char[2*length];
    int j = 0;
    for (int i=position; i<position+length; i++)
    {
      // Masking gives 0 to 255, so both nibble indexes stay within 0 to 15: 0x3C gives '3' then
      // 'C'.
      int b = (buffer[i] & 0xFF);
      out[j++] = hexCodes[(b >> 4) % 16];
      out[j++] = hexCodes[b % 16];
    }
    return new String(out);
  }

    /**
     * Decode an IBM hexadecimal floating point double from the given
     * range of the buffer.
     */
    public static double decodeIbmDouble(byte[] bytes, int offset, int length)
    {
        // Works on a copy, so clearing the first byte below leaves the caller's buffer unchanged.
        byte[] copy = new byte[length];
        System.arraycopy(bytes, offset, copy, 0, length);
        bytes = copy;
        // The first byte holds the sign bit and a 7-bit exponent; the remaining bytes form the
        // mantissa.
        short exponent = (short)(bytes[0] & 0x7F);
        byte isNegative = (byte)(bytes[0] &0x80);
        // Clearing the sign and exponent byte leaves only the mantissa in the integer read next,
        // which keeps that long non-negative.
        bytes[0]=0;

        // For an 8-byte field, reversing and then reading little-endian takes the bytes as one
        // big-endian number.
        long lMantis = readLittleEndianLong(Db2SqlUtil.reverseBytes(bytes));

        double dValue = lMantis;
        // Each exponent step scales the mantissa by 16. Example: 41 10 00 00 00 00 00 00 has
        // exponent 65 and mantissa 0x0010000000000000 = 2^52; (65-78)*4 = -52, so the value is
        // 2^52 * 2^-52 = 1.0.
        dValue = dValue * Math.pow(2.0,(short)(4*((short)(exponent-78))));

        // The sign is applied last, after the scaling of the non-negative mantissa.
        if(isNegative!=0)        {
            dValue = -dValue;
        }

        return dValue;
    }

    /**
     * Decode an IBM hexadecimal floating point float from the given
     * range of the buffer. Exponents below 0x21 give zero.
     */
    public static float decodeIbmFloat(byte[] floatbuf, int offset, int length)
    {
        // Copied, so the caller's bytes are not changed when the first byte is cleared.
        byte[] copy = new byte[length];
        System.arraycopy(floatbuf, offset, copy, 0, length);
        floatbuf = copy;
        // Sign and exponent share the first byte, as in the double format.
        short exponent = (short)(floatbuf[0] & 0x7F);

        double dcValue = 0;

        // The conversion runs only for exponent bytes of 0x21 and up; lower exponents leave
        // dcValue at 0.
        if ( exponent >= 0x21) {
            byte isNegative = (byte)(floatbuf[0] &0x80);
            floatbuf[0]=0;
            // For a 4-byte field this reads the bytes as a big-endian int; with the first byte
            // cleared, only the mantissa remains.
            int iMantiss = readLittleEndianInt(Db2SqlUtil.reverseBytes(floatbuf));

            dcValue = iMantiss;
            // Example: 41 10 00 00 has exponent 65 and mantissa 0x100000 = 2^20; (65-70)*4 = -20,
            // which gives 1.0. The work is done in double and narrowed to float at the end.
            dcValue = dcValue * Math.pow(2.0,(short)(4*((short)(exponent-70))));
            if(isNegative!=0)
                dcValue = -dcValue;
        }

        return (float)dcValue;
    }

    /**
     * Encode a double into the IBM hexadecimal floating point format.
     */
    public static byte[] encodeIbmDouble(double value)
    {
        // Both arrays start as the IEEE bits, least significant byte first; bits stays the source
        // and result is rebuilt in place. bits[7] carries the sign and the high exponent bits, and
        // bits[6] the low four exponent bits and the top four fraction bits.
        byte[] bits = longToLittleEndianBytes(Double.doubleToLongBits(value));
        byte[] result = longToLittleEndianBytes(Double.doubleToLongBits(value));
        byte[] highWord = new byte[4];
        // A zero biased exponent covers +0, -0 and subnormal values, and all of them encode as
        // eight zero bytes.
        if((bits[7] & 0x7f) == 0 && (bits[6] & 0xf0) == 0)
        {
            result[7] = 0;
            result[6] = 0;
            result[5] = 0;
            result[4] = 0;
            result[3] = 0;
            result[2] = 0;
            result[1] = 0;
            result[0] = 0;
        }
        else
        {
            // Pulls the 11-bit biased IEEE exponent out of the top two bytes and adds one. For 1.0
            // (bits 0x3FF0000000000000) that is 1023+1 = 1024.
            short exponent = (short)((((short)(((bits[7] & 0xff) << 8) + (bits[6] & 0xff)) & 0x7fff) >> 4) + 1);
            // A hex exponent moves in steps of four binary places, so the low two bits of the
            // exponent give how far the mantissa must move left to line up: 1.0 gives shift 0, and
            // 2.0 gives 1025 & 3 = 1.
            int shift = exponent & 0xff & 3;
            // For 1.0, 1024 >> 2 = 256, and minus 191 gives 65 (0x41); 2.0 gives 1025 >> 2 = 256
            // and so also 65.
            short ibmExponent = (short)((short)(exponent >> 2) - 191);
            // With a non-zero shift, the 64-bit mantissa is shifted as two 32-bit halves: first
            // the low word, then the top 20 fraction bits with the hidden bit 0x100000 added.
            // Finally the bits that left the low word are carried into result[4]. For 2.0 the high
            // word becomes 0x100000 << 1 = 0x200000.
            if(shift != 0)
            {
                byte[] word = intToLittleEndianBytes(readLittleEndianInt(bits) << shift);
                result[0] = word[0];
                result[1] = word[1];
                result[2] = word[2];
                result[3] = word[3];
                word[0] = bits[4];
                word[1] = bits[5];
                word[2] = bits[6];
                word[3] = bits[7];
                // Masking to 20 bits drops the sign and exponent before the hidden bit is added.
                highWord = intToLittleEndianBytes((readLittleEndianInt(word) & 0xfffff | 0x100000) << shift);
                result[4] = highWord[0];
                result[5] = highWord[1];
                result[6] = highWord[2];
                result[7] = highWord[3];
                // Carries the top shift bits of the original low word, held in bits[3], into the
                // low end of the high half.
                result[4] |= (bits[3] & 0xff) >> 8 - shift;
            }
            else
            {
                // No shift is needed, so only the hidden bit goes above the 52 fraction bits,
                // replacing the exponent nibble in byte 6. For 1.0, byte 6 goes from 0xF0 to 0x10.
                result[6] = (byte)(result[6] & 0xf | 0x10);
            }
            // Exponents 1 to 127 fit the 7-bit field, with the sign copied in. After reversal 1.0
            // ends as 41 10 00 00 00 00 00 00, the same bytes decodeIbmDouble turns back into 1.0.
            if(ibmExponent > 0 && ibmExponent < 128)
            {
                result[7] = (byte)(ibmExponent & 0xff | bits[7] & 0x80);
            }
            else if(ibmExponent > -5 && ibmExponent < 133)
            {
                // Exponents from -4 to 0 are brought up to exponent 1 by moving the mantissa right
                // one hex digit per step: digitShift = 1 - ibmExponent, which runs from 1 to 5.
                if(ibmExponent <= 0)
                {
                    result[7] = 0;
                    int digitShift = (1 - ibmExponent) & 0xff;
                    // An odd digit count needs a half-byte move. It is done as two 32-bit shifts
                    // by 4, with the low nibble of result[4] carried into the top of result[3].
                    if(digitShift % 2 != 0)
                    {
                        byte[] word = intToLittleEndianBytes(readLittleEndianInt(result) >>> 4);
                        result[0] = word[0];
                        result[1] = word[1];
                        result[2] = word[2];
                        result[3] = word[3];
                        result[3] |= result[4] << 4;
                        word[0] = result[4];
                        word[1] = result[5];
                        word[2] = result[6];
                        word[3] = result[7];
                        byte[] shifted = intToLittleEndianBytes(readLittleEndianInt(word) >> 4);
                        result[4] = shifted[0];
                        result[5] = shifted[1];
                        result[6] = shifted[2];
                        result[7] = shifted[3];
                    }
                    // Whole bytes move toward index 0, with zeros entering at the top. Exponent -4
                    // gives digitShift 5: one nibble move, then two byte moves.
                    int byteShift = digitShift / 2;
                    if(byteShift != 0)
                    {
                        for(int k = 0; k <= 7; k++)
                            result[k] = byteShift + k < 8 ? result[byteShift + k] : (byte)0;
                    }
                    // The exponent byte is then set to 1, with the sign kept.
                    result[7] = (byte)(1 | bits[7] & 0x80);
                }
                else
                {
                    // Hex exponents 128..132 lie past exponent 127, so the nearest value the field holds
                    // is the largest fraction under exponent 127, with the sign kept.
                    result[7] = (byte)(0x7f | bits[7] & 0x80);
                    for(int k = 0; k < 7; k++)
                        result[k] = -1;
                }
            }
            else if(ibmExponent <= -5)
            {
                // Exponents of -5 and below are too small for the field and become eight zero
                // bytes, sign bit included.
                result[7] = 0;
                result[6] = 0;
                result[5] = 0;
                result[4] = 0;
                result[3] = 0;
                result[2] = 0;
                result[1] = 0;
                result[0] = 0;
            }
            else
            {
                // The remaining case, exponent 133 and up, fills every byte with 0xFF, the largest
                // magnitude with the sign set. The next test clears the sign bit for positive
                // input.
                result[7] = -1;
                result[6] = -1;
                result[5] = -1;
                result[4] = -1;
                result[3] = -1;
                result[2] = -1;
                result[1] = -1;
                result[0] = -1;
                if((bits[7] & 0x80) == 0)
                    result[7] &= 0x7f;
            }
        }
        // result is least significant byte first, so reversing gives the big-endian order that
        // decodeIbmDouble reads.
        return reverseBytes(result);
    }

    /**
     * Encode a float into the IBM hexadecimal floating point format.
     */
    public static byte[] encodeIbmFloat(float value)
    {
        // bits holds the IEEE float least significant byte first: bits[3] has the sign and the top
        // seven exponent bits, and bit 7 of bits[2] holds the lowest exponent bit.
        byte[] bits = intToLittleEndianBytes(Float.floatToIntBits(value));
        int shift = 0;
        byte[] result;
        // A zero biased exponent means +0, -0 or a subnormal value. Subnormals have no hidden bit,
        // so they are normalized by hand below.
        if((bits[3] & 0x7f) == 0 && (bits[2] & 0x80) == 0)
        {
            // If either of the top two fraction bits is set, the value gets exponent 0x21 with the
            // mantissa moved right by one.
            if((bits[2] & 0xe0) != 0)
            {
                result = intToLittleEndianBytes(readLittleEndianInt(bits) >> 1);
                result[3] = (byte)(0x21 | bits[3] & 0x80);
            }
            else
            {
                // Otherwise the mantissa moves left by three, then one hex digit at a time until
                // the top nibble of byte 2 is non-zero, lowering the exponent from 32 at each
                // step. Zero input stays zero and skips the loop, so +0 and -0 both give four zero
                // bytes.
                result = intToLittleEndianBytes(readLittleEndianInt(bits) << 3);
                if(readLittleEndianInt(result) != 0)
                {
                    int ibmExponent = 32;
                    while((result[2] & 0xf0) == 0)
                    {
                        result = intToLittleEndianBytes(readLittleEndianInt(result) << 4);
                        ibmExponent--;
                    }
                    result[3] = (byte)(ibmExponent | bits[3] & 0x80);
                }
            }
        }
        else
        {
            // shift becomes the low two bits of the biased exponent: bit 0 comes from bits[2] and
            // bit 1 from bits[3].
            if((bits[2] & 0x80) != 0)
                shift++;
            if((bits[3] & 1) != 0)
                shift += 2;
            // The swap maps exponent low bits 0, 1, 2 and 3 to right shifts of 2, 1, 0 and 3 for
            // the mantissa.
            if(shift == 0)
                shift = 2;
            else if(shift == 2)
                shift = 0;
            // The 23 fraction bits get the hidden bit 0x800000 before the shift; the top byte is
            // then overwritten by the exponent.
            result = intToLittleEndianBytes((readLittleEndianInt(bits) & 0x7fffff | 0x800000) >> shift);
            // (bits[3] & 0x7f) >> 1 is the biased exponent divided by four. Example 1.0f: exponent
            // 127, shift 3, mantissa 0x800000 >> 3 = 0x100000, exponent byte 31 + 33 = 64, plus
            // one for shift 3 gives 65, for the bytes 41 10 00 00.
            result[3] = (byte)(((bits[3] & 0x7f) >> 1) + 33);
            if(shift == 3)
                result[3]++;
            // The sign bit is copied into the exponent byte.
            if((bits[3] & 0x80) != 0)
                result[3] |= 0x80;
        }
        // Reversed into big-endian order, which matches decodeIbmFloat.
        return reverseBytes(result);
    }

    /**
     * Write the given byte range to the trace writer as hex, sixteen
     * bytes per line in groups of eight. Nothing is written when the
     * writer is null.
     */
    public static void dumpTraceBytes(Object object, Object connection, PrintWriter writer, byte bytes[], int offset, int length, boolean outgoing)
    {
        // A null writer turns tracing off.
        if(writer == null)
            return;

        int groupCount = 0;
        int lineCount = 0;
        // Each line starts with the hashCode of object and of connection in hex, then "> " for
        // outgoing bytes or "< " for incoming ones.
        String prefix = new StringBuffer("[hitdb2][@").append(Integer.toHexString(object.hashCode())).append("][@").append(Integer.toHexString(connection.hashCode())).append("]").append(outgoing ? "> " : "< ").toString();
        writer.print(prefix);
        int pos = offset, endPos = offset + length;
        while(pos < endPos)
        {
            // The group test runs before the line test, so after sixteen bytes the blank for the
            // next group is printed before the line break. Each line shows two groups of eight
            // bytes.
            if(groupCount > 7)
            {
                groupCount = 0;
                writer.print(" ");
            }
            if(lineCount > 15)
            {
                lineCount = 0;
                writer.println();
                writer.print(prefix);
            }
            // Two hex digits per byte, from byteToHex.
            writer.print(Db2SqlUtil.byteToHex(bytes[pos++]));
            groupCount++;
            lineCount++;
        }
        // Ends the last line, also when length is 0 and only the prefix was printed.
        writer.println();
    }

    /**
     * Writes i into four bytes, least significant first, the inverse of readLittleEndianInt:
     * 0x04030201 gives {0x01,0x02,0x03,0x04}.
     */
    public static byte[] intToLittleEndianBytes(int i)
    {
        byte bytes[] = new byte[4];
        bytes[3] = (byte)(i >>> 24 & 0xFF);
        bytes[2] = (byte)(i >>> 16 & 0xFF);
        bytes[1] = (byte)(i >>> 8 & 0xFF);
        bytes[0] = (byte)(i & 0xFF);
        return bytes;
    }

    /**
     * Replace every occurrence of pattern in str with the literal
     * replacement string.
     */
    public static String replaceAllLiteral(String str, final String replace, final String pattern)
    {
        // The search goes on after the inserted text, so a replacement that contains the pattern
        // is kept as it is. An empty pattern keeps the loop from ending.
        for(int i = str.indexOf(pattern); i >= 0; i = str.indexOf(pattern, i + replace.length()))
        { str = new StringBuffer(str.substring(0, i)).append(replace).append(str.substring(i + pattern.length(), str.length())).toString();
        }
        return str;
    }

    /**
     * Unpack a packed decimal field into a string of digits. The string
     * is preceded by a minus sign when the sign nibble is B or D.
     */
    public static String unpackDecimal(byte[] buffer, int offset, int length)
    {
        int col;
        char cBuf[];
        int lastPos;
        char sign = 0;
        // A field of n bytes holds 2n-1 digits plus the sign nibble, so 2n characters cover the
        // digits and a possible minus sign.
        cBuf = new char[2 * length];
        col = 0;
        lastPos = (offset + length) - 1;
        if(length > 0)
        {
            byte lastByte = buffer[lastPos];
            // The low nibble of the last byte is the sign: 0xB and 0xD mark a negative value, and
            // any other value is taken as positive.
            if((lastByte & 0xf) == 11 || (lastByte & 0xf) == 13)
            {
                sign = '-';
                cBuf[col++] = sign;
            }
            // Every byte except the last gives two digits, high nibble first.
            for(int i = offset; i < lastPos; i++)
            {
                cBuf[col++] = digitToChar((byte)(buffer[i] >> 4 & 0xf));
                cBuf[col++] = digitToChar((byte)(buffer[i] & 0xf));
            }

            // The last byte gives one digit, from its high nibble. Example {0x12, 0x3D}: digits 1,
            // 2, 3 with sign D give "-123"; an empty field gives "".
            cBuf[col++] = digitToChar((byte)(lastByte >> 4 & 0xf));
        }
        return new String(cBuf, 0, col);
    }

    /**
     * Extract an integer from its zoned decimal representation. Each
     * digit is taken from the low nibble of a byte, and the string is
     * preceded by a minus sign when the high nibble of the last byte
     * is B or D.
     *
     * @param buffer the zoned data
     * @param offset the byte array position to start reading
     * @param length the length in bytes of the internal decimal
     * data
     *
     * @return the string representation
     */

    public static String unpackIntegerDecimal(byte[] buffer, int offset, int length)
    {
        char cBuf[];
        int lastPos;
        char sign = 0;
        int col = 0;
        // One character per byte, plus room for the sign.
        cBuf = new char[length + 1];
        lastPos = (offset + length) - 1;
        if(length > 0)
        {
            // The shift brings sign-extended bits along, but the & 0xf below keeps only the
            // nibble.
            byte signNibble = (byte)(buffer[lastPos] >> 4);
            if((signNibble & 0xf) == 11 || (signNibble & 0xf) == 13)
            {
                sign = '-';
                cBuf[col++] = sign;
            }
            // Each byte contributes its low nibble as a digit. Example {0xF1, 0xF2, 0xD3}: sign
            // nibble D and digits 1, 2, 3 give "-123".
            for(int i = offset; i <= lastPos; i++)
                cBuf[col++] = digitToChar((byte)(buffer[i] & 0xf));

        }
        return new String(cBuf, 0, col);
    }

    /**
     * Unpack a packed decimal field with the given scale into a
     * string, inserting the decimal point and stripping leading zeroes.
     */
    public static String unpackDecimalWithScale(byte[] buffer, int offset, int length, int scale)
    {
        int col;
        int numDigits;
        int decimalPointPos;
        boolean isNegative;
        char cBuf[];
        int lastPos;
        // Room for 2n-1 digits, a decimal point and the sign. Index 0 is kept free, so the minus
        // sign can be placed in front of the first digit kept.
        cBuf = new char[2 * length + 1];
        col = 1;
        numDigits = 0;
        // The number of digits before the point: five digits (three bytes) with scale 2 give
        // 2*3-1-2 = 3.
        decimalPointPos = (2 * length - 1) - scale;
        isNegative = false;
        lastPos = (offset + length) - 1;
        if(length > 0)
        {
            byte lastByte = buffer[lastPos];
            if((lastByte & 0xf) == 11 || (lastByte & 0xf) == 13)
                isNegative = true;
            for(int i = offset; i < lastPos; i++)
            {
                cBuf[col++] = digitToChar((byte)(buffer[i] >> 4 & 0xf));
                numDigits++;
                // numDigits counts every character written after index 0, the point included. Once
                // the point is written, the count passes decimalPointPos, so the test cannot fire
                // again.
                if(scale > 0 && numDigits == decimalPointPos)
                {
                    cBuf[col++] = '.';
                    numDigits++;
                }
                cBuf[col++] = digitToChar((byte)(buffer[i] & 0xf));
                numDigits++;
                if(scale > 0 && numDigits == decimalPointPos)
                {
                    cBuf[col++] = '.';
                    numDigits++;
                }
            }

            // Trace for {0x01, 0x23, 0x4C} with scale 2: the buffer holds "012.34" from index 1,
            // and sign nibble C leaves the value positive.
            cBuf[col++] = digitToChar((byte)(lastByte >> 4 & 0xf));
            int i = 1;
            // Skips leading zeros, but never one at index decimalPointPos or beyond, so one zero
            // stays before the point: "012.34" becomes "12.34" and "000.34" becomes "0.34".
            for(; i < col - 1 && i < decimalPointPos && cBuf[i] == '0'; i++);
            if(isNegative)
            {
                // Steps back one slot to put the minus in front of the first digit kept; with sign
                // D the trace gives "-12.34". Because index 0 is free, this works even when no
                // zero was skipped.
                i--;
                cBuf[i] = minus;
            }
            return new String(cBuf, i, col - i);
        } else
        {
            // An empty field gives an empty string, not "0".
            return "";
        }
    }

    /**
     * Adds the code of '0', so 0 to 9 become '0' to '9'; nibbles 10 to 15 become the six
     * characters that follow '9'.
     */
    private static char digitToChar(int i)
    {
        return (char)((i + 48) & 0xff);
    }

    private static final char minus = '-';

    /**
     * just pad a string of integer digits with leading zeros to a size
     * that is at least as long as given. Do not truncate larger than
     * size.
     */

    public static String padLeftZeros(int i, final int size)
    {
        String s;
        // Prepends one zero per pass: (42, 5) gives "00042", and (123456, 3) keeps all six digits.
        for(s = Integer.toString(i); s.length() < size; s = new StringBuffer("0").append(s).toString());
        return s;
    }

    /**
     * Right-pad given string with blanks to length size.
     */

    public static String padRight(String s, final int size)
    {
        StringBuffer sb = new StringBuffer(s);
        // ("AB", 4) gives "AB  "; a string that is already at least size long is returned as it
        // is.
        for(; sb.length() < size; sb.append(" "));
        return sb.toString();
    }

    /**
     * pad a string with blanks to at least padSize characters then
     * snip to no more than truncSize.
     */

    public static String padOrTruncate(String s, final int padSize, int truncSize)
    {
        // Padding runs first, so the result is exactly truncSize long whenever padSize is at least
        // truncSize: ("AB", 4, 3) gives "AB ", and ("ABCDE", 2, 3) gives "ABC".
        s = padRight(s, padSize);
        if(s.length() > truncSize)
            s = s.substring(0, truncSize);
        return s;
    }

    /**
     * Replace tabs, formfeeds, carriage returns and linefeeds outside
     * of quoted text with single blanks. Text between single or double
     * quotes is copied unchanged.
     */

    public static String collapseWhitespace(String theSQL)
    {
        int len = theSQL.length();
        char s[] = theSQL.toCharArray();
        // Every input character is written exactly once, so the output has the same length as the
        // input and d is filled completely.
        char d[] = new char[len];
        // di points at the last character written, so each write pre-increments it.
        int di = -1;
        for(int si = 0; si < len; si++)
            if(s[si] == '\t' || s[si] == '\n' || s[si] == '\f' || s[si] == '\r')
                d[++di] = 32;
            else
            {
                // An opening quote starts a copy that runs until the next quote of the same kind,
                // and the general step below writes that closing quote. A doubled quote is a close
                // followed by a new open, and it is copied either way.
                if(s[si] == '\'')
                {
                    do
                    {
                        // Stops at the last input character, so an unterminated literal cannot run
                        // past the end; the general step then writes that last character.
                        if(si >= len - 1)
                            break;
                        d[++di] = s[si++];
                    } while(s[si] != '\'');
                }
                if(s[si] == '"')
                {
                    do
                    {
                        if(si >= len - 1)
                            break;
                        d[++di] = s[si++];
                    } while(s[si] != '"');
                }
                // Writes the current character: either an ordinary one or the closing quote left
                // by a quoted run.
                d[++di] = s[si];
            }

        return new String(d);
    }

    /**
     * pack a decimal string into a byte array in IBM format with no
     * implied decimal point or decimal point.
     */

    public static byte[] packDecimalString(String valString, int sign)
    {
        // n digits need n/2 + 1 bytes: two digits per byte plus one nibble for the sign, with the
        // top nibble of the first byte zero when n is even.
        byte hdb[] = new byte[valString.length() / 2 + 1];
        int hdbIndex = hdb.length - 1;
        int i = valString.length() - 1;
        if(valString.length() > 0)
        {
            // Sign nibble F for a zero or positive sign, D for a negative one; unpackDecimal reads
            // D as negative.
            int posSign = sign >= 0 ? 15 : 13;
            int theOnesDigit = valString.charAt(i--) - 48;
            // The rightmost digit goes in the high nibble of the last byte, next to the sign.
            hdb[hdbIndex--] = (byte)(theOnesDigit << 4 | posSign);
            while(i >= 0) 
            {
                int theTensDigit = valString.charAt(i--) - 48;
                // When one digit is left over, it takes the low nibble of the first byte: "12"
                // packs as {0x01, 0x2F}.
                if(i < 0)
                {
                    hdb[hdbIndex] = (byte)theTensDigit;
                    break;
                }
                int theHundredsDigit = valString.charAt(i--) - 48;
                // Packs two digits per byte, moving left: "123" with sign 1 packs as {0x12, 0x3F},
                // and with sign -1 as {0x12, 0x3D}, which unpackDecimal reads back as "-123". An
                // empty string gives one zero byte.
                hdb[hdbIndex--] = (byte)(theHundredsDigit << 4 | theTensDigit);
            }
        }
        return hdb;
    }

    /**
     * Reverse the bytes of a byte array.
     */

    public static byte[] reverseBytes(byte[] sb)
    {
        // A new array is returned; sb itself is not reordered.
        return reverseBytesRange(sb,0,sb.length);
    }

    /**
     * Copy length bytes of the array, starting at offset, in reverse order.
     */

    public static byte[] reverseBytesRange(byte[] sb, int offset, int length)
    {
        int di = 0;
        byte ans[] = new byte[length];
        // Walks the range from its last byte down: ({1,2,3,4,5}, 1, 3) gives {4,3,2}.
        for(int si = (offset + length) - 1; si >= offset; si--)
            ans[di++] = sb[si];

        return ans;
    }

    /**
     * Convert a byte into a two-digit hex string.
     */

    public static String byteToHex(byte b)
    {
        // Masking gives 0 to 255, so intToHex always returns exactly two digits here: (byte)-1
        // gives "FF".
        return intToHex(b & 255);
    }

    /**
     * Convert an integer into its hex string representation, at least
     * two digits long.
     */

    public static String intToHex(int i)
    {
        String d = "";
        try
        {
            // Builds the digits right to left and loops at least twice, so 0 gives "00", 5 gives
            // "05" and 0x1AB gives "1AB".
            for(int n = 0; i > 0 || n < 2; n++)
            {
                d = new StringBuffer(String.valueOf(hexDigits[i % 16])).append(d).toString();
                i /= 16;
            }

        }
        catch(Exception exception)
        {
            // A negative i gives a negative remainder and so an array index exception; the digits
            // built so far are returned behind "**", and -1 gives just "**".
            d = new StringBuffer("**").append(d).toString();
        }
        return d;
    }

    /**
     * Convert a byte array into its corresponding hex string.
     */

    public static String bytesToHexString(byte bytes[])
    {
        String hex = "";
        // A null array gives an empty string.
        if(bytes != null)
            for(int i = 0; i < bytes.length; i++)
                hex = new StringBuffer(String.valueOf(hex)).append(byteToHex(bytes[i])).toString();

        return hex;
    }

    /**
     * Compute the hexadecimal equivalent of length bytes in a byte
     * array, starting at offset.
     */

    public static String bytesToHexStringRange(byte bytes[], int offset, int length)
    {
        String hex = "";
        // Converts bytes offset to offset+length-1, two digits each; a null array gives an empty
        // string.
        if(bytes != null)
            for(int i = offset; i < offset + length; i++)
                hex = new StringBuffer(String.valueOf(hex)).append(byteToHex(bytes[i])).toString();

        return hex;
    }

    /**
     * Writes l into eight bytes, least significant first, the inverse of readLittleEndianLong.
     */
    public static byte[] longToLittleEndianBytes(long l)
    {
        byte bytes[] = new byte[8];
        bytes[7] = (byte)(int)(l >>> 56 & 255L);
        bytes[6] = (byte)(int)(l >>> 48 & 255L);
        bytes[5] = (byte)(int)(l >>> 40 & 255L);
        bytes[4] = (byte)(int)(l >>> 32 & 255L);
        bytes[3] = (byte)(int)(l >>> 24 & 255L);
        bytes[2] = (byte)(int)(l >>> 16 & 255L);
        bytes[1] = (byte)(int)(l >>> 8 & 255L);
        bytes[0] = (byte)(int)(l & 255L);
        return bytes;
    }

    public static boolean bytesEqual(byte a[], byte b[])
    {
        boolean ae;
        int j;
        int len;
        // Two nulls count as equal and one null as unequal; otherwise the arrays match when their
        // lengths and every byte agree.
        ae = a == null && b == null;
        if(ae)
            return true;
        ae = a == null || b == null;
        if(ae)
            return false;
        ae = a.length != b.length;
        if(ae)
            return false;
        len = a.length;
        j = 0;
        while(j < len)
        {
            int i = j++;
            ae = a[i] != b[i];
            if(ae)
                return false;
        }
        return true;
    }

    /**
     * Given the source of a SQL statement, buildCursorDeclaration
     * will prepend a DECLARE CUR&lt;n&gt; CURSOR FOR to the sql statement
     * if, and only if, it begins with either SELECT, WITH, or VALUES.
     * In every case it will also substitute :H where there used to be "?"
     * as parametric placeholders outside of string literals.
     *
     * @param cursorNumber the cursor number
     * @param sql the SQL source that will be (possibly) prefixed to make
     * it a cursor declaration
     * @param withHold whether the cursor is declared WITH HOLD
     *
     * @return the DECLARE CUR&lt;n&gt; that will be sent to DB/2
     */

    public static String buildCursorDeclaration(int cursorNumber, String sql, boolean withHold)
    {
        // The flag flips at each single quote, so a '?' between quotes is copied as text. A
        // doubled quote flips it twice and leaves the state as it was.
        boolean inString = false;
        char source[] = sql.toCharArray();
        String sqlUpper = sql.toUpperCase();
        String decl;
        // The test looks at the very start of the text, so leading blanks before SELECT mean no
        // DECLARE is added. Statements without the prefix still have their markers rewritten.
        if(sqlUpper.startsWith("SELECT") || sqlUpper.startsWith("WITH") || sqlUpper.startsWith("VALUES"))
            if(withHold)
                decl = new StringBuffer("DECLARE CUR").append(cursorNumber).append(" CURSOR WITH HOLD FOR ").toString();
            else
                decl = new StringBuffer("DECLARE CUR").append(cursorNumber).append(" CURSOR FOR ").toString();
        else
            decl = "";
        for(int i = 0; i < source.length; i++)
        {
            boolean imbeddedHostVar = false;
            char c = source[i];
            // Example: (3, "select a from t where b = ? and c = '?'", false) gives "DECLARE CUR3
            // CURSOR FOR select a from t where b = :H and c = '?'".
            if(!inString && c == '?')
            {
                decl = new StringBuffer(String.valueOf(decl)).append(":H").toString();
                imbeddedHostVar = true;
            }
            // Only copied characters can toggle the string state. Double quotes are not tracked,
            // so a '?' inside a double-quoted name is still replaced.
            if(!imbeddedHostVar)
            {
                decl = new StringBuffer(String.valueOf(decl)).append(c).toString();
                if(c == '\'')
                    inString = !inString;
            }
        }

        return decl;
    }

    /**
     * Given a string of the form:<br>
     * TYPE1:PREC1,TYPE2:PREC2,... (optionally enclosed in a pair of
     * parentheses), return an ArrayList whose elements are a String-array
     * with 2 elements, type and prec. A missing prec is null.
     *
     * @param s the prepared statement parameter list string.
     *
     * @return an ArrayList with the various TYPE:PREC values broken
     * out into separate columns in each slot of the list, or null
     * when the list is empty.
     */

    public static ArrayList parseParameterList(String s)
    {
        // s must not be empty, because charAt(0) on an empty string throws. One leading '(' and
        // one trailing ')' are stripped independently of each other.
        if(s.charAt(0) == '(')
            s = s.substring(1);
        if(s.charAt(s.length() - 1) == ')')
            s = s.substring(0, s.length() - 1);
        ArrayList result = new ArrayList();
        // StringTokenizer skips empty tokens, so "A:1,,B" gives two entries.
        for(StringTokenizer st = new StringTokenizer(s, ","); st.hasMoreTokens();)
        {
            String curr = st.nextToken();
            // Example: "(INTEGER:4,CHAR:10,DATE)" gives {"INTEGER","4"}, {"CHAR","10"} and
            // {"DATE",null}. Text after a second colon is dropped, and because empty tokens are
            // skipped, ":5" gives {"5", null}.
            StringTokenizer st2 = new StringTokenizer(curr, ":");
            if(st2.hasMoreTokens())
            {
                String entry[] = {
                    st2.nextToken(), st2.hasMoreTokens() ? st2.nextToken() : null
                };
                result.add(entry);
            }
        }

        // "()" strips down to an empty string, finds no tokens and so returns null rather than an
        // empty list.
        return result.isEmpty() ? null : result;
    }

    /**
     * Return a short description of the given DB/2 SQLCODE.
     */

    public static String sqlCodeMessage(int code)
    {
        // Each case returns at once, so none falls through, and several codes share the same text.
        // Only the listed codes have a description.
        switch(code)
        {
        case -30090:
            return "Remote operation invalid";
        case -30082:
            return "Security error";
        case -30081:
            return "Communication error";
        case -30080:
            return "Communication error";
        case -30074:
            return "Distribution reply error";
        case -30073:
            return "Distribution parameter value error";
        case -30072:
            return "Distribution parameter error";
        case -30071:
            return "Distribution object error";
        case -30070:
            return "Distribution command error";
        case -30061:
            return "RDB not found";
        case -30060:
            return "RDB authorization failure";
        case -30053:
            return "Bind Owner authorization failure";
        case -30051:
            return "Bind not active";
        case -30050:
            return "Invalid command while bind in prog";
        case -30041:
            return "Distribution memory allocation err, disconnect";
        case -30040:
            return "Distribution memory allocation err";
        case -30021:
            return "Distribution compatibility error";
        case -30020:
            return "Distribution protocol error, disconnect";
        case -30000:
            return "Distribution protocol error, no disconnect";
        case -10019:
            return "Diskette door open";
        case -8101:
            return "Segment in error";
        case -8100:
            return "Page number too high";
        case -3608:
            return "Parent in Check Pending state";
        case -3606:
            return "# check & exception tables not match";
        case -3605:
            return "Exception Table same as Check Table";
        case -3604:
            return "Invalid Exception Table";
        case -3603:
            return "Constraint Violations";
        case -3600:
            return "Table not in check pend state";
        case -1622:
            return "Invalid state";
        case -1621:
            return "Must commit to use event monitor";
        case -1619:
            return "Cannot drop active event monitor";
        case -1618:
            return "Event monitor path is in use";
        case -1617:
            return "Event monitor data files are full";
        case -1616:
            return "Event monitor not activated";
        case -1614:
            return "IO error on activating event monitor";
        case -1613:
            return "Bad OPTION specified for event monitor";
        case -1612:
            return "Bad path specified for event monitor";
        case -1590:
            return "LONG not allowed on devices";
        case -1424:
            return "Too many transition tbles";
        case -1423:
            return "No blobs for dwn lvl cl";
        case -1422:
            return "Container wrong size";
        case -1421:
            return "MBCS conversion error";
        case -1420:
            return "Too many concat operators";
        case -1419:
            return "Package not executable";
        case -1339:
            return "Not Atomic Compound SQL error(s)";
        case -1295:
            return "Global dir router invalid";
        case -1294:
            return "Global dir path invalid";
        case -1293:
            return "Global dir error";
        case -1291:
            return "Direcory services error";
        case -1290:
            return "DB2CLIENTCOMM env var inv";
        case -1248:
            return "Db not defined with TM";
        case -1247:
            return "XA TM uses syncpoint 2";
        case -1245:
            return "Max client connects";
        case -1229:
            return "System error rollback";
        case -1227:
            return "Updatale cat values inv";
        case -1219:
            return "Out of private memory";
        case -1216:
            return "Invalid use of graphic data";
        case -1008:
            return "Invalid tablespace id";
        case -1007:
            return " error finding pages in DMS tablespace";
        case -998:
            return "General XA error";
        case -996:
            return "Error freeing pages in DMS tablespace";
        case -994:
            return "Reserved";
        case -992:
            return "Release number incompatible";
        case -990:
            return "Index structure limit error";
        case -988:
            return "App ctl heap out of memory";
        case -986:
            return "File error - file renamed";
        case -985:
            return "File error - catalog file bad";
        case -984:
            return "Unsuccessful commit or rollback";
        case -982:
            return "Disk error on temp file";
        case -980:
            return "Disk error";
        case -979:
            return "Commit failed with SYNCPOINT NONE";
        case -978:
            return "Diskette write-protected";
        case -977:
            return "Unknown commit state";
        case -976:
            return "Diskette door open";
        case -970:
            return "Read-only file";
        case -969:
            return "Unknown sql error another product";
        case -968:
            return "Disk full";
        case -967:
            return "Format error in sqlcode map file";
        case -966:
            return "Error opening sqlcode mapping file";
        case -964:
            return "Log file full";
        case -962:
            return "Svr remote svcs heap too small";
        case -961:
            return "Rqstr remote svcs heap too small";
        case -960:
            return "Max nbr of files in database";
        case -959:
            return "Server comm heap too small";
        case -958:
            return "Max number of files open";
        case -957:
            return "Requestor comm heap too small";
        case -956:
            return "Database heap too small";
        case -955:
            return "Sort heap error";
        case -954:
            return "Application heap too small";
        case -953:
            return "Agent heap too small";
        case -952:
            return "User cancel";
        case -951:
            return "Table in use - alter disallowed";
        case -950:
            return "Cursors active on dropped object";
        case -931:
            return "All inodes used, system limit";
        case -930:
            return "Insufficient storage";
        case -926:
            return "ROLLBACK not allowed";
        case -925:
            return "COMMIT not allowed";
        case -920:
            return "Reject DB connection to SA REQ";
        case -918:
            return "ROLLBACK required";
        case -913:
            return "Dist env rollback";
        case -912:
            return "Too many lock requests";
        case -911:
            return "Deadlock";
        case -910:
            return "Drop pending";
        case -904:
            return "Lock timeout";
        case -903:
            return "Commit failed, rollback";
        case -902:
            return "Fatal error";
        case -901:
            return "Non-fatal system error";
        case -868:
            return "Connection already exists";
        case -866:
            return "Connect redirect failed";
        case -865:
            return "Inv TM_DATABASE value";
        case -859:
            return "TM not for 2 phase commit apps";
        case -847:
            return "Can't change connection settings";
        case -843:
            return "Connection does not exist";
        case -842:
            return "Connection already exists";
        case -840:
            return "Too many items in list";
        case -822:
            return "Invalid address in sqlda";
        case -818:
            return "Time stamp conflict";
        case -811:
            return "More than one row or value";
        case -808:
            return "Inconsistent connect semantics";
        case -805:
            return "Program not bound";
        case -804:
            return "Bad input parameters";
        case -803:
            return "Distinct violation";
        case -802:
            return "Arith overflow or divide by zero";
        case -801:
            return "Divide by zero";
        case -752:
            return "Inoperative package";
        case -751:
            return "Invalid triggered statement";
        case -724:
            return "Max level of cascading";
        case -723:
            return "Trigger error";
        case -713:
            return "Invalid replace value for sp reg";
        case -707:
            return "Object uses reserved name";
        case -697:
            return "Invalid correlation name use";
        case -696:
            return "Invalid trigger definition";
        case -683:
            return "Incompatible column constraint";
        case -680:
            return "Too many columns for table";
        case -673:
            return "Primary key not unique";
        case -670:
            return "Row length too large";
        case -669:
            return "Cannot drop primary key";
        case -668:
            return "Table in CHECK PENDING state";
        case -667:
            return "Ref constraint does not hold";
        case -659:
            return "Architectural size limit of object";
        case -644:
            return "Invalid keyword value";
        case -638:
            return "No column definitions";
        case -637:
            return "Dup pk or drop pk clause";
        case -634:
            return "Delete rule cannot be CASCADE";
        case -633:
            return "Delete rule is restricted";
        case -632:
            return "Delete rule restriction";
        case -631:
            return "Foreign key is too long";
        case -629:
            return "Foreign key is not nullable";
        case -628:
            return "DDL: multiple or conflict keywords";
        case -624:
            return "Table already has primary key";
        case -614:
            return "Index key too long";
        case -613:
            return "Primary key too long";
        case -612:
            return "Duplicate column name";
        case -607:
            return "Op not allowed on system tables";
        case -604:
            return "Invalid length, precision, scale";
        case -603:
            return "Cannot create unique index";
        case -602:
            return "Too many columns in index";
        case -601:
            return "Duplicate table or view name";
        case -600:
            return "Udf - dup func signature";
        case -586:
            return "Too many schema names";
        case -585:
            return "Duplicate schema name";
        case -584:
            return "Inv use of NULL or DEFAULT";
        case -583:
            return "Variant or ext action function";
        case -582:
            return "Inv predicate in CASE expr";
        case -581:
            return "Data types of CASE expr incompat";
        case -580:
            return "Result of CASE expr cannot be NULL";
        case -576:
            return "Repetitive alias chain";
        case -575:
            return "View is inoperative";
        case -574:
            return "DEFAULT invalid for column";
        case -573:
            return "Contraint col not primary key";
        case -572:
            return "Inoperative package";
        case -569:
            return "User or group ambiguity";
        case -567:
            return "Invalid authorization id";
        case -562:
            return "Privilege not allowed for public";
        case -558:
            return "Revoke stmt denied--has CONTROL";
        case -557:
            return "Invalid combination of privileges";
        case -556:
            return "Revoke stmt denied--priv not held";
        case -555:
            return "Cannot revoke privilege from self";
        case -554:
            return "Cannot grant privilege to self";
        case -553:
            return "SYSIBM qualifier";
        case -552:
            return "Auth error without object insert";
        case -551:
            return "Authorization error with object insert";
        case -548:
            return "Check contraint invalid";
        case -546:
            return "Check contraint invalid";
        case -545:
            return "Check contraint not satisfied";
        case -544:
            return "Check contraint violated";
        case -543:
            return "Restricted row delete";
        case -542:
            return "Pk column cannot allow nulls";
        case -541:
            return "Duplicate referential constraint";
        case -539:
            return "Table does not have primary key";
        case -538:
            return "Foreign key does not match pk";
        case -537:
            return "Dup column in key def";
        case -536:
            return "Descendent in subquery";
        case -535:
            return "Multi-row delete not allowed";
        case -534:
            return "Multi-row update of pk";
        case -533:
            return "Multi-row insert not allowed";
        case -532:
            return "Delete is restricted";
        case -531:
            return "Cannot update primary key";
        case -530:
            return "Invalid foreign key value";
        case -519:
            return "Statement has an open cursor";
        case -518:
            return "Execute not a prepared statement";
        case -517:
            return "Prepared statment not a select";
        case -516:
            return "Describe not a prepared statement";
        case -514:
            return "Cursor not prepared";
        case -511:
            return "For update not allowed";
        case -510:
            return "Table cannot be modified";
        case -509:
            return "Table not same as for cursor";
        case -508:
            return "Cursor not on a row";
        case -507:
            return "Cursor not open (update or delete)";
        case -504:
            return "Cursor name not defined";
        case -503:
            return "Column not in update clause";
        case -502:
            return "Cursor already open";
        case -501:
            return "Cursor not open (fetch or close)";
        case -493:
            return "UDF returned bad date or time value";
        case -492:
            return "DDL: miss match with source type";
        case -491:
            return "DDL: missing reqired clause";
        case -489:
            return "Inv BOOLEAN in select list result";
        case -487:
            return "Attempt to excute an SQL statement";
        case -486:
            return "Boolean type is system used only";
        case -483:
            return "Parm num not match with source";
        case -478:
            return "Other obj depends on this obj";
        case -476:
            return "Reference to function is not unique";
        case -475:
            return "Result type of source is different";
        case -473:
            return "Reserved object name";
        case -465:
            return "Unable to start fenced UDF";
        case -463:
            return "UDF returns an invalid sqlstate";
        case -461:
            return "Invalid CAST";
        case -459:
            return "AS CAST use error";
        case -458:
            return "DDL refers UDF signature not found";
        case -457:
            return "Name reserved for system use";
        case -456:
            return "Duplicate specific name";
        case -455:
            return "Diff schema for UDF name & specific";
        case -454:
            return "Duplicate UDF name and signature";
        case -453:
            return "Error in RETURNS and CAST FROM";
        case -452:
            return "Hostvar file inaccessible";
        case -451:
            return "DDL: invalid type for external UDF";
        case -450:
            return "UDF generates too long result value";
        case -449:
            return "Invalid EXTERNAL NAME format";
        case -448:
            return "Exceed max number of parameters";
        case -444:
            return "Unable to access UDF function";
        case -443:
            return "UDF returns error sqlstate";
        case -442:
            return "Error refering function in DML";
        case -441:
            return "Invalid use of DISTINCT with scalar";
        case -440:
            return "No function with compatible arg";
        case -439:
            return "Error in UDF";
        case -438:
            return "App raised error";
        case -436:
            return "C language char string missing NUL";
        case -435:
            return "Inv SQLSTATE in RAISE_ERROR";
        case -433:
            return "Value is too long";
        case -432:
            return "Parameter marker cannot have udf nm";
        case -431:
            return "UDF interrupted";
        case -430:
            return "UDF abnormal end";
        case -429:
            return "Handle table full";
        case -428:
            return "DISCONNECT in unit of work notallow";
        case -427:
            return "Dynamic ROLLBACK not valid";
        case -426:
            return "Dynamic COMMIT not valid";
        case -423:
            return "Invalid handle";
        case -421:
            return "Diff number of columns for union";
        case -420:
            return "Invalid character in input string";
        case -419:
            return "Division produced negative scale";
        case -418:
            return "Parameter marker in select clause";
        case -417:
            return "Invalid use of parameter markers";
        case -416:
            return "Long string in union";
        case -415:
            return "Incompatible data types for union";
        case -413:
            return "Overflow during data conversion";
        case -412:
            return "Multiple columns in subquery";
        case -410:
            return "Float literal too long";
        case -409:
            return "Invalid operand for count";
        case -408:
            return "Invalid data type for column";
        case -407:
            return "Column cannot be null";
        case -406:
            return "Derived value out of range";
        case -405:
            return "Numeric literal out of range";
        case -404:
            return "Update or insert string too long";
        case -403:
            return "Alias object undefined";
        case -402:
            return "Invalid type for arithmetic op";
        case -401:
            return "Operands not comparable";
        case -355:
            return "LOB col cannot be logged";
        case -352:
            return "LOB col cannot be inserted by DRDA";
        case -351:
            return "LOB col cannot be selected by DRDA";
        case -350:
            return "LOB col cannot be idx, key, constr";
        case -346:
            return "Invalid reference to comm tbl exp";
        case -345:
            return "Cannot use GROUP BY or HAVING here";
        case -344:
            return "Columns must match exactly";
        case -343:
            return "Col names required";
        case -342:
            return "Comm tbl exp use UNION ALL";
        case -341:
            return "Cyclic ref between comm tbl exp";
        case -340:
            return "Duplicate common table expression";
        case -334:
            return "Converion overflow";
        case -332:
            return "No conversn source-cp to target-cp";
        case -313:
            return "Wrong nbr of host variables";
        case -312:
            return "Unusable host variable";
        case -311:
            return "Length of host var is negative";
        case -309:
            return "Host var should not be null";
        case -308:
            return "Host var limit reached";
        case -305:
            return "Host var cannot be null";
        case -304:
            return "Value not in range of host var";
        case -303:
            return "Data types not comparable";
        case -302:
            return "Host variable value too large";
        case -301:
            return "Host variable has invalid type";
        case -299:
            return "Container already added";
        case -298:
            return "Bad container pathname";
        case -297:
            return "Container pathname too long";
        case -296:
            return "Tablespace limit exceeded";
        case -295:
            return "Container names too long";
        case -294:
            return "Container already in use";
        case -293:
            return "Error accessing container";
        case -292:
            return "Cannot create internal db file";
        case -291:
            return "Invalid state transition";
        case -290:
            return "Access to tablespace not allowed";
        case -289:
            return "Cannot allocate new pages in tablespace";
        case -288:
            return "Long tablespace cannot use system";
        case -287:
            return "SYSCATSPACE not for user objects";
        case -286:
            return "Need default tblspce for new tables";
        case -285:
            return "All table parts must be in tblspce";
        case -284:
            return "Invalid tablespace type for clause";
        case -283:
            return "Cannot drop only temp tablespace";
        case -282:
            return "Cannot drop tblspace, tbl conflict";
        case -281:
            return "Cannot add containers to tablespace";
        case -270:
            return "Function not supported";
        case -259:
            return "Container map too big";
        case -258:
            return "Cannot add container to pool";
        case -257:
            return "Raw device containers not allowed";
        case -243:
            return "SENSITIVE cannot be defined for the specified SELECT statement, cursor";
        case -224:
            return "The result table does not agree with the base table using cursor";
        case -222:
            return "Operation was attempted against a hole in cursor";
        case -220:
            return "Explain table has improper def";
        case -219:
            return "Required explain table not exist";
        case -214:
            return "Bad expression in group by or order by";
        case -212:
            return "Duplicate table designator";
        case -208:
            return "Column not part of result table";
        case -207:
            return "Cannot orderby column name with union";
        case -206:
            return "Not a column of referenced tables";
        case -205:
            return "Not a column";
        case -204:
            return "Undefined name";
        case -203:
            return "Ambiguous column reference";
        case -199:
            return "Illegal use of reserved word";
        case -198:
            return "No statement text";
        case -197:
            return "No qualified columns in ORDER BY";
        case -193:
            return "NOT NULL needs DEFAULT";
        case -191:
            return "Truncated DBCS character found";
        case -187:
            return "Datetime register is invalid";
        case -183:
            return "Datetime arithmetic out of range";
        case -182:
            return "Datetime arithmetic invalid";
        case -181:
            return "Datetime value invalid";
        case -180:
            return "Datetime syntax invalid";
        case -176:
            return "Translate scalar argument invalid";
        case -172:
            return "Function name invalid";
        case -171:
            return "Argument invalid";
        case -170:
            return "Nbr of arguments invalid";
        case -161:
            return "With check violation";
        case -160:
            return "With check not allowed on view";
        case -159:
            return "Drop view on table";
        case -158:
            return "Nbr of columns does not match";
        case -157:
            return "View name in foreign key";
        case -156:
            return "Command not allowed on view";
        case -155:
            return "Trigger trans tbl not modifiable";
        case -153:
            return "No column list";
        case -151:
            return "Column not updatable";
        case -150:
            return "View not updatable";
        case -146:
            return "Unsupported ANSI syntax";
        case -142:
            return "Syntax not supported";
        case -138:
            return "Substr arg out of range";
        case -137:
            return "Length of concat too long";
        case -134:
            return "Improper use of long string";
        case -132:
            return "Like predicate invalid";
        case -131:
            return "Incompatible data for like";
        case -130:
            return "Invalid escape character";
        case -129:
            return "Too many table names";
        case -127:
            return "Dup distinct";
        case -125:
            return "No result column";
        case -123:
            return "Parameter must be constant";
        case -122:
            return "No group by";
        case -121:
            return "Dup column name";
        case -120:
            return "Clause includes SQL fn";
        case -119:
            return "Column not in group by";
        case -118:
            return "Object table in from clause";
        case -117:
            return "Wrong nbr of insert values";
        case -112:
            return "Operand is SQL function";
        case -111:
            return "No column name";
        case -110:
            return "Invalid hex constant";
        case -109:
            return "Clause not permitted";
        case -108:
            return "Name has too many qualifiers";
        case -107:
            return "Name too long";
        case -105:
            return "Invalid string constant";
        case -104:
            return "Invalid character or token";
        case -103:
            return "Invalid numeric literal";
        case -102:
            return "String constant too long";
        case -101:
            return "Statement too long";
        case -84:
            return "Bad SQL statement";
        case -51:
            return "Reserved";
        case -29:
            return "INTO clause required";
        case -13:
            return "Cursor or statement name =";
        case -10:
            return "String constant not terminated";
        case -7:
            return "Illegal character";
        case 0:
            return "SUCCESS";
        case 12:
            return "Correlation without qualification";
        case 20:
            return "Unsupported bind or prep options";
        case 100:
            return "Eof";
        case 139:
            return "Duplicate column conistraint";
        case 143:
            return "Invalid syntax ignored";
        case 217:
            return "Explain mode incompatible";
        case 236:
            return "Not enough sqlvars, none filled in";
        case 237:
            return "Distinct type: not enough sqlvars, some filled in";
        case 238:
            return "LOB type: not enough sqlvars, none filled in";
        case 239:
            return "Distinct type: not enough sqlvars, none filled in";
        case 280:
            return "New view replaced old";
        case 347:
            return "Possible infinite loop";
        case 403:
            return "Alias target is not defined";
        case 434:
            return "Clause value has been replaced";
        case 437:
            return "Sub-optimal query";
        case 445:
            return "Function has truncated value";
        case 447:
            return "Create UDF contains redundant keyw";
        case 462:
            return "UDF returns a warning sqlstate";
        case 474:
            return "DDL:could truncate value at runtime";
        case 477:
            return "DDL:could truncate value at runtime";
        case 541:
            return "Duplicate referential constraint";
        case 595:
            return "Isolation level escalated";
        case 598:
            return "Existing index used";
        case 599:
            return "Compare func not created for lstr";
        case 605:
            return "Index already exists";
        case 965:
            return "Unknown SQL warning another product";
        case 997:
            return "XA informational message";
        case 1244:
            return "Disconn at next commit";
        case 1251:
            return "XA no data to return from recover";
        case 1580:
            return "Trailing blanks are truncated";
        case 1615:
            return "Event monitor state not changed";
        case 3601:
            return "Auto Check pending state";
        case 3602:
            return "Constraint violation moved";
        case 30101:
            return "Rebind options ignored";
        case 30102:
            return "Connection disabled";
        }
        // Codes without a case get the generic text; -1 gives "Unknown SQLCODE (-1)".
        return new StringBuffer("Unknown SQLCODE (").append(code).append(")").toString();
    }

    /**
     * Wrapper.unwrap of the driver's classes, which wrap nothing: the object itself when it is of
     * the class asked for.
     */
    public static <T> T unwrap(Object object, Class<T> iface) throws java.sql.SQLException
    {
        // isInstance is false for a null object, so a null object also ends in the exception.
        if (iface.isInstance(object))
        {
            return iface.cast(object);
        }

        // Any other requested class is refused with a SQLException that names it.
        throw new java.sql.SQLException("Not a wrapper for " + iface.getName());
    }
}
