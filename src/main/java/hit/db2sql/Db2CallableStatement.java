/*
 * Keeps the OUT side of a CALL in two pieces of state: outTypes, filled by registerOutParameter
 * before execution, and outRow, built by readOutParameters from the reply and dropped again by
 * clearParameters. Every by-index getter first passes its index through out(). That call rejects
 * parameters that were never registered, rejects calls made before any OUT values exist, and maps
 * the parameter to a column of outRow. So registration has to come before execution and reading
 * after it. Every by-name method, getter, setter and registration alike, throws without touching
 * either field.
 */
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
import java.sql.ResultSet;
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

    /**
     * The shorter constructors fill in forward-only, read-only and the connection's holdCursor
     * setting, then end in the five-argument constructor, so all setup lives there.
     */
    Db2CallableStatement(Db2Connection connection, String sql) throws SQLException
    {
        this(connection, sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, connection.holdCursor);
    }

    /**
     * Only holdability is filled in here; the caller's result set type and concurrency are passed
     * through unchanged.
     */
    Db2CallableStatement(Db2Connection connection, String sql, int resultSetType,
            int resultSetConcurrency) throws SQLException
    {
        this(connection, sql, resultSetType, resultSetConcurrency, connection.holdCursor);
    }

    Db2CallableStatement(Db2Connection connection, String sql, int resultSetType,
            int resultSetConcurrency, boolean holdCursor) throws SQLException
    {
        // parameterCount is set by the time the superclass constructor returns, and the array
        // below is sized from it, so the super call has to stay first.
        super(connection, sql, resultSetType, resultSetConcurrency, holdCursor);
        this.sqlMode = 3;
        // Every entry starts at 0, so no parameter counts as OUT until registerOutParameter marks
        // it.
        this.outTypes = new int[this.parameterCount];
    }

    public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException
    {
        // Indexes are 1-based: with three markers, 0 and 4 both fail with SQLState 07009 before
        // outTypes is touched, which also keeps the array access below in bounds.
        if ((parameterIndex < 1) || (parameterIndex > this.parameterCount))
        {
            throw new SQLException("Invalid parameter index " + parameterIndex, "07009");
        }

        // 0 is the marker for an IN parameter, so a registration with sqlType 0 (Types.NULL) is
        // stored as Types.OTHER (1111) to keep the parameter marked OUT. The scale argument is not
        // kept anywhere.
        this.outTypes[parameterIndex - 1] = sqlType == 0 ? Types.OTHER : sqlType;
    }

    public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException
    {
        // Registers with scale 0, which the three-argument form ignores anyway.
        registerOutParameter(parameterIndex, sqlType, 0);
    }

    public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException
    {
        // The type name is dropped; only the JDBC type is recorded, exactly as in the two-argument
        // form.
        registerOutParameter(parameterIndex, sqlType, 0);
    }

    protected void defaultParameter(int parameterIndex) throws SQLException
    {
        // A parameter never registered as OUT gets the superclass default.
        if (this.outTypes[parameterIndex - 1] == 0)
        {
            super.defaultParameter(parameterIndex);
        }

        setNull(parameterIndex, this.outTypes[parameterIndex - 1]);
    }

    /**
     * Reads the SQLDTARD values (responseReader.paramMetaData over getSpData()) into outRow and
     * attaches the LOB values cached in bindings, in parameter order.
     */
    protected void readOutParameters() throws SQLException, IOException
    {
        // Cleared first, so a reply without OUT data, or a read that throws part way, leaves no
        // values from an earlier execution for the getters; outRow is assigned only after every
        // column has been read.
        this.outRow = null;
        ColumnMetaData metaData = this.responseReader.paramMetaData;
        byte[] data = this.responseReader.getSpData();

        // With no parameter descriptions or no data there is nothing to read; outRow stays null,
        // and any later getter fails in out() with HY010.
        if ((metaData == null) || (data == null))
        {
            return;
        }

        // The same buffer is handed to the result set and to each readFrom call below, so the
        // columns are taken from it one after another in column order.
        ConnectionHandle buffer = new ConnectionHandle(data);
        Db2ResultSet outValues = new Db2ResultSet(this, metaData, 0,
                buffer);
        // Index into bindings of the next cached LOB value; it moves on only when a LOB column
        // takes one.
        int lob = 0;

        for (int i = 0; i < outValues.values.length; i++)
        {
            ColumnDescriptor column = metaData.getColumn(i + 1);
            ColumnValue value = outValues.values[i];
            value.readFrom(buffer, column, false);

            int sqlType = column.getSqlType();

            // Only non-null BLOB and CLOB columns take a cached value, in order. With OUT columns
            // CLOB, INTEGER, null BLOB and BLOB, the first binding goes to column 1 and the second
            // to column 4. The size check leaves a LOB column without cached data once bindings
            // runs out.
            if (((sqlType == Types.BLOB) || (sqlType == Types.CLOB)) && (!value.isNull())
                    && (this.bindings != null) && (lob < this.bindings.size()))
            {
                value.setLobData((byte[]) this.bindings.elementAt(lob++));
            }
        }

        // Puts the result set on its single row so the getters can read it without a call to
        // next().
        outValues.row = 1;
        this.outRow = outValues;
    }

    /**
     * The column of outRow holding OUT parameter parameterIndex: the same index when the server
     * returned every parameter, else its place among the registered ones.
     */
    protected int out(int parameterIndex) throws SQLException
    {
        // The index is checked before outRow, so an IN parameter or an out-of-range index gives
        // 07009 even before execution.
        if ((parameterIndex < 1) || (parameterIndex > this.parameterCount) || (this.outTypes[parameterIndex - 1] == 0))
        {
            throw new SQLException("Parameter " + parameterIndex + " is not an OUT parameter", "07009");
        }

        if (this.outRow == null)
        {
            throw new SQLException("No OUT parameter values: the statement has not been executed", "HY010");
        }

        // When the server sent a column for every marker, columns and parameters line up one to
        // one.
        if (this.outRow.values.length == this.parameterCount)
        {
            return parameterIndex;
        }

        // Otherwise the column is 1 plus the number of OUT parameters before this one. With
        // parameters IN, OUT, OUT and two columns returned, parameter 3 counts one earlier OUT
        // parameter and maps to column 2, and parameter 2 maps to column 1.
        int column = 1;

        for (int i = 0; i < parameterIndex - 1; i++)
        {
            if (this.outTypes[i] != 0)
                column++;
        }

        return column;
    }

    public void clearParameters() throws SQLException
    {
        super.clearParameters();
        // Dropping outRow makes the getters fail with HY010 until the next execution. outTypes is
        // left as it is, so OUT registrations carry over to the next set of values.
        this.outRow = null;
    }

    public boolean wasNull() throws SQLException
    {
        // Checked here because wasNull takes no index and so never passes through out().
        if (this.outRow == null)
        {
            throw new SQLException("No OUT parameter values: the statement has not been executed", "HY010");
        }

        // Answers for the getter last called on outRow, since every by-index getter delegates to
        // it.
        return this.outRow.wasNull();
    }

    public String getString(int parameterIndex) throws SQLException
    {
        // Each by-index getter resolves its column through out() before outRow is used, so a
        // getter called before execution throws HY010 rather than failing on a null outRow.
        return this.outRow.getString(out(parameterIndex));
    }

    public boolean getBoolean(int parameterIndex) throws SQLException
    {
        return this.outRow.getBoolean(out(parameterIndex));
    }

    public byte getByte(int parameterIndex) throws SQLException
    {
        return this.outRow.getByte(out(parameterIndex));
    }

    public short getShort(int parameterIndex) throws SQLException
    {
        return this.outRow.getShort(out(parameterIndex));
    }

    public int getInt(int parameterIndex) throws SQLException
    {
        return this.outRow.getInt(out(parameterIndex));
    }

    public long getLong(int parameterIndex) throws SQLException
    {
        return this.outRow.getLong(out(parameterIndex));
    }

    public float getFloat(int parameterIndex) throws SQLException
    {
        return this.outRow.getFloat(out(parameterIndex));
    }

    public double getDouble(int parameterIndex) throws SQLException
    {
        return this.outRow.getDouble(out(parameterIndex));
    }

    public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException
    {
        // The deprecated scale form passes the caller's scale through to the result set unchanged.
        return this.outRow.getBigDecimal(out(parameterIndex), scale);
    }

    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException
    {
        return this.outRow.getBigDecimal(out(parameterIndex));
    }

    public byte[] getBytes(int parameterIndex) throws SQLException
    {
        return this.outRow.getBytes(out(parameterIndex));
    }

    public Date getDate(int parameterIndex) throws SQLException
    {
        return this.outRow.getDate(out(parameterIndex));
    }

    public Time getTime(int parameterIndex) throws SQLException
    {
        return this.outRow.getTime(out(parameterIndex));
    }

    public Timestamp getTimestamp(int parameterIndex) throws SQLException
    {
        return this.outRow.getTimestamp(out(parameterIndex));
    }

    public Date getDate(int parameterIndex, Calendar cal) throws SQLException
    {
        return this.outRow.getDate(out(parameterIndex), cal);
    }

    public Time getTime(int parameterIndex, Calendar cal) throws SQLException
    {
        return this.outRow.getTime(out(parameterIndex), cal);
    }

    public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException
    {
        return this.outRow.getTimestamp(out(parameterIndex), cal);
    }

    public Object getObject(int parameterIndex) throws SQLException
    {
        return this.outRow.getObject(out(parameterIndex));
    }

    public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException
    {
        return this.outRow.getObject(out(parameterIndex), map);
    }

    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException
    {
        return this.outRow.getObject(out(parameterIndex), type);
    }

    public Blob getBlob(int parameterIndex) throws SQLException
    {
        return this.outRow.getBlob(out(parameterIndex));
    }

    public Clob getClob(int parameterIndex) throws SQLException
    {
        return this.outRow.getClob(out(parameterIndex));
    }

    public Reader getCharacterStream(int parameterIndex) throws SQLException
    {
        return this.outRow.getCharacterStream(out(parameterIndex));
    }

    public Reader getNCharacterStream(int parameterIndex) throws SQLException
    {
        // The national character variants read the same value as the plain ones; nothing here
        // handles national types separately.
        return this.outRow.getCharacterStream(out(parameterIndex));
    }

    public String getNString(int parameterIndex) throws SQLException
    {
        // Goes through getString, so the same index checks and column mapping apply.
        return getString(parameterIndex);
    }

    public NClob getNClob(int parameterIndex) throws SQLException
    {
        // These types have no reader here and throw a plain SQLException with no SQLState.
        throw new SQLException("Method not supported");
    }

    public Ref getRef(int parameterIndex) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public Array getArray(int parameterIndex) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public URL getURL(int parameterIndex) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public RowId getRowId(int parameterIndex) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public SQLXML getSQLXML(int parameterIndex) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    // Parameters have no names on the wire (the SQLDTARD names them "1", "2", ...).
    public <T> T getObject(String parameterName, Class<T> type) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public Array getArray(String parameterName) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public BigDecimal getBigDecimal(String parameterName) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public Blob getBlob(String parameterName) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public Clob getClob(String parameterName) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public Date getDate(String parameterName) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public Date getDate(String parameterName, Calendar cal) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public NClob getNClob(String parameterName) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public Object getObject(String parameterName) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public Reader getCharacterStream(String parameterName) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public Reader getNCharacterStream(String parameterName) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public Ref getRef(String parameterName) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public RowId getRowId(String parameterName) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public SQLXML getSQLXML(String parameterName) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public String getNString(String parameterName) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public String getString(String parameterName) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public Time getTime(String parameterName) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public Time getTime(String parameterName, Calendar cal) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public Timestamp getTimestamp(String parameterName) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public URL getURL(String parameterName) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public boolean getBoolean(String parameterName) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public byte getByte(String parameterName) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public byte[] getBytes(String parameterName) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public double getDouble(String parameterName) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public float getFloat(String parameterName) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public int getInt(String parameterName) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public long getLong(String parameterName) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public short getShort(String parameterName) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void registerOutParameter(String parameterName, int sqlType) throws SQLException
    {
        // OUT registration is index-only, which fits out(), whose mapping works from parameter
        // positions alone.
        throw new SQLException("Method not supported");
    }

    public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setAsciiStream(String parameterName, InputStream x) throws SQLException
    {
        // Every by-name setter throws as well; values are bound with the inherited index-based
        // setters.
        throw new SQLException("Method not supported");
    }

    public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setBinaryStream(String parameterName, InputStream x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setBlob(String parameterName, Blob x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setBlob(String parameterName, InputStream inputStream) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setBoolean(String parameterName, boolean x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setByte(String parameterName, byte x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setBytes(String parameterName, byte[] x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setCharacterStream(String parameterName, Reader reader) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setClob(String parameterName, Clob x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setClob(String parameterName, Reader reader) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setClob(String parameterName, Reader reader, long length) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setDate(String parameterName, Date x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setDate(String parameterName, Date x, Calendar cal) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setDouble(String parameterName, double x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setFloat(String parameterName, float x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setInt(String parameterName, int x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setLong(String parameterName, long x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setNCharacterStream(String parameterName, Reader value) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setNClob(String parameterName, NClob value) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setNClob(String parameterName, Reader reader) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setNClob(String parameterName, Reader reader, long length) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setNString(String parameterName, String value) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setNull(String parameterName, int sqlType) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setObject(String parameterName, Object x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setRowId(String parameterName, RowId x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setShort(String parameterName, short x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setString(String parameterName, String x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setTime(String parameterName, Time x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setTime(String parameterName, Time x, Calendar cal) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setTimestamp(String parameterName, Timestamp x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setURL(String parameterName, URL x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }
}
