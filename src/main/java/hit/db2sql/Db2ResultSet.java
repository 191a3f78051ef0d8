package hit.db2sql;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/**
 * The rows of one query (or stored-procedure result set) of a DB2Statement. Rows are read from
 * rowBuffer, which holds the QRYDTA bytes of one or more query blocks, one ColumnValue per column;
 * when it runs dry the statement's fetchData asks for the next block. Values of forward-only
 * cursors point into the buffer, so they are valid only until next().
 */
public class Db2ResultSet implements ResultSet
{
    protected DB2Statement statement;

    protected ColumnMetaData columns;

    protected int maxRows;

    protected ConnectionHandle rowBuffer;

    protected int resultSetIndex;

    /**
     * Shared by every ColumnValue of this result set, which sets fields on it while parsing dates
     * and times.
     */
    Calendar calendar = Calendar.getInstance();

    protected ColumnValue[] values;

    /**
     * Number of the current row, counted from 1; 0 before the first.
     */
    protected int row = 0;

    protected boolean afterLast = false;

    /**
     * The current row is a hole of a sensitive cursor (SQLCODE +222).
     */
    protected boolean hole = false;

    protected boolean closed = false;

    protected int lastColumn = 0;

    /**
     * Scrollable cursors: row number of the first row in rowBuffer (0 when it must be fetched
     * again) and the number of rows (-1 until known).
     */
    protected int windowStart = 1;

    protected int total = -1;

    /**
     * Row number and rowBuffer offset of the row readRow read last, and the number of the
     * statement's EXTDTA values (bindings) that belong to the rows of the window before it.
     */
    private int readStart = 0;

    private int readOffset = 0;

    protected int readLobs = 0;

    Db2ResultSet(DB2Statement paramDB2Statement, ColumnMetaData paramColumnMetaData,
            int paramInt, ConnectionHandle paramConnectionHandle) throws SQLException
    {
        this(paramDB2Statement, paramColumnMetaData, paramInt, paramConnectionHandle, 0);
    }

    Db2ResultSet(DB2Statement paramDB2Statement, ColumnMetaData paramColumnMetaData,
            int paramInt1, ConnectionHandle paramConnectionHandle, int paramInt2)
            throws SQLException
    {
        this.statement = paramDB2Statement;
        this.columns = paramColumnMetaData;
        this.maxRows = paramInt1;
        this.rowBuffer = paramConnectionHandle;
        this.resultSetIndex = paramInt2;
        this.values = new ColumnValue[paramColumnMetaData.getColumnCount()];

        for (int i = 0; i < this.values.length; i++)
        {
            this.values[i] = new ColumnValue(this);
        }
    }

    private void checkOpen() throws SQLException
    {
        if (this.closed)
        {
            throw new SQLException("Result set is closed", "24000");
        }
    }

    /**
     * No more blocks will come: the statement moved on, the server ended the query, or its cursor
     * (or this stored-procedure result set) is closed.
     */
    private boolean isEnded()
    {
        if ((this.statement.currentResultSet != this) || (this.statement.rowsExhausted))
        {
            return true;
        }

        if (this.statement.resultSetCount > 0)
        {
            return !this.statement.resultSetOpen[this.resultSetIndex];
        }

        return (this.statement.queryEnded) || (!this.statement.sectionOpen);
    }

    /**
     * Reads one row into values. The first column of a row reads the group indicators; an SQLCA
     * there ends the rows ("EOF2", e.g. SQLCODE +100), marks a hole ("SQLCODE222") or throws the
     * error.
     */
    private void readValues() throws SQLException, IOException
    {
        for (int i = 0; i < this.values.length; i++)
        {
            ColumnDescriptor localColumnDescriptor = this.columns.getColumn(i + 1);
            ColumnValue localColumnValue = this.values[i];

            localColumnValue.setLobData(null);
            localColumnValue.lobLocator = null;
            localColumnValue.readFrom(this.rowBuffer, localColumnDescriptor,
                    (i == 0) && (this.columns.sqlCaGrp));

            // Fetched with OUTOVR, a LOB column holds a locator instead of a length.
            if ((this.columns.outputCount > 0) && (localColumnDescriptor.isLob()))
            {
                localColumnValue.lobLocator = new LobLocator(this.statement,
                        localColumnDescriptor, localColumnValue.getStoredInt(),
                        localColumnValue.isNull);
            }
        }
    }

