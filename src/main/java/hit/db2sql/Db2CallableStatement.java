package hit.db2sql;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/**
 * CallableStatement: a CALL prepared and executed as Db2PreparedStatement does it (EXCSQLSTT with
 * the CALL extras on db2v81, OUT parameters sent as nulls of their registered type). The reply's
 * SQLDTARD gives the OUT values, read here into a one-row Db2ResultSet that the getters
 * delegate to; LOB OUT values come as EXTDTA objects in bindings. Result sets are walked with
 * getResultSet/getMoreResults as for Statement. Parameters have no names on the wire, so the
 * by-name methods are not supported.
 */
public class Db2CallableStatement extends Db2PreparedStatement implements CallableStatement
{
    /**
     * Registered java.sql.Types per parameter; 0 = not an OUT parameter.
     */
    protected int[] outTypes;

    /**
     * The OUT values of the last execute, one row positioned on its only row; null before.
     */
    protected Db2ResultSet outRow = null;

    Db2CallableStatement(Db2Connection paramConnection, String paramString) throws SQLException
    {
        this(paramConnection, paramString, 1003, 1007, paramConnection.holdCursor);
    }

    Db2CallableStatement(Db2Connection paramConnection, String paramString, int paramInt1,
            int paramInt2) throws SQLException
    {
        this(paramConnection, paramString, paramInt1, paramInt2, paramConnection.holdCursor);
    }

    Db2CallableStatement(Db2Connection paramConnection, String paramString, int paramInt1,
            int paramInt2, boolean paramBoolean) throws SQLException
    {
        super(paramConnection, paramString, paramInt1, paramInt2, paramBoolean);
        this.sqlMode = 3;
        this.outTypes = new int[this.parameterCount];
    }

    public void registerOutParameter(int paramInt1, int paramInt2, int paramInt3) throws SQLException
    {
        if ((paramInt1 < 1) || (paramInt1 > this.parameterCount))
        {
            throw new SQLException("Invalid parameter index " + paramInt1, "07009");
        }

        this.outTypes[paramInt1 - 1] = paramInt2 == 0 ? Types.OTHER : paramInt2;
    }

    public void registerOutParameter(int paramInt1, int paramInt2) throws SQLException
    {
        registerOutParameter(paramInt1, paramInt2, 0);
    }

    public void registerOutParameter(int paramInt1, int paramInt2, String paramString) throws SQLException
    {
        registerOutParameter(paramInt1, paramInt2, 0);
    }

    protected void defaultParameter(int paramInt) throws SQLException
    {
        if (this.outTypes[paramInt - 1] == 0)
        {
            super.defaultParameter(paramInt);
        }

        setNull(paramInt, this.outTypes[paramInt - 1]);
    }

    /**
     * Reads the SQLDTARD values (responseReader.paramMetaData over getSpData()) into outRow and
     * attaches the LOB values cached in bindings, in parameter order.
     */
    protected void readOutParameters() throws SQLException, IOException
    {
        this.outRow = null;
        ColumnMetaData localColumnMetaData = this.responseReader.paramMetaData;
        byte[] arrayOfByte = this.responseReader.getSpData();

        if ((localColumnMetaData == null) || (arrayOfByte == null))
        {
            return;
        }

        ConnectionHandle localConnectionHandle = new ConnectionHandle(arrayOfByte);
        Db2ResultSet localDb2ResultSet = new Db2ResultSet(this, localColumnMetaData, 0,
                localConnectionHandle);
        int j = 0;

        for (int i = 0; i < localDb2ResultSet.values.length; i++)
        {
            ColumnDescriptor localColumnDescriptor = localColumnMetaData.getColumn(i + 1);
            ColumnValue localColumnValue = localDb2ResultSet.values[i];
            localColumnValue.readFrom(localConnectionHandle, localColumnDescriptor, false);

            int k = localColumnDescriptor.getSqlType();

            if (((k == Types.BLOB) || (k == Types.CLOB)) && (!localColumnValue.isNull())
                    && (this.bindings != null) && (j < this.bindings.size()))
            {
                localColumnValue.setLobData((byte[]) this.bindings.elementAt(j++));
            }
        }

        localDb2ResultSet.row = 1;
        this.outRow = localDb2ResultSet;
    }

