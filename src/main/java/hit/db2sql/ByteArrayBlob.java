/*
 * Serves JDBC Blob reads straight from the array the constructor was given, which it keeps as is
 * rather than copying. Every read goes through data(), so each read fails once free() has dropped
 * the array, and every write method throws. Each range is checked against the array before bytes
 * are copied or streamed.
 */
package hit.db2sql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * A read-only Blob over bytes held in memory. Positions are 1-based, as in JDBC.
 */
class ByteArrayBlob implements Blob
{
    /**
     * Null after free(); data() turns any later read into an SQLException.
     */
    private byte[] data;

    ByteArrayBlob(byte[] data)
    {
        this.data = data;
    }

    private byte[] data() throws SQLException
    {
        if (this.data == null)
        {
            throw new SQLException("Blob has been freed");
        }

        return this.data;
    }

    public long length() throws SQLException
    {
        return data().length;
    }

    /**
     * pos may be one past the end, giving an empty array; fewer bytes come back when the value
     * ends first.
     */
    public byte[] getBytes(long pos, int len) throws SQLException
    {
        byte[] b = data();

        if ((pos < 1) || (pos > b.length + 1) || (len < 0))
        {
            throw new SQLException("Invalid position " + pos + " or length " + len);
        }

        // The end index is worked out in long and capped at the array length: with 5 bytes, pos 4
        // and len 10, indices 3 to min(5, 13) = 5 are copied, so two bytes come back.
        return Arrays.copyOfRange(b, (int) pos - 1, (int) Math.min(b.length, pos - 1 + len));
    }

    public InputStream getBinaryStream() throws SQLException
    {
        return new ByteArrayInputStream(data());
    }

    public InputStream getBinaryStream(long pos, long len) throws SQLException
    {
        byte[] b = data();

        // Unlike getBytes, the whole range must lie inside the value: with 5 bytes, pos 4 and len
        // 3 the sum 6 exceeds 5 and throws, while pos 6 with len 0 gives an empty stream.
        if ((pos < 1) || (len < 0) || (pos - 1 + len > b.length))
        {
            throw new SQLException("Invalid position " + pos + " or length " + len);
        }

        return new ByteArrayInputStream(b, (int) pos - 1, (int) len);
    }

    /**
     * The 1-based position at or after start where pattern begins, or -1.
     */
    public long position(byte[] pattern, long start) throws SQLException
    {
        byte[] b = data();

        if (start < 1)
        {
            throw new SQLException("Invalid position " + start);
        }

        // The last start tried is where the pattern just fits: 6 bytes and a 2-byte pattern try
        // indices 0 to 4, and an empty pattern matches at start itself.
        for (int i = (int) start - 1; i <= b.length - pattern.length; i++)
        {
            if (Arrays.equals(b, i, i + pattern.length, pattern, 0, pattern.length))
            {
                return i + 1;
            }
        }

        return -1;
    }

    public long position(Blob pattern, long start) throws SQLException
    {
        // Reads all of the other Blob from position 1, with its length cast to int.
        return position(pattern.getBytes(1L, (int) pattern.length()), start);
    }

    public int setBytes(long pos, byte[] bytes) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public OutputStream setBinaryStream(long pos) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void truncate(long len) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void free() throws SQLException
    {
        // May be called more than once.
        this.data = null;
    }
}