    /**
     * Scrollable cursors move through relative(1); the others read the buffer and ask the
     * statement for the next block when it runs dry.
     */
    public boolean next() throws SQLException
    {
        checkOpen();

        if ((this.afterLast) || ((this.maxRows > 0) && (this.row >= this.maxRows)))
        {
            this.afterLast = true;
            return false;
        }

        if (this.statement.scrollable)
        {
            return relative(1);
        }

        try
        {
            while ((this.rowBuffer == null) || (this.rowBuffer.available() == 0))
            {
                if (isEnded())
                {
                    this.statement.rowsExhausted = true;
                    this.afterLast = true;
                    return false;
                }

                // Each block brings the EXTDTA values of its rows' LOB columns (LazyBlob).
                this.statement.cacheSpDataFlag = true;
                this.statement.bindings = null;
                ConnectionHandle localConnectionHandle = this.statement.fetchData(
                        this.rowBuffer == null ? new ConnectionHandle(1000) : this.rowBuffer,
                        this.resultSetIndex, 0);

                if (localConnectionHandle == null)
                {
                    this.afterLast = true;
                    return false;
                }

                this.rowBuffer = localConnectionHandle;
            }

            this.hole = false;
            readValues();
            this.row++;
            return true;
        }
        catch (IOException localIOException)
        {
            if ("SQLCODE222".equals(localIOException.getMessage()))
            {
                this.hole = true;
                this.row++;
                return true;
            }

            if ("EOF2".equals(localIOException.getMessage()))
            {
                this.statement.rowsExhausted = true;
                this.afterLast = true;
                return false;
            }

            throw new Db2Exception(localIOException);
        }
    }

    private void scrollOnly() throws SQLException
    {
        checkOpen();

        if (!this.statement.scrollable)
        {
            throw new SQLException("Result set is forward only", "24000");
        }
    }

    /**
     * Number of rows, asked of the server once (positionAfterLast), which moves its cursor, so
     * the window is fetched again afterwards. Below db2v81 the rows are read to the end.
     */
    private int total() throws SQLException
    {
        if ((this.total < 0) && (!this.statement.connection.db2v81))
        {
            while ((readRow(Integer.MAX_VALUE) == 0) && (fetchMore()))
            {
            }

            // The values are those of the current row again.
            if ((this.row > 0) && (!this.afterLast))
            {
                readRow(this.row);
            }
        }

        if (this.total < 0)
        {
            this.total = this.statement.positionAfterLast();
            this.windowStart = 0;
        }

        if ((this.maxRows > 0) && (this.total > this.maxRows))
        {
            this.total = this.maxRows;
        }

        return this.total;
    }

    /**
     * Reads row n of a scrollable cursor from the window, the block whose first row is
     * windowStart; values are copied, so the window can be read again from its start. Returns 1
     * when read, 0 when the window does not reach n, -1 when the rows end before n.
     */
    private int readRow(int n) throws SQLException
    {
        if ((this.windowStart < 1) || (n < this.windowStart) || (this.rowBuffer == null))
        {
            return 0;
        }

        int j = this.windowStart;
        int k = 0;
        this.rowBuffer.offset = 0;

        // The row last read starts a later pass without reading the window from its start.
        if ((this.readStart > j) && (this.readStart <= n))
        {
            j = this.readStart;
            k = this.readLobs;
            this.rowBuffer.offset = this.readOffset;
        }

        for (int i = j; i <= n; i++)
        {
            if (this.rowBuffer.available() == 0)
            {
                return 0;
            }

            if (i == n)
            {
                this.readStart = n;
                this.readOffset = this.rowBuffer.offset;
                this.readLobs = k;
            }

            try
            {
                this.hole = false;
                readValues();
                k += LazyBlob.count(this, this.values.length);
            }
            catch (IOException localIOException)
            {
                if ("EOF2".equals(localIOException.getMessage()))
                {
                    if (this.total < 0)
                    {
                        this.total = i - 1;
                    }

                    return -1;
                }

                if (!"SQLCODE222".equals(localIOException.getMessage()))
                {
                    throw new Db2Exception(localIOException);
                }

                // A hole: the SQLCA is followed by a null data group.
                try
                {
                    this.rowBuffer.skip(1);
                }
                catch (IOException localIOException2)
                {
                    throw new Db2Exception(localIOException2);
                }

                this.hole = true;
            }
        }

        return 1;
    }

