package hit.db2io;

import hit.db2compression.Compressor;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A compressed output stream that compresses the buffered data.
 */
public class CompressedOutputStream extends BufferingOutputStream {
  protected Compressor compressor=null;
  public int bytesIn=0;

  public CompressedOutputStream(OutputStream out, Compressor comp) {
    super(out);
    compressor = comp;
  }

  /**
   * Flush cached data to output and flush underlying stream
   */
  public synchronized void flush() throws IOException {
    if (count>0) {
      if (count > 0x7FFFFF)
        throw new IOException("CompressedOutputStream - buffer is too big ("+count+" bytes).");

      bytesIn+=count;

      byte[] compressed=compressor.compress(super.buffer, 0, count);
      if (compressed==null || compressed.length >= count) {
        //no size advantage, store the plain block
        int b1 = (count>>16) & 0xFF;
        int b2 = (count>>8) & 0xFF;
        int b3 = count & 0xFF;

        super.out.write(b1);
        super.out.write(b2);
        super.out.write(b3);
        super.out.write(super.buffer, 0, count);

        super.bytesWritten+=count;
      }
      else {
        //store compressed block
        int b1 = (compressed.length >> 16) & 0xFF;
        int b2 = (compressed.length >> 8) & 0xFF;
        int b3 = compressed.length & 0xFF;

        super.out.write(b1 | 0x80);
        super.out.write(b2);
        super.out.write(b3);
        super.out.write(compressed);

        super.bytesWritten+=compressed.length;
      }

      count=0;
    }

    //flush underlying streams
    out.flush();
  }
}
