package hit.db2util;

/**
  *  Gets and sets bits of data in a byte array, in least
  *  significant bit to most significant bit order.
  *  this class will grow as needed.
  */
public class BitBuffer
{
    private byte[] buffer = null;
    /**
     * byteIndex and bitMask form one cursor shared by reads and writes. bitMask runs from 1 to
     * 0x80, and once it reaches 0x100 the next bit moves to the next byte.
     */
    private int byteIndex = 0;
    private int bitMask = 1;

    public BitBuffer()
    {
        // make a default size buffer
        this.buffer = new byte[1024];
        for (int i = 0; i < this.buffer.length; i++)
            this.buffer[i] = 0;
    }

    /**
     * Later writes change only this copy, never the caller's array.
     */
    public BitBuffer(byte[] arrayToWrap, int offset, int length)
    {
        // copy this array (note creates copy!)
        this.buffer = new byte[length];
        System.arraycopy(arrayToWrap, offset,
                         this.buffer, 0, length);
    }

    /**
     * A partly used byte counts as a whole byte. After 10 bits, byteIndex is 1 and bitMask is 4,
     * giving 2.
     */
    public int getByteCount()
    { return (this.byteIndex + (this.bitMask == 1 ? 0 : 1)); }

    /**
     * Reads never grow the buffer, so reading past its end throws ArrayIndexOutOfBoundsException.
     * Bits past the 32nd are lost because resultMask shifts to 0.
     */
    public int readBits(int numberOfBits)
    {
        int theResult = 0;
        int resultMask = 1;
        while (numberOfBits-- > 0)
        {
            // need to get next byte?
            if ((this.bitMask & 0x000000FF) == 0)
            {
                this.byteIndex++;
                this.bitMask = 1;
            }

            // add in bit from byte buffer
            boolean aBit = (this.buffer[this.byteIndex] & this.bitMask) != 0;
            theResult |= (aBit ? resultMask : 0);

            // move both masks
            resultMask = resultMask << 1;
            this.bitMask = this.bitMask << 1;
        }

        return theResult;
    }

    public byte[] toByteArray()
    {
        int length = this.getByteCount();
        byte[] results = new byte[length];
        System.arraycopy(this.buffer, 0,
                         results, 0, length);
        return results;
    }

    public void writeBits(int numberOfBits, int dataToWrite)
    {
        while (numberOfBits-- > 0)
        {
            // need to get next byte?
            if ((this.bitMask & 0x000000FF) == 0)
            {
                this.byteIndex++;
                // Grows by 2048 bytes at a time, keeping the old contents.
                if (this.byteIndex >= this.buffer.length)
                {
                    // buffer needs to grow - will make 2k longer
                    byte[] newBuffer = new byte[this.buffer.length + 2048];
                    System.arraycopy(this.buffer, 0,
                                     newBuffer, 0, this.buffer.length);
                    // fill with 0s
                    for (int i = this.buffer.length;
                         i < newBuffer.length;
                         i++)
                        newBuffer[i] = 0;
                    this.buffer = newBuffer;
                }
                this.bitMask = 1;
            }

            // add bit into buffer
            boolean thisBit = (dataToWrite & 0x00000001) != 0;
            // Bits are only ORed in, so a bit already set is never cleared. This relies on new
            // bytes starting at zero.
            if (thisBit)
                this.buffer[this.byteIndex] |= this.bitMask;

            // get next bit
            dataToWrite = dataToWrite >> 1;
            this.bitMask = this.bitMask << 1;
        }
    }
}