    /**
     * Below db2v81 the server's cursor reads forward only (no SQLATTR declared it scrollable): its
     * next block is appended to the window, which so keeps every row from the first. False when
     * no block comes.
     */
    private boolean fetchMore() throws SQLException
    {
        if ((this.rowBuffer == null) || (isEnded()))
        {
            return false;
        }

        // The block's EXTDTA values are appended to the bindings, which so keep those of every
        // row of the window (LazyBlob).
        this.statement.cacheSpDataFlag = true;
        ConnectionHandle localConnectionHandle = this.statement.fetchData(
                new ConnectionHandle(1000), this.resultSetIndex, 0);

        if (localConnectionHandle == null)
        {
            return false;
        }

        this.rowBuffer.ensureCapacity(localConnectionHandle.length);
        System.arraycopy(localConnectionHandle.buffer, 0, this.rowBuffer.buffer,
                this.rowBuffer.length, localConnectionHandle.length);
        this.rowBuffer.length += localConnectionHandle.length;
        return true;
    }

    /**
     * A row outside the window is fetched with scrollFetch: forward, the block starts at it;
     * backward, the block ends on it.
     */
    public boolean absolute(int n) throws SQLException
    {
        scrollOnly();

        if (n < 0)
        {
            n = total() + n + 1;
        }

        if (n <= 0)
        {
            beforeFirst();
            return false;
        }

        if (((this.maxRows > 0) && (n > this.maxRows)) || ((this.total >= 0) && (n > this.total)))
        {
            this.afterLast = true;
            return false;
        }

        int i = readRow(n);

        while ((i == 0) && (!this.statement.connection.db2v81) && (fetchMore()))
        {
            i = readRow(n);
        }

        if ((i == 0) && (this.statement.connection.db2v81))
        {
            boolean bool = n >= this.row;

            this.rowBuffer = this.statement.scrollFetch(n, bool);
            this.windowStart = bool ? n : Math.max(1, n - this.statement.scrollFetchCount + 1);
            this.readStart = 0;
            i = readRow(n);
        }

        if (i <= 0)
        {
            this.afterLast = true;
            return false;
        }

        this.row = n;
        this.afterLast = false;
        return true;
    }

    public boolean relative(int rows) throws SQLException
    {
        scrollOnly();

        int n = (this.afterLast ? total() + 1 : this.row) + rows;

        if (n <= 0)
        {
            beforeFirst();
            return false;
        }

        return absolute(n);
    }

    public boolean previous() throws SQLException
    {
        scrollOnly();
        return relative(-1);
    }

    public boolean first() throws SQLException
    {
        return absolute(1);
    }

    public boolean last() throws SQLException
    {
        return absolute(-1);
    }

    public void beforeFirst() throws SQLException
    {
        scrollOnly();
        this.row = 0;
        this.afterLast = false;
    }

    public void afterLast() throws SQLException
    {
        scrollOnly();
        total();
        this.afterLast = true;
    }

    public boolean isLast() throws SQLException
    {
        scrollOnly();
        return (!this.afterLast) && (this.row > 0) && (this.row == total());
    }

    /**
     * Closing spares the statement: a plain cursor is closed and its section released through
     * closeStatement.
     */
    public void close() throws SQLException
    {
        if (this.closed)
        {
            return;
        }

        this.closed = true;

        if (this.statement.currentResultSet == this)
        {
            this.statement.closeStatement();

            if (this.statement.closeOnCompletion)
            {
                this.statement.close();
            }
        }
    }

