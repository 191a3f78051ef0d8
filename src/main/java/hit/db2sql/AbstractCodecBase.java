package hit.db2sql;

/**
 * Table-driven codec. Each subclass fills one decode table (byte to char), one encode table
 * (char to byte, for chars below its length) and optionally pairs {char, byte} for chars beyond
 * it. Chars that no table holds become 0x3F.
 * The 290 and 1027 tables hold Japanese PC single-byte codes (katakana at 0xA1-0xDF, yen at
 * 0x5C, overline at 0x7E, and 0x80, 0xA0, 0xFD-0xFF for the chars below), which are moved to and
 * from Unicode here.
 */
public abstract class AbstractCodecBase extends CodecBase {
  protected byte[] encodeTable;
  protected char[][] extraMappings;
  protected char[] decodeTable;

  private static final String PC_CODES = "\\~\u0080\u00a0\u00fd\u00fe\u00ff";
  private static final String PC_CHARS = "\u00a5\u203e\u00a2\u00a3\u00ac\\~";

  private boolean pcCodes() {
    return ccsid == 290 || ccsid == 1027;
  }

  public String decodeRange(byte[] sourceBytes, int offset, int count) {
    char[] chars = new char[count];
    for (int i = 0; i < count; i++) {
      char c = decodeTable[sourceBytes[offset + i] & 0xFF];
      int k = PC_CODES.indexOf(c);
      if (pcCodes())
        c = c >= 0xA1 && c <= 0xDF ? (char) (c + 0xFEC0) : k >= 0 ? PC_CHARS.charAt(k) : c;
      chars[i] = c;
    }
    return new String(chars);
  }

  public byte[] encodeChars(char[] charArray) {
    byte[] table = encodeTable;
    char[][] pairs = extraMappings;
    byte[] out = new byte[charArray.length];
    for (int i = 0; i < charArray.length; i++) {
      char c = charArray[i];
      int k = PC_CHARS.indexOf(c);
      if (pcCodes())
        c = c >= 0xFF61 && c <= 0xFF9F ? (char) (c - 0xFEC0) : k >= 0 ? PC_CODES.charAt(k)
            : c >= 0x80 ? '\uffff' : c;
      out[i] = 0x3F;
      if (c < table.length)
        out[i] = table[c];
      else if (pairs != null)
        for (char[] p : pairs)
          if (p[0] == c)
            out[i] = (byte) p[1];
    }
    return out;
  }
}
