package hit.db2sql;

import java.nio.charset.Charset;
import java.text.Normalizer;

/**
 * Byte and letter-form steps of the CCSID 420 (Arabic) codec. The JDK's charset of the CCSID
 * maps bytes to base letters and to shaped (presentation) forms, and encodes both.
 */
public class ShiftCodec {
  private Charset charset;

  public void setCcsid(int ccsid) {
    charset = Charset.forName("IBM" + ccsid);
  }

  public String fromBytes(byte[] bytes) {
    return new String(bytes, charset);
  }

  public String fromByteRange(byte[] bytes, int offset, int count) {
    return new String(bytes, offset, count, charset);
  }

  public byte[] toByteArray(String s) {
    return s.getBytes(charset);
  }

  /** Shaped forms become base letters, one char for one, so the text keeps its length. */
  public String fromShiftSequence(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      String base = Normalizer.normalize(String.valueOf(chars[i]), Normalizer.Form.NFKC);
      if (chars[i] >= 0xFB50 && chars[i] <= 0xFEFC && base.length() == 1)
        chars[i] = base.charAt(0);
    }
    return new String(chars);
  }

  /** Base letters are encoded as they stand, so the text is kept. */
  public String toShiftSequence(String s) {
    return s;
  }

  public String applyShiftMap(String s) {
    return s;
  }
}
