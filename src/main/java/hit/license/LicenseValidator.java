/*
 * Decodes and checks 14-character license keys of the form XXXX-XXXX-XXXX. Both parseLicenseInfo
 * and validateLicense strip the dashes and turn each character into a base-36 digit with
 * toDigitValues. They then undo a fixed reordering and chained differencing with mixChars and
 * verify checksums. After that they read fields at fixed positions: an expiry flag in bit 0 of
 * position 6, an expiry value at 3-5, a product code at 7-8 and a connection limit at 9-10.
 * parseLicenseInfo reports these fields, validateLicense compares them with a requested product
 * and connection count, and checkLicenses runs validateLicense over a list until one passes.
 */
package hit.license;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

public class LicenseValidator
{
	/**
	 * Maps a digit to its encoded form; the static block fills decodeTable as its inverse, so
	 * decodeTable[encodeTable[i]] is i for every i in 0..35.
	 */
	final static char			encodeTable[] = new char[36];
	final static char			decodeTable[] = new char[36];
	/**
	 * Order in which the 12 digit positions are scrambled; inversePermutation is built next to it,
	 * and mixChars uses it to put the positions back.
	 */
	final static char			permutation[] = new char[12];
	final static char			inversePermutation[] = new char[12];

	// Initialization of encode table
	static {
		encodeTable[0]	=	27; decodeTable[encodeTable[0]] = 0;
		encodeTable[1]	=	5;  decodeTable[encodeTable[1]] = 1;
		encodeTable[2]	=	20; decodeTable[encodeTable[2]] = 2;
		encodeTable[3]	=	3;  decodeTable[encodeTable[3]] = 3;
		encodeTable[4]	=	4;  decodeTable[encodeTable[4]] = 4;
		encodeTable[5]	=	10; decodeTable[encodeTable[5]] = 5;
		encodeTable[6]	=	22; decodeTable[encodeTable[6]] = 6;
		encodeTable[7]	=	18; decodeTable[encodeTable[7]] = 7;
		encodeTable[8]	=	15; decodeTable[encodeTable[8]] = 8;
		encodeTable[9]	=	26; decodeTable[encodeTable[9]] = 9;
		encodeTable[10]	=	16; decodeTable[encodeTable[10]] = 10;
		encodeTable[11]	=	11; decodeTable[encodeTable[11]] = 11;
		encodeTable[12]	=	28; decodeTable[encodeTable[12]] = 12;
		encodeTable[13]	=	24; decodeTable[encodeTable[13]] = 13;
		encodeTable[14]	=	6;  decodeTable[encodeTable[14]] = 14;
		encodeTable[15]	=	21; decodeTable[encodeTable[15]] = 15;
		encodeTable[16]	=	1;  decodeTable[encodeTable[16]] = 16;
		encodeTable[17]	=	25; decodeTable[encodeTable[17]] = 17;
		encodeTable[18]	=	19; decodeTable[encodeTable[18]] = 18;
		encodeTable[19]	=	13; decodeTable[encodeTable[19]] = 19;
		encodeTable[20]	=	31; decodeTable[encodeTable[20]] = 20;
		encodeTable[21]	=	9;  decodeTable[encodeTable[21]] = 21;
		encodeTable[22]	=	33; decodeTable[encodeTable[22]] = 22;
		encodeTable[23]	=	35; decodeTable[encodeTable[23]] = 23;
		encodeTable[24]	=	34; decodeTable[encodeTable[24]] = 24;
		encodeTable[25]	=	0;  decodeTable[encodeTable[25]] = 25;
		encodeTable[26]	=	14; decodeTable[encodeTable[26]] = 26;
		encodeTable[27]	=	23; decodeTable[encodeTable[27]] = 27;
		encodeTable[28]	=	7;  decodeTable[encodeTable[28]] = 28;
		encodeTable[29]	=	8;  decodeTable[encodeTable[29]] = 29;
		encodeTable[30]	=	30; decodeTable[encodeTable[30]] = 30;
		encodeTable[31]	=	2;  decodeTable[encodeTable[31]] = 31;
		encodeTable[32]	=	32; decodeTable[encodeTable[32]] = 32;
		encodeTable[33]	=	29; decodeTable[encodeTable[33]] = 33;
		encodeTable[34]	=	12; decodeTable[encodeTable[34]] = 34;
		encodeTable[35]	=	17; decodeTable[encodeTable[35]] = 35;
	}

