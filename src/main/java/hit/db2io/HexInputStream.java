/*
 * Returns any prefix characters one per read, then two characters from HEX_DIGITS for each source
 * byte, high nibble first. The low one is kept in pendingByte until the next read. When limit is
 * not -1, it counts the source bytes still allowed, and the stream ends when it reaches zero.
 */
package hit.db2io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads bytes stream and returns their hexadecimal representation.
 * Optional prefix and hex data length can be specified.
 */
public class HexInputStream extends InputStream {
  private InputStream source = null;
  private int         limit = -1;
  private String      pendingString = null;
  private int         pendingByte = -1;

  private static final int[] HEX_DIGITS = new int[] { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 65, 66, 67, 68, 69, 70 };

  public HexInputStream(InputStream source) {
    this(source, null, -1);
  }

  public HexInputStream(InputStream source, String prefix, int limit) {
    super();
    this.source = source;
    this.limit = limit;

    if (prefix != null && prefix.length() > 0)
      pendingString = prefix;
  }

  public int available() throws IOException {
    // Counts a pending low digit plus two characters per remaining source byte. Prefix characters
    // still pending are not counted.
    return (pendingByte != -1 ? 1 : 0) + (limit == -1 ? source.available() : limit) * 2;
  }

  public int read() throws IOException {
    int ch;

    if (pendingString != null) {
      ch = pendingString.charAt(0);
      if (pendingString.length() > 1)
        pendingString = pendingString.substring(1);
      else
        pendingString = null;

      return ch;
    }

    if (pendingByte != -1) {
      // pendingByte holds the whole source byte in the range 0-255, so % 16 gives the low nibble.
      // Byte 0xA7 yields index 10 on one read and index 7 on this one.
      ch = HEX_DIGITS[pendingByte % 16];
      pendingByte = -1;;
      return ch;
    }

    // The limit is reduced only when a new source byte is taken, so prefix characters and low
    // digits never use it up.
    if (limit > -1) {
      if (limit < 1)
        return -1;

      --limit;
    }

    if ((pendingByte = source.read()) != -1) {
      ch = HEX_DIGITS[(pendingByte >> 4) % 16];

      return ch;
    }

    return -1;
  }
}