    /**
     * The column of outRow holding OUT parameter paramInt: the same index when the server
     * returned every parameter, else its place among the registered ones.
     */
    protected int out(int paramInt) throws SQLException
    {
        if ((paramInt < 1) || (paramInt > this.parameterCount) || (this.outTypes[paramInt - 1] == 0))
        {
            throw new SQLException("Parameter " + paramInt + " is not an OUT parameter", "07009");
        }

        if (this.outRow == null)
        {
            throw new SQLException("No OUT parameter values: the statement has not been executed", "HY010");
        }

        if (this.outRow.values.length == this.parameterCount)
        {
            return paramInt;
        }

        int j = 1;

        for (int i = 0; i < paramInt - 1; i++)
        {
            if (this.outTypes[i] != 0)
                j++;
        }

        return j;
    }

    public void clearParameters() throws SQLException
    {
        super.clearParameters();
        this.outRow = null;
    }

    public boolean wasNull() throws SQLException
    {
        if (this.outRow == null)
        {
            throw new SQLException("No OUT parameter values: the statement has not been executed", "HY010");
        }

        return this.outRow.wasNull();
    }

    public String getString(int i) throws SQLException
    {
        return this.outRow.getString(out(i));
    }

    public boolean getBoolean(int i) throws SQLException
    {
        return this.outRow.getBoolean(out(i));
    }

    public byte getByte(int i) throws SQLException
    {
        return this.outRow.getByte(out(i));
    }

    public short getShort(int i) throws SQLException
    {
        return this.outRow.getShort(out(i));
    }

    public int getInt(int i) throws SQLException
    {
        return this.outRow.getInt(out(i));
    }

    public long getLong(int i) throws SQLException
    {
        return this.outRow.getLong(out(i));
    }

    public float getFloat(int i) throws SQLException
    {
        return this.outRow.getFloat(out(i));
    }

    public double getDouble(int i) throws SQLException
    {
        return this.outRow.getDouble(out(i));
    }

    public BigDecimal getBigDecimal(int i, int scale) throws SQLException
    {
        return this.outRow.getBigDecimal(out(i), scale);
    }

    public BigDecimal getBigDecimal(int i) throws SQLException
    {
        return this.outRow.getBigDecimal(out(i));
    }

    public byte[] getBytes(int i) throws SQLException
    {
        return this.outRow.getBytes(out(i));
    }

    public Date getDate(int i) throws SQLException
    {
        return this.outRow.getDate(out(i));
    }

    public Time getTime(int i) throws SQLException
    {
        return this.outRow.getTime(out(i));
    }

    public Timestamp getTimestamp(int i) throws SQLException
    {
        return this.outRow.getTimestamp(out(i));
    }

    public Date getDate(int i, Calendar cal) throws SQLException
    {
        return this.outRow.getDate(out(i), cal);
    }

    public Time getTime(int i, Calendar cal) throws SQLException
    {
        return this.outRow.getTime(out(i), cal);
    }

    public Timestamp getTimestamp(int i, Calendar cal) throws SQLException
    {
        return this.outRow.getTimestamp(out(i), cal);
    }

    public Object getObject(int i) throws SQLException
    {
        return this.outRow.getObject(out(i));
    }

    public Object getObject(int i, Map<String, Class<?>> map) throws SQLException
    {
        return this.outRow.getObject(out(i), map);
    }

    public <T> T getObject(int i, Class<T> type) throws SQLException
    {
        return this.outRow.getObject(out(i), type);
    }

    public Blob getBlob(int i) throws SQLException
    {
        return this.outRow.getBlob(out(i));
    }