    public boolean isClosed() throws SQLException
    {
        return this.closed;
    }

    private ColumnValue value(int paramInt) throws SQLException
    {
        checkOpen();
        this.columns.column(paramInt);

        if ((this.row == 0) || (this.afterLast))
        {
            throw new SQLException("No current row", "24000");
        }

        this.lastColumn = paramInt;
        return this.values[paramInt - 1];
    }

    private ColumnDescriptor cd(int paramInt)
    {
        return this.columns.getColumn(paramInt);
    }

    /**
     * With remove_trailing_blanks the blanks that pad a value are dropped.
     */
    private String trim(String paramString)
    {
        if ((paramString == null) || (!this.statement.connection.isRemoveTrailingBlanks()))
        {
            return paramString;
        }

        int i = paramString.length();

        while ((i > 0) && (paramString.charAt(i - 1) == ' '))
        {
            i--;
        }

        return paramString.substring(0, i);
    }

    public boolean wasNull() throws SQLException
    {
        checkOpen();
        return (this.lastColumn > 0) && (this.values[this.lastColumn - 1].isNull());
    }

    public int findColumn(String paramString) throws SQLException
    {
        checkOpen();

        for (int i = 1; i <= this.columns.getColumnCount(); i++)
        {
            if (paramString.equalsIgnoreCase(this.columns.getColumnLabel(i)))
            {
                return i;
            }
        }

        for (int i = 1; i <= this.columns.getColumnCount(); i++)
        {
            if (paramString.equalsIgnoreCase(this.columns.getColumnName(i)))
            {
                return i;
            }
        }

        throw new SQLException("Column not found: " + paramString, "S0022");
    }

    public String getString(int i) throws SQLException
    {
        return trim(value(i).getString(cd(i)));
    }

    public boolean getBoolean(int i) throws SQLException
    {
        return value(i).getInt(cd(i)) != 0;
    }

    public byte getByte(int i) throws SQLException
    {
        return (byte) value(i).getInt(cd(i));
    }

    public short getShort(int i) throws SQLException
    {
        return (short) value(i).getInt(cd(i));
    }

    public int getInt(int i) throws SQLException
    {
        return value(i).getInt(cd(i));
    }

    public long getLong(int i) throws SQLException
    {
        return value(i).getLong(cd(i));
    }

    public float getFloat(int i) throws SQLException
    {
        return (float) value(i).getDouble(cd(i));
    }

    public double getDouble(int i) throws SQLException
    {
        return value(i).getDouble(cd(i));
    }

    public BigDecimal getBigDecimal(int i) throws SQLException
    {
        return value(i).getBigDecimal(0, cd(i));
    }

    public BigDecimal getBigDecimal(int i, int scale) throws SQLException
    {
        return value(i).getBigDecimal(scale, cd(i));
    }

    public byte[] getBytes(int i) throws SQLException
    {
        return value(i).getBytes(cd(i));
    }

    public Date getDate(int i) throws SQLException
    {
        return value(i).getDate(cd(i));
    }

    public Time getTime(int i) throws SQLException
    {
        return value(i).getTime2(cd(i));
    }

    public Timestamp getTimestamp(int i) throws SQLException
    {
        return value(i).getTimestamp(cd(i));
    }

    /**
     * A CLOB is read through its Clob, whether a locator or an EXTDTA brought the value.
     */
    public InputStream getAsciiStream(int i) throws SQLException
    {
        Clob localClob = cd(i).getSqlType() == Types.CLOB ? getClob(i) : null;
        return localClob != null ? localClob.getAsciiStream() : value(i).getAsciiStream(cd(i));
    }

    public InputStream getUnicodeStream(int i) throws SQLException
    {
        return value(i).getUnicodeStream(cd(i));
    }

    public InputStream getBinaryStream(int i) throws SQLException
    {
        return value(i).getBinaryStream(cd(i));
    }

