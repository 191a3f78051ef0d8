/*
 * Holds a server-side LOB locator and answers the Blob, Clob and column getters by fetching the
 * length or bytes from the server when asked. length() runs the length section once and caches the
 * answer, and read() checks a range against that length and gathers SUBSTR chunks. The value
 * getters build on getBytes, getString or getSubString. Each server round trip goes through
 * execute, which locks the owning statement, opens its streams, writes one request, reads one
 * reply and closes the streams again.
 */
package hit.db2sql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.nio.charset.StandardCharsets;

/**
 * A LOB value held on the server: the 4-byte locator a row carries when the fetch asked for
 * locators (OUTOVR). Its length and data are read through the package's LOB helper sections
 * 257-261 by the statement that fetched it, while the unit of work lasts. It answers every
 * getter of its column value, and is itself the Blob or Clob handed out.
 */
class LobLocator implements Blob, Clob
{
    /**
     * Its streams carry every round trip, and its monitor keeps those round trips apart from other
     * use of the same statement.
     */
    protected DB2Statement statement;

    protected ColumnDescriptor column;

    protected int locator;

    /**
     * getDouble and getLong, and so getInt, return 0 when this is set.
     */
    protected boolean nullValue;

    /**
     * -1 until length() first runs; after that it holds the server's answer, so later reads do not
     * ask again.
     */
    protected long length = -1;

    LobLocator(DB2Statement statement, ColumnDescriptor column,
            int locator, boolean nullValue)
    {
        this.statement = statement;
        this.column = column;
        this.locator = locator;
        this.nullValue = nullValue;
    }

    boolean isNullValue()
    {
        return this.nullValue;
    }

    /**
     * Runs the LOB helper section (LENGTH, or SUBSTR from start for length) over the
     * locator on the statement's connection: EXCSQLSTT with an SQLDTA of the locator and the
     * integers, answered by an SQLDTARD whose one value is read as a row column: the length as
     * an Integer, or the bytes.
     */
    private Object execute(int section, int start, int length) throws SQLException
    {
        // The request and reply go through the statement's shared writer and reader, so two
        // threads using one statement at once would mix their bytes.
        synchronized (this.statement)
        {
            try
            {
                this.statement.openStreams();
                RequestWriter writer = this.statement.requestWriter;
                // Drops anything left unsent so the request starts at offset zero and the first
                // DSS marker is right.
                writer.reset();

                // The first DSS holds the command that executeSection writes for the chosen
                // section; end fills in its length afterwards.
                int dss = writer.beginDss(208, 81, 1);
                this.statement.executeSection(section);
                writer.end(dss);

                // SQLDTA: the locator (BLOB 0x19 or CLOB 0x1B locator, nullable) and for SUBSTR
                // two nullable integers, each value after a 00 null indicator.
                int count = section >= 260 ? 3 : 1;
                dss = writer.beginDss(208, 3, 1);
                int sqldta = writer.beginCodePoint(9234);
                int part = writer.beginCodePoint(16);
                // The triplet's own length: three bytes for this byte and the two that follow,
                // plus three for each value (type byte and 2-byte length), so 6 for LENGTH and 12
                // for SUBSTR.
                writer.writeByte(3 * count + 3);
                writer.writeByte(118);
                writer.writeByte(208);
                writer.writeByte(this.column.getSqlType() == Types.BLOB ? 0x19 : 0x1B);
                writer.writeShort(4);

                // Starts at 1 because the locator entry is already written; this adds the two
                // integer entries for SUBSTR.
                for (int n = 1; n < count; n++)
                {
                    writer.writeByte(3);
                    writer.writeShort(4);
                }

                writer.writeBytes(new byte[] { 6, 113, (byte) 228, (byte) 208, 0, 1,
                        6, 113, (byte) 240, (byte) 228, 0, 0 });
                writer.end(part);

                part = writer.beginCodePoint(5242);
                writer.writeByte(0);
                writer.writeByte(0);
                writer.writeInt(this.locator);

                // Only SUBSTR sends start and length, which is why length() can pass zeros.
                if (count == 3)
                {
                    writer.writeByte(0);
                    writer.writeInt(start);
                    writer.writeByte(0);
                    writer.writeInt(length);
                }

                // Lengths are closed innermost first, so each outer length covers the inner
                // objects.
                writer.end(part);
                writer.end(sqldta);
                writer.end(dss);

                this.statement.flushRequest();
                DdmReplyParser reply = this.statement.responseReader;
                reply.readReply();

                // A negative SQLCODE becomes an SQLException with the server's message, state and
                // code. Zero or positive codes go on to read the value.
                if (reply.sqlCode < 0)
                {
                    throw new SQLException(new StringBuffer().append("[LOB] ")
                            .append(reply.getSqlMessage()).toString(),
                            reply.getSqlState(), reply.getSqlCode());
                }

                // The reply's parameter metadata describes the single returned value. A throwaway
                // result set over the reply data provides a ColumnValue to decode it as column 1.
                ColumnMetaData metaData = reply.paramMetaData;
                ConnectionHandle buffer = new ConnectionHandle(
                        reply.getSpData());
                ColumnValue value = new Db2ResultSet(this.statement,
                        metaData, 0, buffer).values[0];
                ColumnDescriptor descriptor = metaData.getColumn(1);
                value.readFrom(buffer, descriptor, false);
                // Sections 260 and 261 return the substring bytes; 257 and 258 return the length
                // as an Integer.
                return section >= 260 ? value.getBytes(descriptor)
                        : Integer.valueOf(value.getInt(descriptor));
            }
            catch (IOException e)
            {
                throw new Db2Exception(e);
            }
            finally
            {
                try
                {
                    // The streams are closed even after an error. An exception thrown here
                    // replaces any exception already on its way out.
                    this.statement.closeStreams();
                }
                catch (IOException e)
                {
                    throw new SQLException(e.getMessage());
                }
            }
        }
    }