	// Initialization of permutation and inverse permutation tables
	static {
	    permutation[0]	=	3;	inversePermutation[permutation[0]] = 0;
	    permutation[1]	=	5;	inversePermutation[permutation[1]] = 1;
	    permutation[2]	=	11;	inversePermutation[permutation[2]] = 2;
	    permutation[3]	=	9;	inversePermutation[permutation[3]] = 3;
	    permutation[4]	=	6;	inversePermutation[permutation[4]] = 4;
	    permutation[5]	=	1;	inversePermutation[permutation[5]] = 5;
	    permutation[6]	=	10;	inversePermutation[permutation[6]] = 6;
	    permutation[7]	=	7;	inversePermutation[permutation[7]] = 7;
	    permutation[8]	=	0;	inversePermutation[permutation[8]] = 8;
	    permutation[9]	=	4;	inversePermutation[permutation[9]] = 9;
	    permutation[10]	=	2;	inversePermutation[permutation[10]] = 10;
	    permutation[11]	=	8;	inversePermutation[permutation[11]] = 11;
	}

	LicenseValidator()
	{
	}

    /**
     * Subtracts modulo 36 and then maps the difference through decodeTable. With both inputs in
     * 0..35, adding 36 keeps the value positive, so minuend 5 and subtrahend 7 give (36+5-7)%36 =
     * 34 before the table lookup.
     */
    public synchronized static char subtractChars(char minuend,
        char subtrahend)
    {
        int		difference;

        difference = (36+minuend-subtrahend)%36;
        if (difference < 0) {
            difference = -difference;
        }
        difference = decodeTable[difference ];
        return (char)difference;
       }

    /**
     * Expects exactly 12 digit values, works on the array in place and returns that same array.
     * The copy is needed because the reordering reads positions that the loop overwrites.
     */
    public static char[] mixChars(char[]chars)
    {
        int	 interleave = 4;
        char machineTypeChars[] = new char[chars.length];
        System.arraycopy(chars, 0, machineTypeChars, 0, chars.length);
        //undo scrambling
        for (int j = 0; j < chars.length; j++) {
            chars[j] = machineTypeChars[inversePermutation[j]];
        }
        // undo interleaving
        for (int i = interleave-1; i > 0; i--) {
            // Groups of three run from the last (9-11) down to the second (3-5), and each is
            // differenced against the group before it. Going downward leaves group i-1 unchanged
            // until it is used, so each group is subtracted from the reordered value and not from
            // an already restored one.
            for (int j = 0; j < 3; j++) {
                chars[i*3 + j] = subtractChars(chars[i*3 + j], chars[(i-1)*3 + j]);
            }
        }
        return chars;
    }

    /**
     * Converts in place: '0'-'9' become 0-9, and every other character is treated as an uppercase
     * letter, so 'A' becomes 10 and 'Z' becomes 35. Keys must use only digits and uppercase
     * letters to keep values in 0..35, which subtractChars needs for its table lookup.
     */
    public synchronized static char [] toDigitValues (char [] str)
    {
        for (int i = 0; i < str.length; i++) {
            if (i < str.length) {
                if (str[i] <= '9') {
                    str[i] = (char)(str[i] - '0');
                }
                else {
                    str[i] = (char)(str[i] - 'A' + 10);
                }
            }
            else {
                str[i] = 0;
            }
        }
        return (str);
    }