    public Clob getClob(int i) throws SQLException
    {
        return this.outRow.getClob(out(i));
    }

    public Reader getCharacterStream(int i) throws SQLException
    {
        return this.outRow.getCharacterStream(out(i));
    }

    public Reader getNCharacterStream(int i) throws SQLException
    {
        return this.outRow.getCharacterStream(out(i));
    }

    public String getNString(int i) throws SQLException
    {
        return getString(i);
    }

    public NClob getNClob(int i) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public Ref getRef(int i) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public Array getArray(int i) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public URL getURL(int i) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public RowId getRowId(int i) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public SQLXML getSQLXML(int i) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    // Parameters have no names on the wire (the SQLDTARD names them "1", "2", ...).
    public <T> T getObject(String s, Class<T> x1) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public Array getArray(String s) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public BigDecimal getBigDecimal(String s) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public Blob getBlob(String s) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public Clob getClob(String s) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public Date getDate(String s) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public Date getDate(String s, Calendar x1) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public NClob getNClob(String s) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public Object getObject(String s) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public Object getObject(String s, Map<String, Class<?>> x1) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public Reader getCharacterStream(String s) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public Reader getNCharacterStream(String s) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public Ref getRef(String s) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public RowId getRowId(String s) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public SQLXML getSQLXML(String s) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public String getNString(String s) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public String getString(String s) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public Time getTime(String s) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public Time getTime(String s, Calendar x1) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public Timestamp getTimestamp(String s) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public Timestamp getTimestamp(String s, Calendar x1) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public URL getURL(String s) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public boolean getBoolean(String s) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public byte getByte(String s) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public byte[] getBytes(String s) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public double getDouble(String s) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public float getFloat(String s) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public int getInt(String s) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public long getLong(String s) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public short getShort(String s) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void registerOutParameter(String s, int x1) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void registerOutParameter(String s, int x1, String x2) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void registerOutParameter(String s, int x1, int x2) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setAsciiStream(String s, InputStream x1) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setAsciiStream(String s, InputStream x1, int x2) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setAsciiStream(String s, InputStream x1, long x2) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setBigDecimal(String s, BigDecimal x1) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setBinaryStream(String s, InputStream x1) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setBinaryStream(String s, InputStream x1, int x2) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setBinaryStream(String s, InputStream x1, long x2) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setBlob(String s, Blob x1) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setBlob(String s, InputStream x1) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setBlob(String s, InputStream x1, long x2) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setBoolean(String s, boolean x1) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setByte(String s, byte x1) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setBytes(String s, byte[] x1) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setCharacterStream(String s, Reader x1) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setCharacterStream(String s, Reader x1, int x2) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setCharacterStream(String s, Reader x1, long x2) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setClob(String s, Clob x1) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setClob(String s, Reader x1) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setClob(String s, Reader x1, long x2) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setDate(String s, Date x1) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setDate(String s, Date x1, Calendar x2) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setDouble(String s, double x1) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setFloat(String s, float x1) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setInt(String s, int x1) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setLong(String s, long x1) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setNCharacterStream(String s, Reader x1) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setNCharacterStream(String s, Reader x1, long x2) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setNClob(String s, NClob x1) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setNClob(String s, Reader x1) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setNClob(String s, Reader x1, long x2) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setNString(String s, String x1) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setNull(String s, int x1) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setNull(String s, int x1, String x2) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setObject(String s, Object x1) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setObject(String s, Object x1, int x2) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setObject(String s, Object x1, int x2, int x3) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setRowId(String s, RowId x1) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setSQLXML(String s, SQLXML x1) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setShort(String s, short x1) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setString(String s, String x1) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setTime(String s, Time x1) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setTime(String s, Time x1, Calendar x2) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setTimestamp(String s, Timestamp x1) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setTimestamp(String s, Timestamp x1, Calendar x2) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setURL(String s, URL x1) throws SQLException
    {
        throw new SQLException("Method not supported");
    }
}