    public Reader getCharacterStream(int i) throws SQLException
    {
        Clob localClob = cd(i).getSqlType() == Types.CLOB ? getClob(i) : null;
        return localClob != null ? localClob.getCharacterStream() : value(i).getCharacterStream(cd(i));
    }

    public Blob getBlob(int i) throws SQLException
    {
        return value(i).getBlob(cd(i));
    }

    public Clob getClob(int i) throws SQLException
    {
        return value(i).getClob(cd(i));
    }

    public String getNString(int i) throws SQLException
    {
        return getString(i);
    }

    public Reader getNCharacterStream(int i) throws SQLException
    {
        return getCharacterStream(i);
    }

    public Object getObject(int i) throws SQLException
    {
        Object localObject = value(i).getObject(cd(i));
        return localObject instanceof String ? trim((String) localObject) : localObject;
    }

    /**
     * The Calendar getters parse with the caller's calendar in place of the shared one.
     */
    public Date getDate(int i, Calendar cal) throws SQLException
    {
        Timestamp localTimestamp = getTimestamp(i, cal);
        return localTimestamp == null ? null : new Date(localTimestamp.getTime());
    }

    public Time getTime(int i, Calendar cal) throws SQLException
    {
        ColumnValue localColumnValue = value(i);
        localColumnValue.calendar = cal;

        try
        {
            return localColumnValue.getTime2(cd(i));
        }
        finally
        {
            localColumnValue.calendar = this.calendar;
        }
    }

    public Timestamp getTimestamp(int i, Calendar cal) throws SQLException
    {
        ColumnValue localColumnValue = value(i);
        localColumnValue.calendar = cal;

        try
        {
            return localColumnValue.getTimestamp(cd(i));
        }
        finally
        {
            localColumnValue.calendar = this.calendar;
        }
    }

    public Object getObject(int i, Map<String, Class<?>> map) throws SQLException
    {
        return getObject(i);
    }

    public <T> T getObject(int i, Class<T> type) throws SQLException
    {
        Object localObject;

        if (type == String.class) localObject = getString(i);
        else if (type == Integer.class) localObject = Integer.valueOf(getInt(i));
        else if (type == Long.class) localObject = Long.valueOf(getLong(i));
        else if (type == Short.class) localObject = Short.valueOf(getShort(i));
        else if (type == Byte.class) localObject = Byte.valueOf(getByte(i));
        else if (type == Double.class) localObject = Double.valueOf(getDouble(i));
        else if (type == Float.class) localObject = Float.valueOf(getFloat(i));
        else if (type == Boolean.class) localObject = Boolean.valueOf(getBoolean(i));
        else if (type == BigDecimal.class) localObject = getBigDecimal(i);
        else if (type == byte[].class) localObject = getBytes(i);
        else if (type == Date.class) localObject = getDate(i);
        else if (type == Time.class) localObject = getTime(i);
        else if (type == Timestamp.class) localObject = getTimestamp(i);
        else if (type == Blob.class) localObject = getBlob(i);
        else if (type == Clob.class) localObject = getClob(i);
        else
        {
            localObject = getObject(i);

            if ((localObject != null) && (!type.isInstance(localObject)))
            {
                throw new SQLException("Cannot convert column " + i + " to " + type.getName());
            }
        }

        return wasNull() ? null : type.cast(localObject);
    }

    public String getString(String s) throws SQLException
    {
        return getString(findColumn(s));
    }

    public boolean getBoolean(String s) throws SQLException
    {
        return getBoolean(findColumn(s));
    }

    public byte getByte(String s) throws SQLException
    {
        return getByte(findColumn(s));
    }

    public short getShort(String s) throws SQLException
    {
        return getShort(findColumn(s));
    }

    public int getInt(String s) throws SQLException
    {
        return getInt(findColumn(s));
    }

    public long getLong(String s) throws SQLException
    {
        return getLong(findColumn(s));
    }

    public float getFloat(String s) throws SQLException
    {
        return getFloat(findColumn(s));
    }

    public double getDouble(String s) throws SQLException
    {
        return getDouble(findColumn(s));
    }

