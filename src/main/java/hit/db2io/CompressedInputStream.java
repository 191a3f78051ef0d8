package hit.db2io;

import hit.db2compression.Compressor;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decompression InputStream.
 * It reads the compressed input stream and expands it into the internal buffer.
 */
public class CompressedInputStream extends BufferingInputStream {
  protected Compressor compressor=null;

  public CompressedInputStream(InputStream in, Compressor comp) {
    super(in);
    compressor = comp;
  }

  public synchronized void fill() throws IOException {
    if (super.pos >= super.count) {
      super.count=0;
      super.pos=0;

      //read 3 byte high-to-low integer
      int b1 = super.in.read(); int b2 = super.in.read(); int b3 = super.in.read();
      if (b3==-1)
        return; //end of stream

      //store if the block has been compressed
      boolean compressed = ((b1 & 0x80)==0) ? false : true;

      //unsigned integer with high bit cleared/ignored
      int startLength = ((b1 & 0x7F)<<16) | (b2<<8) | b3;

      //make sure there is enough internal buffer size
      if (startLength > buffer.length )
        buffer = new byte[startLength];

      //read entire compressed block into buffer
      int remaining = startLength;
      int bytesRead=0;

      while (remaining>0) {
        bytesRead = super.in.read(buffer, count, remaining);
        if (bytesRead==-1)
          throw new EOFException("CompressedInputStream.fill - The stream ended unexpectedly, "+
            "this is probably due to a trasmission error.");

        super.count+=bytesRead;
        remaining-=bytesRead;
      }

      //decompress buffer
      if (compressed) {
        buffer = compressor.decompress(buffer, 0, count);
        count=buffer.length;
      }
    }
  }
}
