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
    protected DB2Statement statement;

    protected ColumnDescriptor column;

    protected int locator;

    protected boolean nullValue;

    protected long length = -1;

    LobLocator(DB2Statement paramDB2Statement, ColumnDescriptor paramColumnDescriptor,
            int paramInt, boolean paramBoolean)
    {
        this.statement = paramDB2Statement;
        this.column = paramColumnDescriptor;
        this.locator = paramInt;
        this.nullValue = paramBoolean;
    }

    boolean isNullValue()
    {
        return this.nullValue;
    }

    /**
     * Runs LOB helper section paramInt1 (LENGTH, or SUBSTR from paramInt2 for paramInt3) over the
     * locator on the statement's connection: EXCSQLSTT with an SQLDTA of the locator and the
     * integers, answered by an SQLDTARD whose one value is read as a row column: the length as
     * an Integer, or the bytes.
     */
    private Object execute(int paramInt1, int paramInt2, int paramInt3) throws SQLException
    {
        synchronized (this.statement)
        {
            try
            {
                this.statement.openStreams();
                RequestWriter localRequestWriter = this.statement.requestWriter;
                localRequestWriter.reset();

                int i = localRequestWriter.beginDss(208, 81, 1);
                this.statement.executeSection(paramInt1);
                localRequestWriter.end(i);

                // SQLDTA: the locator (BLOB 0x19 or CLOB 0x1B locator, nullable) and for SUBSTR
                // two nullable integers, each value after a 00 null indicator.
                int j = paramInt1 >= 260 ? 3 : 1;
                i = localRequestWriter.beginDss(208, 3, 1);
                int k = localRequestWriter.beginCodePoint(9234);
                int m = localRequestWriter.beginCodePoint(16);
                localRequestWriter.writeByte(3 * j + 3);
                localRequestWriter.writeByte(118);
                localRequestWriter.writeByte(208);
                localRequestWriter.writeByte(this.column.getSqlType() == Types.BLOB ? 0x19 : 0x1B);
                localRequestWriter.writeShort(4);

                for (int n = 1; n < j; n++)
                {
                    localRequestWriter.writeByte(3);
                    localRequestWriter.writeShort(4);
                }

                localRequestWriter.writeBytes(new byte[] { 6, 113, (byte) 228, (byte) 208, 0, 1,
                        6, 113, (byte) 240, (byte) 228, 0, 0 });
                localRequestWriter.end(m);

                m = localRequestWriter.beginCodePoint(5242);
                localRequestWriter.writeByte(0);
                localRequestWriter.writeByte(0);
                localRequestWriter.writeInt(this.locator);

                if (j == 3)
                {
                    localRequestWriter.writeByte(0);
                    localRequestWriter.writeInt(paramInt2);
                    localRequestWriter.writeByte(0);
                    localRequestWriter.writeInt(paramInt3);
                }

                localRequestWriter.end(m);
                localRequestWriter.end(k);
                localRequestWriter.end(i);

                this.statement.flushRequest();
                DdmReplyParser localDdmReplyParser = this.statement.responseReader;
                localDdmReplyParser.readReply();

                if (localDdmReplyParser.sqlCode < 0)
                {
                    throw new SQLException(new StringBuffer().append("[LOB] ")
                            .append(localDdmReplyParser.getSqlMessage()).toString(),
                            localDdmReplyParser.getSqlState(), localDdmReplyParser.getSqlCode());
                }

                ColumnMetaData localColumnMetaData = localDdmReplyParser.paramMetaData;
                ConnectionHandle localConnectionHandle = new ConnectionHandle(
                        localDdmReplyParser.getSpData());
                ColumnValue localColumnValue = new Db2ResultSet(this.statement,
                        localColumnMetaData, 0, localConnectionHandle).values[0];
                ColumnDescriptor localColumnDescriptor = localColumnMetaData.getColumn(1);
                localColumnValue.readFrom(localConnectionHandle, localColumnDescriptor, false);
                return paramInt1 >= 260 ? (Object) localColumnValue.getBytes(localColumnDescriptor)
                        : Integer.valueOf(localColumnValue.getInt(localColumnDescriptor));
            }
            catch (IOException localIOException)
            {
                throw new Db2Exception(localIOException);
            }
            finally
            {
                try
                {
                    this.statement.closeStreams();
                }
                catch (IOException localIOException2)
                {
                    throw new SQLException(localIOException2.getMessage());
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
            this.length = ((Integer) execute(this.column.getSqlType() == Types.BLOB ? 257 : 258,
                    0, 0)).intValue();
        }

        return this.length;
    }

    /**
     * Bytes (BLOB) or encoded characters (CLOB) from 1-based paramLong on, read in chunks of at
     * most 32000 through SUBSTR.
     */
    private byte[] read(long paramLong, int paramInt) throws SQLException
    {
        if ((paramLong < 1) || (paramInt < 0) || (paramLong > length() + 1))
        {
            throw new SQLException("Invalid position " + paramLong + " or length " + paramInt);
        }

        ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
        int i = (int) Math.min(paramInt, length() - paramLong + 1);

        for (int j = 0; j < i; j += 32000)
        {
            byte[] arrayOfByte = (byte[]) execute(this.column.getSqlType() == Types.BLOB ? 260 : 261,
                    (int) paramLong + j, Math.min(32000, i - j));

            if (arrayOfByte != null)
            {
                localByteArrayOutputStream.write(arrayOfByte, 0, arrayOfByte.length);
            }
        }

        return localByteArrayOutputStream.toByteArray();
    }

    public byte[] getBytes(long paramLong, int paramInt) throws SQLException
    {
        return read(paramLong, paramInt);
    }

    public String getSubString(long paramLong, int paramInt) throws SQLException
    {
        return CharConverter.decode(this.column.sqlType, read(paramLong, paramInt));
    }

    InputStream openStream() throws SQLException
    {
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

        String str = getString().trim();

        try
        {
            return Double.parseDouble(str);
        }
        catch (NumberFormatException localNumberFormatException)
        {
            str = str.toLowerCase();
            return (str.equals("true")) || (str.equals("yes")) || (str.equals("y")) ? 1.0D : 0.0D;
        }
    }

    BigDecimal getBigDecimal() throws SQLException
    {
        try
        {
            return new BigDecimal(getString().trim());
        }
        catch (NumberFormatException localNumberFormatException)
        {
            return BigDecimal.valueOf(getDouble());
        }
    }

    int getInt() throws SQLException
    {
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
            return new BigDecimal(getString().trim()).longValue();
        }
        catch (NumberFormatException localNumberFormatException)
        {
            return (long) getDouble();
        }
    }

    Date getDate() throws SQLException
    {
        try
        {
            return Date.valueOf(getString().trim());
        }
        catch (IllegalArgumentException localIllegalArgumentException)
        {
            throw new SQLException("Invalid date: " + getString());
        }
    }

    Time getTime() throws SQLException
    {
        try
        {
            return Time.valueOf(getString().trim());
        }
        catch (IllegalArgumentException localIllegalArgumentException)
        {
            throw new SQLException("Invalid time: " + getString());
        }
    }

    Timestamp getTimestamp() throws SQLException
    {
        try
        {
            return Timestamp.valueOf(getString().trim());
        }
        catch (IllegalArgumentException localIllegalArgumentException)
        {
            throw new SQLException("Invalid timestamp: " + getString());
        }
    }

    public InputStream getBinaryStream() throws SQLException
    {
        return new ByteArrayInputStream(getBytes());
    }

    public InputStream getBinaryStream(long paramLong1, long paramLong2) throws SQLException
    {
        return new ByteArrayInputStream(read(paramLong1, (int) paramLong2));
    }

    public Reader getCharacterStream() throws SQLException
    {
        return getReader();
    }

    public Reader getCharacterStream(long paramLong1, long paramLong2) throws SQLException
    {
        return new StringReader(getSubString(paramLong1, (int) paramLong2));
    }

    public InputStream getAsciiStream() throws SQLException
    {
        return openStream();
    }

    public long position(byte[] paramArrayOfByte, long paramLong) throws SQLException
    {
        return new ByteArrayBlob(getBytes()).position(paramArrayOfByte, paramLong);
    }

    public long position(Blob paramBlob, long paramLong) throws SQLException
    {
        return position(paramBlob.getBytes(1L, (int) paramBlob.length()), paramLong);
    }

    public long position(String paramString, long paramLong) throws SQLException
    {
        return new CharArrayClob(getString()).position(paramString, paramLong);
    }

    public long position(Clob paramClob, long paramLong) throws SQLException
    {
        return position(paramClob.getSubString(1L, (int) paramClob.length()), paramLong);
    }

    public int setBytes(long paramLong, byte[] paramArrayOfByte) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public int setBytes(long paramLong, byte[] paramArrayOfByte, int paramInt1, int paramInt2) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public OutputStream setBinaryStream(long paramLong) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public int setString(long paramLong, String paramString) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public int setString(long paramLong, String paramString, int paramInt1, int paramInt2) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public OutputStream setAsciiStream(long paramLong) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public Writer setCharacterStream(long paramLong) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void truncate(long paramLong) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void free() throws SQLException
    {
    }
}