    /**
     * Length in bytes (BLOB) or characters (CLOB), asked of the server once.
     */
    public long length() throws SQLException
    {
        if (this.length < 0)
        {
            // Section 257 is used for a BLOB and 258 for a CLOB; the int answer is widened into
            // the long cache.
            this.length = ((Integer) execute(this.column.getSqlType() == Types.BLOB ? 257 : 258,
                    0, 0)).intValue();
        }

        return this.length;
    }

    /**
     * Bytes (BLOB) or encoded characters (CLOB) from 1-based pos on, read in chunks of at
     * most 32000 through SUBSTR.
     */
    private byte[] read(long pos, int length) throws SQLException
    {
        // pos is 1-based and may be one past the end. With a length of 10 and pos 11, count
        // becomes 0 and an empty array comes back without a server call.
        if ((pos < 1) || (length < 0) || (pos > length() + 1))
        {
            throw new SQLException("Invalid position " + pos + " or length " + length);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Clips the request to what remains: length 10, pos 4 and a requested 20 give min(20, 7) =
        // 7.
        int count = (int) Math.min(length, length() - pos + 1);

        // For a count of 70000 from pos 1, SUBSTR runs at 1 for 32000, at 32001 for 32000 and at
        // 64001 for 6000.
        for (int j = 0; j < count; j += 32000)
        {
            byte[] chunk = (byte[]) execute(this.column.getSqlType() == Types.BLOB ? 260 : 261,
                    (int) pos + j, Math.min(32000, count - j));

            // A null chunk adds nothing, so the result can be shorter than count.
            if (chunk != null)
            {
                out.write(chunk, 0, chunk.length);
            }
        }

        return out.toByteArray();
    }

    public byte[] getBytes(long pos, int length) throws SQLException
    {
        return read(pos, length);
    }

    public String getSubString(long pos, int length) throws SQLException
    {
        // The bytes are decoded by the column's SQL type through CharConverter.
        return CharConverter.decode(this.column.sqlType, read(pos, length));
    }

    InputStream openStream() throws SQLException
    {
        // A BLOB streams its raw bytes. CLOB text is re-encoded as US-ASCII, where String.getBytes
        // turns every character outside ASCII into '?'.
        return new ByteArrayInputStream(this.column.getSqlType() == Types.BLOB ? getBytes()
                : getString().getBytes(StandardCharsets.US_ASCII));
    }

    Reader getReader() throws SQLException
    {
        return new StringReader(getString());
    }

    Blob getBlob() throws SQLException
    {
        return this;
    }

    Clob getClob() throws SQLException
    {
        return this;
    }

    byte[] getBytes() throws SQLException
    {
        // Reads the whole value from position 1; the cached length is narrowed to int.
        return read(1L, (int) length());
    }

    /**
     * CLOB text; a BLOB gives its bytes in hex, as ColumnValue does.
     */
    String getString() throws SQLException
    {
        return this.column.getSqlType() == Types.BLOB ? Db2SqlUtil.bytesToHexTable(getBytes())
                : getSubString(1L, (int) length());
    }

    /**
     * Numbers parse the text as ColumnValue parses CHAR: text that is no number gives 1 for
     * "true", "yes" and "y", else 0. A null value gives 0.
     */
    double getDouble() throws SQLException
    {
        if (this.nullValue)
        {
            return 0.0D;
        }

        // Example: the text "Yes " is trimmed, fails to parse, is lowercased to "yes", and gives
        // 1.0.
        String text = getString().trim();

        try
        {
            return Double.parseDouble(text);
        }
        catch (NumberFormatException e)
        {
            text = text.toLowerCase();
            return (text.equals("true")) || (text.equals("yes")) || (text.equals("y")) ? 1.0D : 0.0D;
        }
    }

    BigDecimal getBigDecimal() throws SQLException
    {
        try
        {
            return new BigDecimal(getString().trim());
        }
        catch (NumberFormatException e)
        {
            // Text that is not a decimal falls back on getDouble, so "y" gives 1.0 and "abc" gives
            // 0.0.
            return BigDecimal.valueOf(getDouble());
        }
    }

    int getInt() throws SQLException
    {
        // The cast keeps the low 32 bits of the long, so values outside the int range wrap.
        return (int) getLong();
    }

    long getLong() throws SQLException
    {
        if (this.nullValue)
        {
            return 0L;
        }

        try
        {
            // BigDecimal is tried first, and longValue drops the fraction, so "12.9" gives 12.
            // Text it rejects goes to getDouble, so "true" gives 1.
            return new BigDecimal(getString().trim()).longValue();
        }
        catch (NumberFormatException e)
        {
            return (long) getDouble();
        }
    }

    Date getDate() throws SQLException
    {
        try
        {
            // Date.valueOf takes only the yyyy-[m]m-[d]d form. Any other text becomes an
            // SQLException showing the untrimmed text.
            return Date.valueOf(getString().trim());
        }
        catch (IllegalArgumentException e)
        {
            throw new SQLException("Invalid date: " + getString());
        }
    }

    Time getTime() throws SQLException
    {
        try
        {
            // Time.valueOf takes only hh:mm:ss.
            return Time.valueOf(getString().trim());
        }
        catch (IllegalArgumentException e)
        {
            throw new SQLException("Invalid time: " + getString());
        }
    }

    Timestamp getTimestamp() throws SQLException
    {
        try
        {
            // Timestamp.valueOf takes yyyy-[m]m-[d]d hh:mm:ss with an optional fraction.
            return Timestamp.valueOf(getString().trim());
        }
        catch (IllegalArgumentException e)
        {
            throw new SQLException("Invalid timestamp: " + getString());
        }
    }

    public InputStream getBinaryStream() throws SQLException
    {
        return new ByteArrayInputStream(getBytes());
    }

    public InputStream getBinaryStream(long pos, long length) throws SQLException
    {
        // length is narrowed to int before the range check in read.
        return new ByteArrayInputStream(read(pos, (int) length));
    }

    public Reader getCharacterStream() throws SQLException
    {
        return getReader();
    }

    public Reader getCharacterStream(long pos, long length) throws SQLException
    {
        return new StringReader(getSubString(pos, (int) length));
    }

    public InputStream getAsciiStream() throws SQLException
    {
        return openStream();
    }

    public long position(byte[] pattern, long start) throws SQLException
    {
        // Reads the whole value, then searches it in memory through ByteArrayBlob.
        return new ByteArrayBlob(getBytes()).position(pattern, start);
    }

    public long position(Blob pattern, long start) throws SQLException
    {
        // Reads the whole pattern Blob from position 1 before searching.
        return position(pattern.getBytes(1L, (int) pattern.length()), start);
    }

    public long position(String searchstr, long start) throws SQLException
    {
        // Reads the whole text, then searches it in memory through CharArrayClob.
        return new CharArrayClob(getString()).position(searchstr, start);
    }

    public long position(Clob searchstr, long start) throws SQLException
    {
        return position(searchstr.getSubString(1L, (int) searchstr.length()), start);
    }

    public int setBytes(long pos, byte[] bytes) throws SQLException
    {
        // Every setter and truncate throw, so the value cannot be changed through this object.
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

    public int setString(long pos, String str) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public int setString(long pos, String str, int offset, int len) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public OutputStream setAsciiStream(long pos) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public Writer setCharacterStream(long pos) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void truncate(long len) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    /**
     * Sends no request and keeps the fields and the cached length as they are.
     */
    public void free() throws SQLException
    {
    }
}