    public BigDecimal getBigDecimal(String s) throws SQLException
    {
        return getBigDecimal(findColumn(s));
    }

    public BigDecimal getBigDecimal(String s, int scale) throws SQLException
    {
        return getBigDecimal(findColumn(s), scale);
    }

    public byte[] getBytes(String s) throws SQLException
    {
        return getBytes(findColumn(s));
    }

    public Date getDate(String s) throws SQLException
    {
        return getDate(findColumn(s));
    }

    public Date getDate(String s, Calendar cal) throws SQLException
    {
        return getDate(findColumn(s), cal);
    }

    public Time getTime(String s) throws SQLException
    {
        return getTime(findColumn(s));
    }

    public Time getTime(String s, Calendar cal) throws SQLException
    {
        return getTime(findColumn(s), cal);
    }

    public Timestamp getTimestamp(String s) throws SQLException
    {
        return getTimestamp(findColumn(s));
    }

    public Timestamp getTimestamp(String s, Calendar cal) throws SQLException
    {
        return getTimestamp(findColumn(s), cal);
    }

    public InputStream getAsciiStream(String s) throws SQLException
    {
        return getAsciiStream(findColumn(s));
    }

    public InputStream getUnicodeStream(String s) throws SQLException
    {
        return getUnicodeStream(findColumn(s));
    }

    public InputStream getBinaryStream(String s) throws SQLException
    {
        return getBinaryStream(findColumn(s));
    }

    public Reader getCharacterStream(String s) throws SQLException
    {
        return getCharacterStream(findColumn(s));
    }

    public Blob getBlob(String s) throws SQLException
    {
        return getBlob(findColumn(s));
    }

    public Clob getClob(String s) throws SQLException
    {
        return getClob(findColumn(s));
    }

    public String getNString(String s) throws SQLException
    {
        return getNString(findColumn(s));
    }

    public Reader getNCharacterStream(String s) throws SQLException
    {
        return getNCharacterStream(findColumn(s));
    }

    public Object getObject(String s) throws SQLException
    {
        return getObject(findColumn(s));
    }

    public Object getObject(String s, Map<String, Class<?>> map) throws SQLException
    {
        return getObject(findColumn(s), map);
    }

    public <T> T getObject(String s, Class<T> type) throws SQLException
    {
        return getObject(findColumn(s), type);
    }

    public Ref getRef(int i) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public Ref getRef(String s) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public Array getArray(int i) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public Array getArray(String s) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public URL getURL(int i) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public URL getURL(String s) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public RowId getRowId(int i) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public RowId getRowId(String s) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public NClob getNClob(int i) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public NClob getNClob(String s) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public SQLXML getSQLXML(int i) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public SQLXML getSQLXML(String s) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public ResultSetMetaData getMetaData() throws SQLException
    {
        checkOpen();
        return this.columns;
    }

    public Statement getStatement() throws SQLException
    {
        return this.statement;
    }

    public SQLWarning getWarnings() throws SQLException
    {
        checkOpen();
        return null;
    }

    public void clearWarnings() throws SQLException
    {
        checkOpen();
    }

    /**
     * Stored-procedure result sets are named by the server; others by the package's cursor of
     * the statement's section.
     */
    public String getCursorName() throws SQLException
    {
        return this.columns.cursorName != null ? this.columns.cursorName
                : "CUR" + this.statement.section;
    }

    public int getType() throws SQLException
    {
        return this.statement.resultSetType;
    }

    public int getConcurrency() throws SQLException
    {
        return this.statement.resultSetConcurrency;
    }

    public int getHoldability() throws SQLException
    {
        return this.statement.getResultSetHoldability();
    }

    public int getFetchDirection() throws SQLException
    {
        return FETCH_FORWARD;
    }

    public void setFetchDirection(int direction) throws SQLException
    {
    }

    public int getFetchSize() throws SQLException
    {
        return this.statement.getFetchSize();
    }

    public void setFetchSize(int rows) throws SQLException
    {
        this.statement.setFetchSize(rows);
    }

