/*
 * Collects written bytes in one array and hands them to the wrapped stream in a single write when
 * the array fills or when flush or close runs. bytesWritten grows only by each handed-over block,
 * so it trails the caller's total until a flush.
 */
package hit.db2io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffered output stream that buffers the written data in chunks of n bytes.
 */
public class BufferingOutputStream extends OutputStream {
  protected OutputStream out    = null;
  protected byte[]       buffer = null;  // buffer of data
  protected int          count  = 0;     // # of bytes buffered in buffer
  public int             bytesWritten = 0;

  public BufferingOutputStream(OutputStream out) {
    this(out, 4096);
  }

  public BufferingOutputStream(OutputStream out, int bufferSize) {
    super();
    this.out = out;
    // Caps the buffer at 0x7FFFFF bytes, which keeps every flushed block within the limit that
    // CompressedOutputStream's flush accepts.
    if (bufferSize > 0x7FFFFF)
      bufferSize=0x7FFFFF;
    buffer = new byte[bufferSize];
  }

  public void close() throws IOException {
    try {
      // Flushing inside try with close in finally closes the wrapped stream even when the last
      // write fails.
      flush();
    } finally {
      out.close();
    }
  }

  public synchronized void flush() throws IOException {
    if (count > 0) {
      out.write(buffer, 0, count);
      bytesWritten+=count;
      count=0;
    }
    out.flush();
  }

  public synchronized void write(int b) throws IOException {
    buffer[count++] = (byte)b;
    if (count == buffer.length)
      flush();
  }

  public void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }

  public synchronized void write(byte[] b, int off, int len) throws IOException {
    while (len > 0) {
      // Copies only what fits. For example, with a 4096-byte buffer holding 4000 bytes and len
      // 200, 96 bytes go in, a flush follows, and then the remaining 104 are copied.
      int available = Math.min(buffer.length - count, len);
      System.arraycopy(b, off, buffer, count, available);
      count += available;
      off += available;
      len -= available;

      if (count == buffer.length)
        flush();
    }
  }
}
