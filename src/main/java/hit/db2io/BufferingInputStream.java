package hit.db2io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Buffered input stream that fills the data in blocks of n bytes.
 */
public class BufferingInputStream extends InputStream {
  protected InputStream in    = null;
  protected byte[]      buffer = null;  // buffer of data
  protected int         count = 0;      // # of bytes read into buffer
  protected int         pos = 0;        // position in buffer for next byte

  public BufferingInputStream(InputStream in) {
    this(in, 4096);
  }

  /**
   * Constructor
   * @param in the underlying input stream
   * @param bufferSize the buffer size
   */
  public BufferingInputStream(InputStream in, int bufferSize) {
    this.in = in;
    this.buffer = new byte[bufferSize];
  }

  public synchronized int available() throws IOException {
    //if all the data has been exhausted, fill buffer using underline stream data
    if (pos >= count && in.available() > 0) {
      fill();
    }

    //calculate internal buffer available count
    return (count - pos);
  }

  public void close() throws IOException {
    in.close();
  }

  /**
   * Replenish the buffered data from the stream data, given the buffer size
   * parameter from the BufferingStream constructor.
   * After filling the buffer data, the read/skip functions can get data from this
   * internal buffer instead of having to get the data from the underlying stream.
   */
  protected void fill() throws IOException {
    if (pos >= count) {
      pos = 0;
      count = 0;

      //read up to buffer size at a time, at least 4 bytes
      int toRead = Math.max(Math.min(in.available(), buffer.length), 4);
      count = in.read(buffer, pos, toRead);
    }
  }

  public synchronized int read() throws IOException {
    //if all the data has been exhausted, fill buffer using underline stream data
    if (pos >= count) {
      fill();

      //if we reached the end of the stream, return -1
      if (pos >= count)
        return -1;
    }

    //return 8 bit information next available byte in buffer
    return ((int)buffer[pos++] & 0xFF);
  }

  public synchronized int read(byte b[], int off, int len) throws IOException {
    //if all the data has been exhausted, fill buffer using underline stream data
    if (pos >= count) {
      fill();
    }

    //check if there are any bytes left to read
    if (pos < count) {
      //check how many bytes can be read
      len = Math.min(len, count - pos);

      System.arraycopy(buffer, pos, b, off, len);
      pos += len;

      //return the number of bytes read
      return len;
    }

    //all data has been exhausted from the stream, return EOS (-1)
    return -1;
  }

  public synchronized long skip(long n) throws IOException {
    long skipped = 0;
    while (skipped < n) {
      //if all the data has been exhausted, fill buffer using underline stream data
      if (pos >= count) {
        fill();
      }

      //check if the internal buffer had enough data to skip
      if (count <= pos) {
        return skipped;
      }

      //get # of bytes that can be skipped from buffer
      int skip = count - pos;
      if (skip > n - skipped) {
        skip = (int)(n - skipped);
      }

      //advance internal read position
      pos += skip;

      //update skipped count
      skipped += skip;
    }

    //skipping has been completed successfully
    return skipped;
  }
}