	/**
	 * Returns null if the key is not 14 characters with dashes at 4 and 9, or if it fails a
	 * checksum. Otherwise it returns a table with EXPIRED_DAY, PRODUCT and NUM_CONN. EXPIRED_DAY
	 * is left out when the flag bit is set but the expiry value is 46655.
	 */
	public synchronized static Hashtable parseLicenseInfo(String str)
	{
        char				licenseBits[];
        int					initialIndex;
		String				memberNumberString;
		String				memberNumberNoDashes;
		int					originalBinaryMember = 0;
		int					binaryMember = 0;
		int					serialNumber = 0;
		int					machineType = 0;
		Hashtable			returnTable = new Hashtable();


		if (str.length() != 14 || str.charAt(4) != '-' || str.charAt(9) != '-') {
			return null;
		}

		memberNumberString = str;

		// Leaves the 12 key characters; for example, ABCD-EFGH-IJKL gives ABCDEFGHIJKL.
		memberNumberNoDashes = str.substring(0,4)+ str.substring(5,9)+ str.substring(10,14);
		licenseBits = memberNumberNoDashes.toCharArray();
		licenseBits = mixChars(toDigitValues(licenseBits));

		initialIndex = 6;

		for (int j = 0; j < 1; j++)
			originalBinaryMember = originalBinaryMember*36+licenseBits[initialIndex+j];
		// Only the low bit of digit 6 selects the layout: an even digit means no expiry date, and
		// an odd one means digits 3-5 hold one.
		binaryMember = originalBinaryMember&1;
		if (binaryMember == 0) {
			// The number of checksummed characters (12)
			int checksum = 0;
			for (int j = 0; j < 12; j++) {
				checksum = checksum + licenseBits[j];
			}

		    int CheckSumIndex=4;

			int b = licenseBits[CheckSumIndex];
			// Characters 4 and 5 hold the checksum of the remaining characters
			if (checksum - b - licenseBits[CheckSumIndex+1] != b*36+(int)licenseBits[CheckSumIndex+1]) {
				return null;
			}
			// Zeroing positions 3-5 removes them from the check-digit sum that follows.
			for (int j = 0; j < 3; j++) {
				licenseBits[3+j] = 0;
			}
		}

		// After positions 0-2 and 11 are taken away, checkSum holds the sum of positions 3-10, and
		// position 11 must equal that sum mod 36; a sum of 80 requires 80%36 = 8.
		int checkSum = 0;
		int checkDigit = 0;
        for (int j = 0; j < 12; j++) {
            checkSum+=licenseBits[j];
        }
		for (int j = 0; j < 3; j++) {
			checkSum-=licenseBits[j];
		}
		int current = 0;
        for (int j = 0; j < 1; j++) {
        	current=current + licenseBits[11+j]+1-1;
        }
		checkSum = checkSum - current;
		for (int j = 1; j > 0; j--) {
			if (licenseBits[11+((j-1))] != (checkSum%36)) {
				return null;
			}
			checkSum=checkSum/36;
		}

		long	machineTypeLong = 0;
		if (binaryMember != 0) {
			// Characters 3-5 hold the expiry date as months of 31 days since 1990
			for (int j = 0; j < 3; j++)
			machineTypeLong = machineTypeLong*36+((long)licenseBits[3+j]);
			// 46655 is 36^3-1, the value of three digits of 35, and that value skips the date.
			// Otherwise the value counts 31-day months, 12 per year: 12000 gives 12000/372 = 32
			// years and remainder 96, so month index 96/31 = 3 and day 96%31+1 = 4.
			if (machineTypeLong < 46655) {
				int year = (int)(machineTypeLong /(12*31));
				int remainder = (int)(machineTypeLong %(12*31));
				int month = remainder /31;
				int day = (int)(remainder%31);
				year += 1990;
				Calendar now = new GregorianCalendar();
				Calendar expired = null;
				// GregorianCalendar is lenient by default, so day 31 in a shorter month rolls into
				// the next month instead of failing.
				expired = new GregorianCalendar(year, month, day+1);
				// MONTH is zero-based, hence the +1 for display.
				returnTable.put("EXPIRED_DAY",expired.get(expired.YEAR) +"-" +(expired.get(expired.MONTH) +1) +"-" +expired.get(expired.DATE));
			}
		}
		else {
		    returnTable.put("EXPIRED_DAY", "Unlimited days");
		}

		int tmp3 = 0;

		// Positions 7-8 form a two-digit base-36 product code; for example, digits 2 and 8 give
		// 2*36+8 = 80.
		for (int j = 0; j < 2; j++)
			tmp3 = tmp3*36+licenseBits[7+j];
		machineType = (int)tmp3;
		returnTable.put("PRODUCT",getProductName(machineType));

		tmp3 = 0;
		for (int j = 0; j < 2; j++)
			tmp3 = tmp3*36+licenseBits[9+j];
		serialNumber = tmp3;

		// 1295 is 36^2-1, the largest two-digit value, and is reported as no limit.
		if (serialNumber == 1295) {
		    returnTable.put("NUM_CONN", "Unlimited Connections");
		}
		else {
		    returnTable.put("NUM_CONN", String.valueOf(serialNumber));
		}
		return returnTable;
	}

