package hit.db2sql;

import java.nio.charset.StandardCharsets;

/**
 * Base of the character codecs that CharConverter picks by CCSID. A codec decodes a byte range
 * and encodes chars; the other conversions are built on these two.
 */
public abstract class CodecBase {
  protected boolean mixed;
  protected int ccsid;

  public abstract String decodeRange(byte[] sourceBytes, int offset, int count);

  public abstract byte[] encodeChars(char[] charArray);

  /** Writes from index 0 of out and returns the char count. */
  public int decodeInto(byte[] sourceBytes, int offset, int count, char[] out) {
    String s = decodeRange(sourceBytes, offset, count);
    s.getChars(0, s.length(), out, 0);
    return s.length();
  }

  public String decode(byte[] sourceBytes) {
    return decodeRange(sourceBytes, 0, sourceBytes.length);
  }

  public byte[] toAsciiBytes(byte[] sourceBytes, int offset, int count) {
    return decodeRange(sourceBytes, offset, count).getBytes(StandardCharsets.US_ASCII);
  }

  /** Each byte is taken as an ISO-8859-1 char. */
  public byte[] latin1ToBytes(byte[] bytes) {
    return encodeChars(new String(bytes, StandardCharsets.ISO_8859_1).toCharArray());
  }
}
