package hit.db2sql;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Character conversion by CCSID. 290, 420, 850, 1027 and 1252 go through the project's codecs,
 * 1208 is UTF-8, and every other CCSID that the JDK has an IBM charset for goes through that
 * charset (37, 500, 819, ...). Data of a CCSID it does not hold (such as 65535, binary) is taken
 * byte for byte as ISO-8859-1.
 */
public class CharConverter {
  private static final Map<Integer, CodecBase> codecs = new TreeMap<>();
  private static final CodecBase binary = charsetCodec(StandardCharsets.ISO_8859_1);

  static {
    Pattern ibm = Pattern.compile("(?i)(x-)?ibm-?0*(\\d+)");
    for (Charset cs : Charset.availableCharsets().values()) {
      for (String name : cs.aliases()) {
        Matcher m = ibm.matcher(name);
        if (m.matches())
          codecs.putIfAbsent(Integer.valueOf(m.group(2)), charsetCodec(cs));
      }
      Matcher m = ibm.matcher(cs.name());
      if (m.matches())
        codecs.put(Integer.valueOf(m.group(2)), charsetCodec(cs));
    }
    codecs.put(1208, charsetCodec(StandardCharsets.UTF_8));
    codecs.put(290, new SingleByteCodec());
    codecs.put(420, new DoubleByteCodec());
    codecs.put(850, new Cp850Codec());
    codecs.put(1027, new EbcdicTables());
    codecs.put(1252, new Windows1252Converter());
  }

  private static CodecBase charsetCodec(Charset cs) {
    return new CodecBase() {
      public String decodeRange(byte[] sourceBytes, int offset, int count) {
        return new String(sourceBytes, offset, count, cs);
      }

      public byte[] encodeChars(char[] charArray) {
        return new String(charArray).getBytes(cs);
      }
    };
  }

  private static CodecBase codec(int ccsid) {
    return codecs.getOrDefault(ccsid, binary);
  }

  public static boolean isValidCcsid(int ccsid) {
    return codecs.containsKey(ccsid);
  }

  public static String validCcsids() {
    return codecs.keySet().toString();
  }

  public static String decode(int ccsid, byte[] bytes) {
    return codec(ccsid).decode(bytes);
  }

  public static String decodeString(int ccsid, byte[] bytes, int offset, int length) {
    return codec(ccsid).decodeRange(bytes, offset, length);
  }

  /** Writes from index 0 of out and returns the char count. */
  public static int decodeChars(int ccsid, byte[] bytes, int offset, int length, char[] out) {
    return codec(ccsid).decodeInto(bytes, offset, length, out);
  }

  public static byte[] encode(int ccsid, char[] chars) {
    return codec(ccsid).encodeChars(chars);
  }

  /** Each byte is taken as an ISO-8859-1 char. */
  public static byte[] encodeBytes(int ccsid, byte[] bytes) {
    return codec(ccsid).latin1ToBytes(bytes);
  }

  public static byte[] toAsciiBytes(int ccsid, byte[] bytes, int offset, int length) {
    return codec(ccsid).toAsciiBytes(bytes, offset, length);
  }

  /** The text as two-byte Unicode chars, high byte first (JDBC's getUnicodeStream). */
  public static byte[] toBinaryBytes(int ccsid, byte[] bytes, int offset, int length) {
    return decodeString(ccsid, bytes, offset, length).getBytes(StandardCharsets.UTF_16BE);
  }
}