	/**
	 * Maps a product code to its display name; any code without a case gets the fallback text.
	 */
	private static String getProductName(int machineType)
	{
		switch (machineType) {
			case 0:	 return "400 R/W       V5.0";
			case 20: return "400 LITE             V5.0";
			case 7:	 return "400 LITE              V4.0";
			case 21: return "Server/400   V5.0";
			case 5:	 return "Server/400    V1.2";
			case 1:	 return "400 R/W           V4.0";
			case 23: return "400 R/W WEAK   V5.1";
			case 24: return "400 R/W STRONG V5.1";
			case 42: return "Server/400 V5.1 WEAK";
			case 43: return "Server/400 V5.1 STRONG";
			case 46: return "400 LITE V5.1 WEAK";
			case 47: return "400 LITE V5.1 STRONG";
			case 62: return "Contoso 400 R/W WEAK       V5.1";
			case 63: return "Contoso 400 R/W STRONG V5.1";
			case 64: return "Symbiator     WEAK     V5.1";
			case 65: return "Fabrikam400 WEAK V5.1";
			case 66: return "Fabrikam400 WEAK V5.1 LITE";
			case 67: return "Acme Allora for Windows V1.0";
			case 68: return "Acme Allora for Java V1.0";
			case 69: return "Fabrikam400 STRONG V5.1";
			case 70: return "Fabrikam400 STRONG V5.1 LITE";
			case 71: return "ODBC/400 V6.0";
			case 72: return "ODBC/400 Server V6.0";
			case 73: return "ODBC/400 Remote Client V6.0";
			case 74: return "400 LITE V6.0";
			case 75: return "Fabrikam400 STRONG V6.0";
			case 76: return "Fabrikam400 STRONG V6.0 LITE";
			case 77: return "Symbiator (WEAK) V6.0";
			case 78: return "ODBC/DB2 Remote Client V4.0";
			case 79: return "Acme JDBC/400 V2.5x";
			case 80: return "Acme JDBC/DB2 V2.5x";
			case 81: return "Acme Allora for windows V2.0";
			case 82: return "ODBC/DB2  V4.0";
			case 83: return "ODBC/DB2 Server  V4.0";
			case 84: return "ODBC/DB2 Lite  V4.0";
			case 28: return "DB2 R/W               V3.0";
			case 4:	 return "DB2 R/W               V1.2";
			case 14: return "DB2 R/W               V2.0";
			case 31: return "DB2 R/W STRONG       V3.1";
			case 30: return "DB2 R/W WEAK         V3.1";
			case 22: return "Server/DB2   V3.0";
			case 6:	 return "Server/DB2    V1.2";
			case 48: return "DB2 LITE V3.1 WEAK";
			case 49: return "DB2 LITE V3.1 STRONG";
			case 29: return "DB2 LITE      V3.0";
			case 11: return "DB2 LITE      V1.2";
			case 15: return "DB2 LITE      V2.0";
			case 92: return "OLEDB/DB2 LITE V2.0";
			case 34: return "JDBC DB2 WEAK   V1.4x";
			case 35: return "JDBC DB2 STRONG V1.4x";
			case 26: return "TOOLKIT_VBDB2_V10";
			case 27: return "TOOLKIT_ASPDB2_V10";
			case 88: return "400 SERVER V6.0 DB2 MOTION";
			case 3:	 return "Fabrikam R/O               V4.0";
			case 8:	 return "Fabrikam R/W               V4.0";
			case 2:	 return "Northwind R/O V4.0";
			case 9:	 return "Northwind R/W V4.0";
			case 10: return "Symbiator     V4.0";
			case 25: return "OLEDB/400 LITE V1.0";
			case 16: return "OLEDB/400            V1.0";
			case 17: return "OLEDB/400 SERVER     V1.0";
			case 18: return "OLEDB/DB2            V1.0";
			case 19: return "OLEDB/DB2 SERVER     V1.0";
			case 12: return "TOOLKIT_VB_V10";
			case 13: return "TOOLKIT_ASP_V10";
			case 32: return "JDBC 400 WEAK   V1.4x";
			case 33: return "JDBC 400 STRONG V1.4x";
			case 36: return "JDBC 400 WEAK   V2.4x";
			case 37: return "JDBC 400 STRONG V2.4x";
			case 38: return "JDBC DB2 WEAK   V2.4x";
			case 39: return "JDBC DB2 STRONG V2.4x";
			case 45: return "Server/DB2 V3.1 STRONG";
			case 44: return "Server/DB2 V3.1 WEAK";
			case 56: return "OLEDB/DB2 SERVER     V1.1 WEAK";
			case 57: return "OLEDB/DB2 SERVER     V1.1 STRONG";
			case 40: return "SSL SERVER WEAK";
			case 41: return "SSL SERVER STRONG";
			case 50: return "OLEDB/400 V1.1 WEAK";
			case 51: return "OLEDB/400 V1.1 STRONG";
			case 52: return "OLEDB/DB2 V1.1 WEAK";
			case 53: return "OLEDB/DB2 V1.1 STRONG";
			case 54: return "OLEDB/400 SERVER     V1.1 WEAK";
			case 55: return "OLEDB/400 SERVER     V1.1 STRONG";
			case 60: return "OLEDB/DB2 LITE V1.1 WEAK";
			case 61: return "OLEDB/DB2 LITE V1.1 STRONG";
			case 58: return "OLEDB/400 LITE V1.1 WEAK";
			case 59: return "OLEDB/400 LITE V1.1 STRONG";
			case 85: return "OLEDB/400 V2.0";
			case 90: return "OLEDB/DB2 V2.0";
			case 86: return "OLEDB/400 SERVER     V2.0";
			case 87: return "OLEDB/400 LITE V2.0";
			case 91: return "OLEDB/DB2 SERVER     V2.0";
			case 89: return "Acme jAllora V2.0";
			case 93: return "jAllora V2.5";
			case 94: return "jAllora V2.5 Web Services";
			case 95: return "Acme Allora for windows V2.5";
		}
		return "Unkown Product!";
	}