    public int getRow() throws SQLException
    {
        checkOpen();
        return this.afterLast ? 0 : this.row;
    }

    public boolean isBeforeFirst() throws SQLException
    {
        checkOpen();
        return (this.row == 0) && (!this.afterLast);
    }

    public boolean isAfterLast() throws SQLException
    {
        checkOpen();
        return (this.afterLast) && ((this.row > 0) || (this.total > 0));
    }

    public boolean isFirst() throws SQLException
    {
        checkOpen();
        return (this.row == 1) && (!this.afterLast);
    }


    public boolean rowUpdated() throws SQLException
    {
        checkOpen();
        return false;
    }

    public boolean rowInserted() throws SQLException
    {
        checkOpen();
        return false;
    }

    public boolean rowDeleted() throws SQLException
    {
        checkOpen();
        return this.hole;
    }

    public void insertRow() throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateRow() throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void deleteRow() throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void refreshRow() throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void cancelRowUpdates() throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void moveToInsertRow() throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void moveToCurrentRow() throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateNull(int i) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateBoolean(int i, boolean x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateByte(int i, byte x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateShort(int i, short x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateInt(int i, int x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateLong(int i, long x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateFloat(int i, float x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateDouble(int i, double x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateBigDecimal(int i, BigDecimal x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateString(int i, String x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateBytes(int i, byte[] x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateDate(int i, Date x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateTime(int i, Time x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateTimestamp(int i, Timestamp x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateAsciiStream(int i, InputStream x, int length) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateBinaryStream(int i, InputStream x, int length) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateCharacterStream(int i, Reader x, int length) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateAsciiStream(int i, InputStream x, long length) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateBinaryStream(int i, InputStream x, long length) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateCharacterStream(int i, Reader x, long length) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateAsciiStream(int i, InputStream x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateBinaryStream(int i, InputStream x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateCharacterStream(int i, Reader x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateNCharacterStream(int i, Reader x, long length) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateNCharacterStream(int i, Reader x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateObject(int i, Object x, int scaleOrLength) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateObject(int i, Object x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateRef(int i, Ref x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateBlob(int i, Blob x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateBlob(int i, InputStream x, long length) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateBlob(int i, InputStream x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateClob(int i, Clob x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateClob(int i, Reader x, long length) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateClob(int i, Reader x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateArray(int i, Array x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateRowId(int i, RowId x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateNString(int i, String x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateNClob(int i, NClob x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateNClob(int i, Reader x, long length) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateNClob(int i, Reader x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateSQLXML(int i, SQLXML x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateNull(String s) throws SQLException
    {
        updateNull(findColumn(s));
    }

    public void updateBoolean(String s, boolean x) throws SQLException
    {
        updateBoolean(findColumn(s), x);
    }

    public void updateByte(String s, byte x) throws SQLException
    {
        updateByte(findColumn(s), x);
    }

    public void updateShort(String s, short x) throws SQLException
    {
        updateShort(findColumn(s), x);
    }

    public void updateInt(String s, int x) throws SQLException
    {
        updateInt(findColumn(s), x);
    }

    public void updateLong(String s, long x) throws SQLException
    {
        updateLong(findColumn(s), x);
    }

    public void updateFloat(String s, float x) throws SQLException
    {
        updateFloat(findColumn(s), x);
    }

    public void updateDouble(String s, double x) throws SQLException
    {
        updateDouble(findColumn(s), x);
    }

    public void updateBigDecimal(String s, BigDecimal x) throws SQLException
    {
        updateBigDecimal(findColumn(s), x);
    }

    public void updateString(String s, String x) throws SQLException
    {
        updateString(findColumn(s), x);
    }

    public void updateBytes(String s, byte[] x) throws SQLException
    {
        updateBytes(findColumn(s), x);
    }

    public void updateDate(String s, Date x) throws SQLException
    {
        updateDate(findColumn(s), x);
    }

    public void updateTime(String s, Time x) throws SQLException
    {
        updateTime(findColumn(s), x);
    }

    public void updateTimestamp(String s, Timestamp x) throws SQLException
    {
        updateTimestamp(findColumn(s), x);
    }

    public void updateAsciiStream(String s, InputStream x, int length) throws SQLException
    {
        updateAsciiStream(findColumn(s), x, length);
    }

    public void updateBinaryStream(String s, InputStream x, int length) throws SQLException
    {
        updateBinaryStream(findColumn(s), x, length);
    }

    public void updateCharacterStream(String s, Reader x, int length) throws SQLException
    {
        updateCharacterStream(findColumn(s), x, length);
    }

    public void updateAsciiStream(String s, InputStream x, long length) throws SQLException
    {
        updateAsciiStream(findColumn(s), x, length);
    }

    public void updateBinaryStream(String s, InputStream x, long length) throws SQLException
    {
        updateBinaryStream(findColumn(s), x, length);
    }

    public void updateCharacterStream(String s, Reader x, long length) throws SQLException
    {
        updateCharacterStream(findColumn(s), x, length);
    }

    public void updateAsciiStream(String s, InputStream x) throws SQLException
    {
        updateAsciiStream(findColumn(s), x);
    }

    public void updateBinaryStream(String s, InputStream x) throws SQLException
    {
        updateBinaryStream(findColumn(s), x);
    }

    public void updateCharacterStream(String s, Reader x) throws SQLException
    {
        updateCharacterStream(findColumn(s), x);
    }

    public void updateNCharacterStream(String s, Reader x, long length) throws SQLException
    {
        updateNCharacterStream(findColumn(s), x, length);
    }

    public void updateNCharacterStream(String s, Reader x) throws SQLException
    {
        updateNCharacterStream(findColumn(s), x);
    }

    public void updateObject(String s, Object x, int scaleOrLength) throws SQLException
    {
        updateObject(findColumn(s), x, scaleOrLength);
    }

    public void updateObject(String s, Object x) throws SQLException
    {
        updateObject(findColumn(s), x);
    }

    public void updateRef(String s, Ref x) throws SQLException
    {
        updateRef(findColumn(s), x);
    }

    public void updateBlob(String s, Blob x) throws SQLException
    {
        updateBlob(findColumn(s), x);
    }

    public void updateBlob(String s, InputStream x, long length) throws SQLException
    {
        updateBlob(findColumn(s), x, length);
    }

    public void updateBlob(String s, InputStream x) throws SQLException
    {
        updateBlob(findColumn(s), x);
    }

    public void updateClob(String s, Clob x) throws SQLException
    {
        updateClob(findColumn(s), x);
    }

    public void updateClob(String s, Reader x, long length) throws SQLException
    {
        updateClob(findColumn(s), x, length);
    }

    public void updateClob(String s, Reader x) throws SQLException
    {
        updateClob(findColumn(s), x);
    }

    public void updateArray(String s, Array x) throws SQLException
    {
        updateArray(findColumn(s), x);
    }

    public void updateRowId(String s, RowId x) throws SQLException
    {
        updateRowId(findColumn(s), x);
    }

    public void updateNString(String s, String x) throws SQLException
    {
        updateNString(findColumn(s), x);
    }

    public void updateNClob(String s, NClob x) throws SQLException
    {
        updateNClob(findColumn(s), x);
    }

    public void updateNClob(String s, Reader x, long length) throws SQLException
    {
        updateNClob(findColumn(s), x, length);
    }

    public void updateNClob(String s, Reader x) throws SQLException
    {
        updateNClob(findColumn(s), x);
    }

    public void updateSQLXML(String s, SQLXML x) throws SQLException
    {
        updateSQLXML(findColumn(s), x);
    }

    public <T> T unwrap(Class<T> paramClass) throws SQLException
    {
        return Db2SqlUtil.unwrap(this, paramClass);
    }

    public boolean isWrapperFor(Class<?> paramClass) throws SQLException
    {
        return paramClass.isInstance(this);
    }
}
