/*
 * Part of the DB2 server stand-in (see Db2ServerStub).
 */
package hit.db2stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * What may come before or around the DRDA bytes of a connection: the http
 * preamble of the driver's `http` option, and the compressed blocks of its `compress` option.
 * Both are recognised from the first bytes the client sends.
 */
final class Framing {
  private Framing() {
  }

  /** Answers an http preamble ("GET " ... CRLF CRLF) with exactly two CRLF pairs. */
  static void skipHttp(BufferedInputStream in, OutputStream out) throws IOException {
    in.mark(4);
    byte[] head = in.readNBytes(4);
    in.reset();
    if (!new String(head, StandardCharsets.ISO_8859_1).equals("GET ")) return;
    for (int state = 0; state < 4;) {
      int b = in.read();
      if (b < 0) throw new EOFException();
      state = b == (state % 2 == 0 ? '\r' : '\n') ? state + 1 : (b == '\r' ? 1 : 0);
    }
    out.write("HTTP/1.0 200 OK\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
    out.flush();
  }

  /** A plain DSS has D0 at byte 2; a block header moves it to byte 5, or sets the compressed flag. */
  static boolean isCompressed(BufferedInputStream in) throws IOException {
    in.mark(6);
    byte[] head = in.readNBytes(6);
    in.reset();
    return head.length == 6 && ((head[0] & 0x80) != 0 || (head[5] & 0xFF) == 0xD0);
  }

  /** Reads the client's blocks: 3-byte header (0x80 = compressed, 23-bit length), then the payload. */
  static final class BlockInput extends InputStream {
    private final InputStream in;
    private byte[] buf = new byte[0];
    private int pos;

    BlockInput(InputStream in) {
      this.in = in;
    }

    @Override
    public int read() throws IOException {
      return fill() ? buf[pos++] & 0xFF : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      if (len == 0) return 0;
      if (!fill()) return -1;
      int n = Math.min(len, buf.length - pos);
      System.arraycopy(buf, pos, b, off, n);
      pos += n;
      return n;
    }

    @Override
    public int available() throws IOException {
      return buf.length - pos + in.available();
    }

    private boolean fill() throws IOException {
      while (pos >= buf.length) {
        int b0 = in.read(), b1 = in.read(), b2 = in.read();
        if (b0 < 0) return false;
        if (b2 < 0) throw new EOFException();
        int n = (b0 & 0x7F) << 16 | b1 << 8 | b2;
        if (n == 0) return false;
        byte[] block = in.readNBytes(n);
        if (block.length < n) throw new EOFException();
        buf = (b0 & 0x80) != 0 ? decompress(block) : block;
        pos = 0;
      }
      return true;
    }
  }

  /** Sends everything as stored (uncompressed) blocks, one per flush, never an empty one. */
  static final class BlockOutput extends OutputStream {
    private final OutputStream out;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    BlockOutput(OutputStream out) {
      this.out = out;
    }

    @Override
    public void write(int b) {
      pending.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) {
      pending.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
      byte[] d = pending.toByteArray();
      pending.reset();
      for (int off = 0; off < d.length; off += 0x7FFFFF) {
        int n = Math.min(0x7FFFFF, d.length - off);
        out.write(new byte[] {(byte) (n >> 16), (byte) (n >> 8), (byte) n});
        out.write(d, off, n);
      }
      out.flush();
    }
  }

  /**
   * The LZ payload: bits LSB first; 1 + 8 bits is a literal; 0 + 12 bits is a window position
   * (0 ends the block) + 4 bits L: copy L + 2 bytes. 4096-byte window, writing from 1.
   */
  static byte[] decompress(byte[] in) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] window = new byte[4096];
    int pos = 1;
    int[] bit = {0};
    while (true) {
      if (bits(in, bit, 1) != 0) {
        int ch = bits(in, bit, 8);
        window[pos] = (byte) ch;
        out.write(ch);
        pos = (pos + 1) & 4095;
      }
      else {
        int src = bits(in, bit, 12);
        if (src == 0) break;
        int len = bits(in, bit, 4) + 2;
        for (int i = 0; i < len; i++) {
          byte ch = window[(src + i) & 4095];
          window[pos] = ch;
          out.write(ch);
          pos = (pos + 1) & 4095;
        }
      }
    }
    return out.toByteArray();
  }

  private static int bits(byte[] in, int[] bit, int n) {
    int v = 0;
    for (int i = 0; i < n; i++, bit[0]++) {
      if ((in[bit[0] >> 3] >> (bit[0] & 7) & 1) != 0) v |= 1 << i;
    }
    return v;
  }
}