	/**
	 * Returns null as soon as one license passes validateLicense. Otherwise it returns, without
	 * throwing, an exception whose message ends with each failure text joined with no separator. A
	 * null or empty list yields the exception with no per-license text.
	 */
	public synchronized static LicenseException checkLicenses(Vector licenses, int product_code, int num_connections)
    {
        String  tmp = "";
		int		nums;

		if (licenses != null) {
			nums = licenses.size();
		}
		else {
		    nums = 0;
		}

        for (int i = 0; i < nums; i++) {
             String result = validateLicense((String)licenses.elementAt(i), product_code, num_connections);
             if (result == null) {
                 //if there is a valid license return null
                 return null;
             }
             tmp = tmp + result;
        }
		return new LicenseException("Couldn't find a valid software license."+" Please email license@acme.example for licensing information or to receive a trial license. "+tmp);
    }

	/**
	 * Returns null when the key is valid for the product and connection count, and otherwise a
	 * message naming the first check that failed. Decoding and checksums match parseLicenseInfo
	 * step for step, so a change to the key layout must be made in both.
	 */
	public synchronized static String validateLicense(String str, int product_code, int num_connections)
	{
        char				licenseBits[];
        int					initialIndex;
        Calendar			now = null;
		String				memberNumberString;
		String				memberNumberNoDashes;
		int					originalBinaryMember = 0;
		int					binaryMember = 0;
		int					serialNumber = 0;
		int					daysSpecified = 0;
		int					machineType = 0;


		if (str.length() != 14 || str.charAt(4) != '-' || str.charAt(9) != '-') {
			return "Invalid license format. Valid format: XXXX-XXXX-XXXX";
		}

		memberNumberString = str;

		memberNumberNoDashes = str.substring(0,4)+ str.substring(5,9)+ str.substring(10,14);
		licenseBits = memberNumberNoDashes.toCharArray();
		licenseBits = mixChars(toDigitValues(licenseBits));

		initialIndex = 6;

		for (int j = 0; j < 1; j++)
			originalBinaryMember = originalBinaryMember*36+licenseBits[initialIndex+j];
		binaryMember = originalBinaryMember&1;
		if (binaryMember == 0) {
			// The number of checksummed characters (12)
			int checksum = 0;
			for (int j = 0; j < 12; j++) {
				checksum = checksum + licenseBits[j];
			}

		    int CheckSumIndex=4;

			int b = licenseBits[CheckSumIndex];
			// Characters 4 and 5 hold the checksum of the remaining characters
			if (checksum - b - licenseBits[CheckSumIndex+1] != b*36+(int)licenseBits[CheckSumIndex+1]) {
				return "Invalid license: "+str+".";
			}
			for (int j = 0; j < 3; j++) {
				licenseBits[3+j] = 0;
			}
		}

		int checkSum = 0;
		int checkDigit = 0;
        for (int j = 0; j < 12; j++) {
            checkSum+=licenseBits[j];
        }
		for (int j = 0; j < 3; j++) {
			checkSum-=licenseBits[j];
		}
		int current = 0;
        for (int j = 0; j < 1; j++) {
        	current=current + licenseBits[11+j]+1-1;
        }
		checkSum = checkSum - current;
		for (int j = 1; j > 0; j--) {
			if (licenseBits[11+((j-1))] != (checkSum%36)) {
				return "Invalid license: "+str+".";
			}
			checkSum=checkSum/36;
		}

		String	returnString = "";
		long	machineTypeLong = 0;
		if (binaryMember != 0) {
			// Characters 3-5 hold the expiry date as months of 31 days since 1990
			for (int j = 0; j < 3; j++)
			machineTypeLong = machineTypeLong*36+((long)licenseBits[3+j]);
			if (machineTypeLong < 46655) {
				int year = (int)(machineTypeLong /(12*31));
				int remainder = (int)(machineTypeLong %(12*31));
				int month = remainder /31;
				int day = (int)(remainder%31);
				year += 1990;
				now = new GregorianCalendar();
				Calendar expired = null;
				expired = new GregorianCalendar(year, month, day+1);
				// expired is midnight at the start of the computed day, so the key fails once that
				// moment has passed; an expiry value of 46655 is never checked.
				if (now.after(expired)) {
					returnString = "License "+str+" expired after "+expired.get(expired.YEAR)+"-" +(expired.get(expired.MONTH)+1) +"-" +expired.get(expired.DATE)+
				".";
			        return returnString;
				}
			}
		}

		int tmp3 = 0;

		for (int j = 0; j < 1; j++)
			tmp3 = tmp3*36+licenseBits[6+j];
		daysSpecified = (int)tmp3;
		tmp3 = 0;
		for (int j = 0; j < 2; j++)
			tmp3 = tmp3*36+licenseBits[7+j];
		machineType = (int)tmp3;
		// The product code must match exactly; no range or family match is made.
		if (machineType != product_code) {
			return "License: "+str+" is not valid for this product.";
		}

		tmp3 = 0;
		for (int j = 0; j < 2; j++)
			tmp3 = tmp3*36+licenseBits[9+j];
		serialNumber = tmp3;

		// Fails only when the limit is below 1295 and smaller than the request: a limit of 10
		// allows num_connections 10 but rejects 11.
		if (serialNumber < 1295 && serialNumber < num_connections)
		{
			return "Maximum number of connections exceeded. "+"License: "+str+" allows "+serialNumber+" connections.";
		}
		return null;
	}

}
