/*
 * Presents the rows of one DB2 query or stored-procedure result as a JDBC ResultSet. Each row is
 * parsed by readValues into a fixed array of reusable ColumnValue holders, one per column, and the
 * typed getters convert from those holders. Forward-only cursors consume rowBuffer and call the
 * statement's fetchData whenever it empties. Scrollable cursors send every move through absolute:
 * readRow re-parses rows from a buffered window, which is either grown by appending blocks
 * (fetchMore) or replaced by the statement's scrollFetch. Cursor state is shared with the owning
 * DB2Statement (currentResultSet, rowsExhausted, bindings, the open flags), and a getter works
 * only after a move has landed on a row.
 */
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
    /**
     * Owner of the cursor. This class reads its end-of-data flags, sets rowsExhausted, bindings
     * and cacheSpDataFlag, and calls it for each new block or scroll window.
     */
    protected DB2Statement statement;

    /**
     * Column descriptions; its column count fixes the size of values, and getMetaData hands it out
     * as it is.
     */
    protected ColumnMetaData columns;

    /**
     * Row cap. When above 0, next stops once row reaches it, and absolute and total clip to it; 0
     * means no cap.
     */
    protected int maxRows;

    /**
     * Bytes of the current block or scroll window, read from its offset. It may be null until the
     * first fetch; readRow then returns 0, and next passes a fresh handle to fetchData.
     */
    protected ConnectionHandle rowBuffer;

    /**
     * Position of this result among the statement's stored-procedure results; it is passed to
     * fetchData, and isEnded uses it to index resultSetOpen. The four-argument constructor sets it
     * to 0.
     */
    protected int resultSetIndex;

    /**
     * Shared by every ColumnValue of this result set, which sets fields on it while parsing dates
     * and times.
     */
    Calendar calendar = Calendar.getInstance();

    /**
     * One holder per column, overwritten in place by every readValues, so a value read from it
     * describes only the row parsed last.
     */
    protected ColumnValue[] values;

    /**
     * Number of the current row, counted from 1; 0 before the first.
     */
    protected int row = 0;

    /**
     * Set once a move runs past the rows or is refused. next then returns false without reading,
     * getRow reports 0 and value throws.
     */
    protected boolean afterLast = false;

    /**
     * The current row is a hole of a sensitive cursor (SQLCODE +222).
     */
    protected boolean hole = false;

    /**
     * Set by close; from then on checkOpen makes most calls throw SQLState 24000, and close itself
     * returns early.
     */
    protected boolean closed = false;

    /**
     * 1-based index of the column last fetched through value, which wasNull consults; 0 until a
     * getter has succeeded.
     */
    protected int lastColumn = 0;

    /**
     * Scrollable cursors: row number of the first row in rowBuffer (0 when it must be fetched
     * again) and the number of rows (-1 until known).
     */
    protected int windowStart = 1;

    /**
     * Row count: -1 until known. It is set by total() or by readRow when it meets the end of the
     * rows, and clipped to maxRows in total().
     */
    protected int total = -1;

    /**
     * Row number and rowBuffer offset of the row readRow read last, and the number of the
     * statement's EXTDTA values (bindings) that belong to the rows of the window before it.
     */
    private int readStart = 0;

    /**
     * Because offsets belong to one buffer, readStart is cleared to 0 whenever rowBuffer is
     * replaced by a scroll fetch, which disables the resume shortcut in readRow.
     */
    private int readOffset = 0;

    protected int readLobs = 0;

    /**
     * Creates the result of a single query, using result index 0.
     */
    Db2ResultSet(DB2Statement statement, ColumnMetaData columns,
            int maxRows, ConnectionHandle rowBuffer) throws SQLException
    {
        this(statement, columns, maxRows, rowBuffer, 0);
    }

    Db2ResultSet(DB2Statement statement, ColumnMetaData columns,
            int maxRows, ConnectionHandle rowBuffer, int resultSetIndex)
            throws SQLException
    {
        this.statement = statement;
        this.columns = columns;
        this.maxRows = maxRows;
        this.rowBuffer = rowBuffer;
        this.resultSetIndex = resultSetIndex;
        // The array is sized once from the column count and reused for every row; a
        // ResultSetMetaData with zero columns gives an empty array and a readValues that reads
        // nothing.
        this.values = new ColumnValue[columns.getColumnCount()];

        for (int i = 0; i < this.values.length; i++)
        {
            // Each holder gets this result set, which is how they reach the shared calendar.
            this.values[i] = new ColumnValue(this);
        }
    }

    private void checkOpen() throws SQLException
    {
        // Guards nearly every public method; close sets the flag and nothing clears it.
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
        // Once another result set has become current, or the rows were already used up, no further
        // block belongs to this one, whatever the cursor flags say.
        if ((this.statement.currentResultSet != this) || (this.statement.rowsExhausted))
        {
            return true;
        }

        // With stored-procedure results, this result's own open flag decides; the query-level
        // flags below apply only when the count is 0.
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
        // Columns are parsed in order from the buffer's current offset, so one call consumes
        // exactly one row's bytes and leaves the offset at the next row.
        for (int i = 0; i < this.values.length; i++)
        {
            ColumnDescriptor column = this.columns.getColumn(i + 1);
            ColumnValue value = this.values[i];

            // Clearing the LOB data and locator first keeps the previous row's LOB from staying on
            // this holder.
            value.setLobData(null);
            value.lobLocator = null;
            // Only the first column, and only when the metadata says rows carry an SQLCA group,
            // reads the group indicators, so they are read once per row; an SQLCA raises the
            // IOException that the callers translate.
            value.readFrom(this.rowBuffer, column,
                    (i == 0) && (this.columns.sqlCaGrp));

            // Fetched with OUTOVR, a LOB column holds a locator instead of a length.
            if ((this.columns.outputCount > 0) && (column.isLob()))
            {
                // The stored int of the column becomes the locator, together with the null flag,
                // so a null LOB still gets a locator object that knows it is null.
                value.lobLocator = new LobLocator(this.statement,
                        column, value.getStoredInt(),
                        value.isNull);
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

        // The cap is checked before any fetch: with maxRows 10 and row 10, the call sets afterLast
        // and returns false without asking the server.
        if ((this.afterLast) || ((this.maxRows > 0) && (this.row >= this.maxRows)))
        {
            this.afterLast = true;
            return false;
        }

        if (this.statement.scrollable)
        {
            // Scrollable cursors never consume the buffer here; relative turns the call into
            // absolute(row + 1).
            return relative(1);
        }

        try
        {
            // A loop rather than a single fetch, because a block may bring no row bytes; fetching
            // repeats until bytes arrive, the cursor has ended or no block comes.
            while ((this.rowBuffer == null) || (this.rowBuffer.available() == 0))
            {
                if (isEnded())
                {
                    // Setting rowsExhausted makes isEnded true from now on, so a later next fails
                    // at once instead of fetching.
                    this.statement.rowsExhausted = true;
                    this.afterLast = true;
                    return false;
                }

                // Each block brings the EXTDTA values of its rows' LOB columns (LazyBlob).
                this.statement.cacheSpDataFlag = true;
                // Dropping the bindings discards the previous block's EXTDTA values; fetchMore
                // keeps them instead, because a scroll window needs every row's LOBs.
                this.statement.bindings = null;
                // The existing handle is passed for reuse; only the first fetch builds a new one
                // with 1000.
                ConnectionHandle block = this.statement.fetchData(
                        this.rowBuffer == null ? new ConnectionHandle(1000) : this.rowBuffer,
                        this.resultSetIndex, 0);

                // A null block is treated like the end of the rows, but without marking
                // rowsExhausted.
                if (block == null)
                {
                    this.afterLast = true;
                    return false;
                }

                this.rowBuffer = block;
            }

            // The hole flag is reset before each read so rowDeleted describes only the row just
            // reached.
            this.hole = false;
            readValues();
            // The row number advances only after the whole row was parsed, so a thrown error
            // leaves the position unchanged.
            this.row++;
            return true;
        }
        catch (IOException e)
        {
            // A hole still counts as a row: row advances and true is returned, while hole makes
            // rowDeleted answer true.
            if ("SQLCODE222".equals(e.getMessage()))
            {
                this.hole = true;
                this.row++;
                return true;
            }

            // EOF2 is the server's end-of-rows SQLCA, such as SQLCODE +100; it marks the statement
            // exhausted just as an ended cursor does.
            if ("EOF2".equals(e.getMessage()))
            {
                this.statement.rowsExhausted = true;
                this.afterLast = true;
                return false;
            }

            // Any other read failure, including a server error reported in the SQLCA, surfaces as
            // a Db2Exception.
            throw new Db2Exception(e);
        }
    }

    private void scrollOnly() throws SQLException
    {
        checkOpen();

        // Every positioning method except next calls this first, so those moves throw on a
        // forward-only cursor.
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
        // Below db2v81, readRow(Integer.MAX_VALUE) can only return 0 or -1. The loop appends
        // blocks until readRow sees EOF2, returning -1 and setting total, or fetchMore gets
        // nothing. For example, a window of 25 rows followed by EOF2 sets total to 25.
        if ((this.total < 0) && (!this.statement.connection.db2v81))
        {
            while ((readRow(Integer.MAX_VALUE) == 0) && (fetchMore()))
            {
            }

            // The values are those of the current row again.
            if ((this.row > 0) && (!this.afterLast))
            {
                // Reading to the end overwrote values and readStart, so the current row is parsed
                // again to keep the getters consistent.
                readRow(this.row);
            }
        }

        if (this.total < 0)
        {
            // Still unknown (always at db2v81, or when blocks ran out without EOF2): the server is
            // asked. Setting windowStart to 0 makes readRow return 0, so the next absolute fetches
            // a fresh window.
            this.total = this.statement.positionAfterLast();
            this.windowStart = 0;
        }

        if ((this.maxRows > 0) && (this.total > this.maxRows))
        {
            // The cap hides extra rows: a server count of 500 with maxRows 100 gives 100, so
            // last() lands on row 100.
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
        // windowStart 0 marks the window as invalid, and rows before its start are not in the
        // buffer; either way the caller has to fetch.
        if ((this.windowStart < 1) || (n < this.windowStart) || (this.rowBuffer == null))
        {
            return 0;
        }

        int start = this.windowStart;
        int lobs = 0;
        // Every call parses from the window's first byte unless the resume shortcut below applies,
        // since each row's length is known only by parsing it.
        this.rowBuffer.offset = 0;

        // The row last read starts a later pass without reading the window from its start.
        if ((this.readStart > start) && (this.readStart <= n))
        {
            start = this.readStart;
            lobs = this.readLobs;
            this.rowBuffer.offset = this.readOffset;
        }

        // Only the last row parsed stays in values; the earlier ones are read just to reach n's
        // offset and to count their EXTDTA values.
        for (int i = start; i <= n; i++)
        {
            // The window ends before row n without an end-of-rows marker, so 0 tells the caller to
            // append or fetch.
            if (this.rowBuffer.available() == 0)
            {
                return 0;
            }

            // Recorded before row n is parsed, so a later call re-parses n itself; readLobs
            // excludes row n's own EXTDTA values.
            if (i == n)
            {
                this.readStart = n;
                this.readOffset = this.rowBuffer.offset;
                this.readLobs = lobs;
            }

            try
            {
                this.hole = false;
                readValues();
                // The running total counts the EXTDTA values of the rows already passed, as
                // LazyBlob.count reports them for the row just parsed.
                lobs += LazyBlob.count(this, this.values.length);
            }
            catch (IOException e)
            {
                if ("EOF2".equals(e.getMessage()))
                {
                    // EOF2 while parsing row i means the rows stop at i - 1: EOF2 on row 26 gives
                    // total 25. An already known total is kept.
                    if (this.total < 0)
                    {
                        this.total = i - 1;
                    }

                    return -1;
                }

                // Only a hole is recoverable here; every other SQLCA error is thrown.
                if (!"SQLCODE222".equals(e.getMessage()))
                {
                    throw new Db2Exception(e);
                }

                // A hole: the SQLCA is followed by a null data group.
                try
                {
                    // One byte is skipped for the null data group after a hole's SQLCA, so the
                    // next iteration starts on the following row.
                    this.rowBuffer.skip(1);
                }
                catch (IOException skipFailure)
                {
                    throw new Db2Exception(skipFailure);
                }

                // The hole still counts as row i, and the loop goes on; if i is n, the hole flag
                // stays set for rowDeleted.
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
        // Nothing can be appended without a window or after the cursor has ended.
        if ((this.rowBuffer == null) || (isEnded()))
        {
            return false;
        }

        // The block's EXTDTA values are appended to the bindings, which so keep those of every
        // row of the window (LazyBlob).
        this.statement.cacheSpDataFlag = true;
        // The block lands in a new handle and is then copied behind the window's bytes, so the
        // offsets of earlier rows, readOffset included, stay valid.
        ConnectionHandle block = this.statement.fetchData(
                new ConnectionHandle(1000), this.resultSetIndex, 0);

        if (block == null)
        {
            return false;
        }

        // Worked numbers: a window of 3000 bytes plus a block of 1200 is copied at offset 3000 and
        // ends with length 4200.
        this.rowBuffer.ensureCapacity(block.length);
        System.arraycopy(block.buffer, 0, this.rowBuffer.buffer,
                this.rowBuffer.length, block.length);
        this.rowBuffer.length += block.length;
        return true;
    }

    /**
     * A row outside the window is fetched with scrollFetch: forward, the block starts at it;
     * backward, the block ends on it.
     */
    public boolean absolute(int n) throws SQLException
    {
        scrollOnly();

        // Negative positions count from the end: with 50 rows, -1 gives 50, -50 gives 1, and -51
        // gives 0, which goes before the first row.
        if (n < 0)
        {
            n = total() + n + 1;
        }

        if (n <= 0)
        {
            beforeFirst();
            return false;
        }

        // Beyond the cap or a known count, the move fails without any fetch, and row keeps its old
        // value.
        if (((this.maxRows > 0) && (n > this.maxRows)) || ((this.total >= 0) && (n > this.total)))
        {
            this.afterLast = true;
            return false;
        }

        // The buffered window is tried first; a hit costs no round trip.
        int found = readRow(n);

        // Below db2v81 the window keeps every row from the first, so blocks are appended until row
        // n is in it or none comes.
        while ((found == 0) && (!this.statement.connection.db2v81) && (fetchMore()))
        {
            found = readRow(n);
        }

        if ((found == 0) && (this.statement.connection.db2v81))
        {
            // The direction is judged against the current row: moving to the current row or any
            // later one fetches forward.
            boolean forward = n >= this.row;

            this.rowBuffer = this.statement.scrollFetch(n, forward);
            // Forward, the new window begins at n. Backward, it ends on n: n 40 with
            // scrollFetchCount 10 starts at 31, while n 5 starts at max(1, -4), that is 1.
            this.windowStart = forward ? n : Math.max(1, n - this.statement.scrollFetchCount + 1);
            this.readStart = 0;
            found = readRow(n);
        }

        // A result of -1 (rows end before n) or 0 (the window still lacks n) leaves the cursor
        // after the last row and returns false.
        if (found <= 0)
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

        // From after the last row the base is total + 1: with 50 rows, relative(-1) becomes
        // absolute(50). Otherwise the base is the current row, 0 before the first.
        int n = (this.afterLast ? total() + 1 : this.row) + rows;

        // Moving to 0 or before puts the cursor before the first row and returns false.
        if (n <= 0)
        {
            beforeFirst();
            return false;
        }

        return absolute(n);
    }

    public boolean previous() throws SQLException
    {
        // From row 1 this reaches position 0, so the cursor goes before the first row and false is
        // returned.
        scrollOnly();
        return relative(-1);
    }

    public boolean first() throws SQLException
    {
        return absolute(1);
    }

    public boolean last() throws SQLException
    {
        // -1 goes through total(), which may fetch to the end of the rows or ask the server for
        // the count.
        return absolute(-1);
    }

    public void beforeFirst() throws SQLException
    {
        scrollOnly();
        // Only the position changes; the window and total stay, so a later first() can be served
        // from the buffer.
        this.row = 0;
        this.afterLast = false;
    }

    public void afterLast() throws SQLException
    {
        scrollOnly();
        // The count is computed here so that relative from this position, and isAfterLast, have a
        // total to use.
        total();
        this.afterLast = true;
    }

    public boolean isLast() throws SQLException
    {
        scrollOnly();
        // total() may fetch, so this check can cost server round trips.
        return (!this.afterLast) && (this.row > 0) && (this.row == total());
    }

    /**
     * Closing spares the statement: a plain cursor is closed and its section released through
     * closeStatement.
     */
    public void close() throws SQLException
    {
        // Calling close again does nothing.
        if (this.closed)
        {
            return;
        }

        this.closed = true;

        // Only a still-current result closes the statement's cursor; after the statement has moved
        // on, this object is just marked closed.
        if (this.statement.currentResultSet == this)
        {
            this.statement.closeStatement();

            // With closeOnCompletion, closing the result also closes the statement.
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

    private ColumnValue value(int columnIndex) throws SQLException
    {
        checkOpen();
        this.columns.column(columnIndex);

        // A getter needs a current row; before the first or after the last it throws 24000.
        // lastColumn changes only when this check passes.
        if ((this.row == 0) || (this.afterLast))
        {
            throw new SQLException("No current row", "24000");
        }

        this.lastColumn = columnIndex;
        return this.values[columnIndex - 1];
    }

    private ColumnDescriptor cd(int columnIndex)
    {
        // No bounds or open check; callers run value first, which performs both.
        return this.columns.getColumn(columnIndex);
    }

    /**
     * With remove_trailing_blanks the blanks that pad a value are dropped.
     */
    private String trim(String value)
    {
        // Only the space character is dropped: "AB  " becomes "AB", "   " becomes "", and a null
        // stays null. The connection setting is read on every call.
        if ((value == null) || (!this.statement.connection.isRemoveTrailingBlanks()))
        {
            return value;
        }

        int end = value.length();

        while ((end > 0) && (value.charAt(end - 1) == ' '))
        {
            end--;
        }

        return value.substring(0, end);
    }

    public boolean wasNull() throws SQLException
    {
        checkOpen();
        // False before any getter has succeeded, since lastColumn is 0.
        return (this.lastColumn > 0) && (this.values[this.lastColumn - 1].isNull());
    }

    public int findColumn(String columnLabel) throws SQLException
    {
        checkOpen();

        // Labels are matched before names, both ignoring case; with duplicates the lowest index
        // wins.
        for (int i = 1; i <= this.columns.getColumnCount(); i++)
        {
            if (columnLabel.equalsIgnoreCase(this.columns.getColumnLabel(i)))
            {
                return i;
            }
        }

        for (int i = 1; i <= this.columns.getColumnCount(); i++)
        {
            if (columnLabel.equalsIgnoreCase(this.columns.getColumnName(i)))
            {
                return i;
            }
        }

        // SQLState S0022 reports an unknown column; every label getter and label update can end
        // here.
        throw new SQLException("Column not found: " + columnLabel, "S0022");
    }

    public String getString(int columnIndex) throws SQLException
    {
        // The value is trimmed after conversion whenever the connection asks for it.
        return trim(value(columnIndex).getString(cd(columnIndex)));
    }

    public boolean getBoolean(int columnIndex) throws SQLException
    {
        // Any nonzero int is true: 2 and -1 both give true.
        return value(columnIndex).getInt(cd(columnIndex)) != 0;
    }

    public byte getByte(int columnIndex) throws SQLException
    {
        // The cast keeps the low byte: an int of 300 gives 44. getShort truncates to 16 bits the
        // same way.
        return (byte) value(columnIndex).getInt(cd(columnIndex));
    }

    public short getShort(int columnIndex) throws SQLException
    {
        return (short) value(columnIndex).getInt(cd(columnIndex));
    }

    public int getInt(int columnIndex) throws SQLException
    {
        return value(columnIndex).getInt(cd(columnIndex));
    }

    public long getLong(int columnIndex) throws SQLException
    {
        return value(columnIndex).getLong(cd(columnIndex));
    }

    public float getFloat(int columnIndex) throws SQLException
    {
        // Read as a double and narrowed, so precision beyond float is lost.
        return (float) value(columnIndex).getDouble(cd(columnIndex));
    }

    public double getDouble(int columnIndex) throws SQLException
    {
        return value(columnIndex).getDouble(cd(columnIndex));
    }

    public BigDecimal getBigDecimal(int columnIndex) throws SQLException
    {
        // The one-argument form passes 0 as the scale argument; the two-argument form passes the
        // caller's scale.
        return value(columnIndex).getBigDecimal(0, cd(columnIndex));
    }

    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException
    {
        return value(columnIndex).getBigDecimal(scale, cd(columnIndex));
    }

    public byte[] getBytes(int columnIndex) throws SQLException
    {
        return value(columnIndex).getBytes(cd(columnIndex));
    }

    public Date getDate(int columnIndex) throws SQLException
    {
        return value(columnIndex).getDate(cd(columnIndex));
    }

    public Time getTime(int columnIndex) throws SQLException
    {
        return value(columnIndex).getTime(cd(columnIndex));
    }

    public Timestamp getTimestamp(int columnIndex) throws SQLException
    {
        return value(columnIndex).getTimestamp(cd(columnIndex));
    }

    /**
     * A CLOB is read through its Clob, whether a locator or an EXTDTA brought the value.
     */
    public InputStream getAsciiStream(int columnIndex) throws SQLException
    {
        // For a CLOB column the stream comes from its Clob object; when getClob returns null, the
        // holder's own stream is used.
        Clob clob = cd(columnIndex).getSqlType() == Types.CLOB ? getClob(columnIndex) : null;
        return clob != null ? clob.getAsciiStream() : value(columnIndex).getAsciiStream(cd(columnIndex));
    }

    public InputStream getUnicodeStream(int columnIndex) throws SQLException
    {
        // Delegates to the holder with the column's descriptor; no CLOB special case here, unlike
        // getAsciiStream.
        return value(columnIndex).getUnicodeStream(cd(columnIndex));
    }

    public InputStream getBinaryStream(int columnIndex) throws SQLException
    {
        return value(columnIndex).getBinaryStream(cd(columnIndex));
    }

    public Reader getCharacterStream(int columnIndex) throws SQLException
    {
        Clob clob = cd(columnIndex).getSqlType() == Types.CLOB ? getClob(columnIndex) : null;
        // The same CLOB routing as getAsciiStream, producing a Reader.
        return clob != null ? clob.getCharacterStream() : value(columnIndex).getCharacterStream(cd(columnIndex));
    }

    public Blob getBlob(int columnIndex) throws SQLException
    {
        return value(columnIndex).getBlob(cd(columnIndex));
    }

    public Clob getClob(int columnIndex) throws SQLException
    {
        return value(columnIndex).getClob(cd(columnIndex));
    }

    public String getNString(int columnIndex) throws SQLException
    {
        // National strings take the same path as getString, trimming included.
        return getString(columnIndex);
    }

    public Reader getNCharacterStream(int columnIndex) throws SQLException
    {
        // Same routing as getCharacterStream, CLOB branch included.
        return getCharacterStream(columnIndex);
    }

    public Object getObject(int columnIndex) throws SQLException
    {
        Object object = value(columnIndex).getObject(cd(columnIndex));
        // String results are trimmed like getString, so both give the same text.
        return object instanceof String ? trim((String) object) : object;
    }

    /**
     * The Calendar getters parse with the caller's calendar in place of the shared one.
     */
    public Date getDate(int columnIndex, Calendar cal) throws SQLException
    {
        // The date is taken from the timestamp parsed with the caller's calendar; a null timestamp
        // gives null.
        Timestamp timestamp = getTimestamp(columnIndex, cal);
        return timestamp == null ? null : new Date(timestamp.getTime());
    }

    public Time getTime(int columnIndex, Calendar cal) throws SQLException
    {
        ColumnValue columnValue = value(columnIndex);
        // The caller's calendar replaces the shared one only for this conversion; the finally
        // block restores it even when conversion throws, so later getters on this column are
        // unaffected.
        columnValue.calendar = cal;

        try
        {
            return columnValue.getTime(cd(columnIndex));
        }
        finally
        {
            columnValue.calendar = this.calendar;
        }
    }

    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException
    {
        ColumnValue columnValue = value(columnIndex);
        // The same swap and restore as getTime, for timestamps.
        columnValue.calendar = cal;

        try
        {
            return columnValue.getTimestamp(cd(columnIndex));
        }
        finally
        {
            columnValue.calendar = this.calendar;
        }
    }

    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException
    {
        // The type map is ignored; the result is that of getObject(int).
        return getObject(columnIndex);
    }

    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException
    {
        Object object;

        // Known types go through the typed getters. Each one goes through value, which sets
        // lastColumn, so the wasNull check below refers to this column.
        if (type == String.class) object = getString(columnIndex);
        else if (type == Integer.class) object = Integer.valueOf(getInt(columnIndex));
        else if (type == Long.class) object = Long.valueOf(getLong(columnIndex));
        else if (type == Short.class) object = Short.valueOf(getShort(columnIndex));
        else if (type == Byte.class) object = Byte.valueOf(getByte(columnIndex));
        else if (type == Double.class) object = Double.valueOf(getDouble(columnIndex));
        else if (type == Float.class) object = Float.valueOf(getFloat(columnIndex));
        else if (type == Boolean.class) object = Boolean.valueOf(getBoolean(columnIndex));
        else if (type == BigDecimal.class) object = getBigDecimal(columnIndex);
        else if (type == byte[].class) object = getBytes(columnIndex);
        else if (type == Date.class) object = getDate(columnIndex);
        else if (type == Time.class) object = getTime(columnIndex);
        else if (type == Timestamp.class) object = getTimestamp(columnIndex);
        else if (type == Blob.class) object = getBlob(columnIndex);
        else if (type == Clob.class) object = getClob(columnIndex);
        else
        {
            // Any other type must already match the column's natural object; otherwise the call
            // throws.
            object = getObject(columnIndex);

            if ((object != null) && (!type.isInstance(object)))
            {
                throw new SQLException("Cannot convert column " + columnIndex + " to " + type.getName());
            }
        }

        // A SQL NULL becomes null even for primitive wrappers: a NULL INTEGER gives null rather
        // than Integer 0.
        return wasNull() ? null : type.cast(object);
    }

    public String getString(String columnLabel) throws SQLException
    {
        // Each label-based getter below resolves the column with findColumn and calls its index
        // form, so an unknown label fails with S0022 before any read.
        return getString(findColumn(columnLabel));
    }

    public boolean getBoolean(String columnLabel) throws SQLException
    {
        return getBoolean(findColumn(columnLabel));
    }

    public byte getByte(String columnLabel) throws SQLException
    {
        return getByte(findColumn(columnLabel));
    }

    public short getShort(String columnLabel) throws SQLException
    {
        return getShort(findColumn(columnLabel));
    }

    public int getInt(String columnLabel) throws SQLException
    {
        return getInt(findColumn(columnLabel));
    }

    public long getLong(String columnLabel) throws SQLException
    {
        return getLong(findColumn(columnLabel));
    }

    public float getFloat(String columnLabel) throws SQLException
    {
        // As with the index form, the float comes from a double read.
        return getFloat(findColumn(columnLabel));
    }

    public double getDouble(String columnLabel) throws SQLException
    {
        return getDouble(findColumn(columnLabel));
    }

    public BigDecimal getBigDecimal(String columnLabel) throws SQLException
    {
        return getBigDecimal(findColumn(columnLabel));
    }

    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException
    {
        return getBigDecimal(findColumn(columnLabel), scale);
    }

    public byte[] getBytes(String columnLabel) throws SQLException
    {
        return getBytes(findColumn(columnLabel));
    }

    public Date getDate(String columnLabel) throws SQLException
    {
        return getDate(findColumn(columnLabel));
    }

    public Date getDate(String columnLabel, Calendar cal) throws SQLException
    {
        // The caller's calendar is forwarded to the index form.
        return getDate(findColumn(columnLabel), cal);
    }

    public Time getTime(String columnLabel) throws SQLException
    {
        return getTime(findColumn(columnLabel));
    }

    public Time getTime(String columnLabel, Calendar cal) throws SQLException
    {
        return getTime(findColumn(columnLabel), cal);
    }

    public Timestamp getTimestamp(String columnLabel) throws SQLException
    {
        return getTimestamp(findColumn(columnLabel));
    }

    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException
    {
        return getTimestamp(findColumn(columnLabel), cal);
    }

    public InputStream getAsciiStream(String columnLabel) throws SQLException
    {
        return getAsciiStream(findColumn(columnLabel));
    }

    public InputStream getUnicodeStream(String columnLabel) throws SQLException
    {
        return getUnicodeStream(findColumn(columnLabel));
    }

    public InputStream getBinaryStream(String columnLabel) throws SQLException
    {
        return getBinaryStream(findColumn(columnLabel));
    }

    public Reader getCharacterStream(String columnLabel) throws SQLException
    {
        return getCharacterStream(findColumn(columnLabel));
    }

    public Blob getBlob(String columnLabel) throws SQLException
    {
        return getBlob(findColumn(columnLabel));
    }

    public Clob getClob(String columnLabel) throws SQLException
    {
        return getClob(findColumn(columnLabel));
    }

    public String getNString(String columnLabel) throws SQLException
    {
        return getNString(findColumn(columnLabel));
    }

    public Reader getNCharacterStream(String columnLabel) throws SQLException
    {
        return getNCharacterStream(findColumn(columnLabel));
    }

    public Object getObject(String columnLabel) throws SQLException
    {
        // String results are trimmed, as in getObject(int).
        return getObject(findColumn(columnLabel));
    }

    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException
    {
        return getObject(findColumn(columnLabel), map);
    }

    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException
    {
        return getObject(findColumn(columnLabel), type);
    }

    public Ref getRef(int columnIndex) throws SQLException
    {
        // Ref, Array, URL, RowId, NClob and SQLXML getters are not supported and throw, whether
        // addressed by index or label.
        throw new SQLException("Method not supported");
    }

    public Ref getRef(String columnLabel) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public Array getArray(int columnIndex) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public Array getArray(String columnLabel) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public URL getURL(int columnIndex) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public URL getURL(String columnLabel) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public RowId getRowId(int columnIndex) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public RowId getRowId(String columnLabel) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public NClob getNClob(int columnIndex) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public NClob getNClob(String columnLabel) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public SQLXML getSQLXML(int columnIndex) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public SQLXML getSQLXML(String columnLabel) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public ResultSetMetaData getMetaData() throws SQLException
    {
        checkOpen();
        // The column metadata object itself is returned, not a copy made here.
        return this.columns;
    }

    public Statement getStatement() throws SQLException
    {
        return this.statement;
    }

    public SQLWarning getWarnings() throws SQLException
    {
        checkOpen();
        // No warning is ever recorded, so the result is null while open; clearWarnings only checks
        // that the set is open.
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
        // Example: statement section 4 with no server-given name yields CUR4.
        return this.columns.cursorName != null ? this.columns.cursorName
                : "CUR" + this.statement.section;
    }

    public int getType() throws SQLException
    {
        // Type and concurrency are those the statement was created with.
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
        // Direction is fixed at forward; setFetchDirection below accepts any value and ignores it.
        return FETCH_FORWARD;
    }

    public void setFetchDirection(int direction) throws SQLException
    {
    }

    public int getFetchSize() throws SQLException
    {
        // The fetch size lives on the statement, so setting it here also affects the statement's
        // later fetches.
        return this.statement.getFetchSize();
    }

    public void setFetchSize(int rows) throws SQLException
    {
        this.statement.setFetchSize(rows);
    }

    public int getRow() throws SQLException
    {
        checkOpen();
        // After the last row this reports 0, although row keeps the last position.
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
        // An empty result is never after last: after next fails on no rows, row is 0 and total
        // stays -1 unless total() ran and found rows.
        return (this.afterLast) && ((this.row > 0) || (this.total > 0));
    }

    public boolean isFirst() throws SQLException
    {
        checkOpen();
        // True only on row 1 while it is current.
        return (this.row == 1) && (!this.afterLast);
    }


    public boolean rowUpdated() throws SQLException
    {
        checkOpen();
        // Rows are never updated or inserted through this result set, so these report false.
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
        // Reports whether the current row is a hole of a sensitive cursor.
        return this.hole;
    }

    public void insertRow() throws SQLException
    {
        // Row changes are not supported: each such method throws regardless of state.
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

    public void updateNull(int columnIndex) throws SQLException
    {
        // Every update by index throws; none checks the index or the open state first.
        throw new SQLException("Method not supported");
    }

    public void updateBoolean(int columnIndex, boolean x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateByte(int columnIndex, byte x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateShort(int columnIndex, short x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateInt(int columnIndex, int x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateLong(int columnIndex, long x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateFloat(int columnIndex, float x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateDouble(int columnIndex, double x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateString(int columnIndex, String x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateBytes(int columnIndex, byte[] x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateDate(int columnIndex, Date x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateTime(int columnIndex, Time x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateObject(int columnIndex, Object x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateRef(int columnIndex, Ref x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateBlob(int columnIndex, Blob x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateBlob(int columnIndex, InputStream x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateClob(int columnIndex, Clob x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateClob(int columnIndex, Reader x, long length) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateClob(int columnIndex, Reader x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateArray(int columnIndex, Array x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateRowId(int columnIndex, RowId x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateNString(int columnIndex, String x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateNClob(int columnIndex, NClob x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateNClob(int columnIndex, Reader x, long length) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateNClob(int columnIndex, Reader x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void updateNull(String columnLabel) throws SQLException
    {
        // Each label-based update below runs findColumn first, so an unknown label yields S0022
        // instead of the unsupported-method error.
        updateNull(findColumn(columnLabel));
    }

    public void updateBoolean(String columnLabel, boolean x) throws SQLException
    {
        updateBoolean(findColumn(columnLabel), x);
    }

    public void updateByte(String columnLabel, byte x) throws SQLException
    {
        updateByte(findColumn(columnLabel), x);
    }

    public void updateShort(String columnLabel, short x) throws SQLException
    {
        updateShort(findColumn(columnLabel), x);
    }

    public void updateInt(String columnLabel, int x) throws SQLException
    {
        updateInt(findColumn(columnLabel), x);
    }

    public void updateLong(String columnLabel, long x) throws SQLException
    {
        updateLong(findColumn(columnLabel), x);
    }

    public void updateFloat(String columnLabel, float x) throws SQLException
    {
        updateFloat(findColumn(columnLabel), x);
    }

    public void updateDouble(String columnLabel, double x) throws SQLException
    {
        updateDouble(findColumn(columnLabel), x);
    }

    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException
    {
        updateBigDecimal(findColumn(columnLabel), x);
    }

    public void updateString(String columnLabel, String x) throws SQLException
    {
        updateString(findColumn(columnLabel), x);
    }

    public void updateBytes(String columnLabel, byte[] x) throws SQLException
    {
        updateBytes(findColumn(columnLabel), x);
    }

    public void updateDate(String columnLabel, Date x) throws SQLException
    {
        updateDate(findColumn(columnLabel), x);
    }

    public void updateTime(String columnLabel, Time x) throws SQLException
    {
        updateTime(findColumn(columnLabel), x);
    }

    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException
    {
        updateTimestamp(findColumn(columnLabel), x);
    }

    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException
    {
        updateAsciiStream(findColumn(columnLabel), x, length);
    }

    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException
    {
        updateBinaryStream(findColumn(columnLabel), x, length);
    }

    public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException
    {
        updateCharacterStream(findColumn(columnLabel), x, length);
    }

    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException
    {
        updateAsciiStream(findColumn(columnLabel), x, length);
    }

    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException
    {
        updateBinaryStream(findColumn(columnLabel), x, length);
    }

    public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException
    {
        updateCharacterStream(findColumn(columnLabel), x, length);
    }

    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException
    {
        updateAsciiStream(findColumn(columnLabel), x);
    }

    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException
    {
        updateBinaryStream(findColumn(columnLabel), x);
    }

    public void updateCharacterStream(String columnLabel, Reader x) throws SQLException
    {
        updateCharacterStream(findColumn(columnLabel), x);
    }

    public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException
    {
        updateNCharacterStream(findColumn(columnLabel), x, length);
    }

    public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException
    {
        updateNCharacterStream(findColumn(columnLabel), x);
    }

    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException
    {
        updateObject(findColumn(columnLabel), x, scaleOrLength);
    }

    public void updateObject(String columnLabel, Object x) throws SQLException
    {
        updateObject(findColumn(columnLabel), x);
    }

    public void updateRef(String columnLabel, Ref x) throws SQLException
    {
        updateRef(findColumn(columnLabel), x);
    }

    public void updateBlob(String columnLabel, Blob x) throws SQLException
    {
        updateBlob(findColumn(columnLabel), x);
    }

    public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException
    {
        updateBlob(findColumn(columnLabel), x, length);
    }

    public void updateBlob(String columnLabel, InputStream x) throws SQLException
    {
        updateBlob(findColumn(columnLabel), x);
    }

    public void updateClob(String columnLabel, Clob x) throws SQLException
    {
        updateClob(findColumn(columnLabel), x);
    }

    public void updateClob(String columnLabel, Reader x, long length) throws SQLException
    {
        updateClob(findColumn(columnLabel), x, length);
    }

    public void updateClob(String columnLabel, Reader x) throws SQLException
    {
        updateClob(findColumn(columnLabel), x);
    }

    public void updateArray(String columnLabel, Array x) throws SQLException
    {
        updateArray(findColumn(columnLabel), x);
    }

    public void updateRowId(String columnLabel, RowId x) throws SQLException
    {
        updateRowId(findColumn(columnLabel), x);
    }

    public void updateNString(String columnLabel, String x) throws SQLException
    {
        updateNString(findColumn(columnLabel), x);
    }

    public void updateNClob(String columnLabel, NClob x) throws SQLException
    {
        updateNClob(findColumn(columnLabel), x);
    }

    public void updateNClob(String columnLabel, Reader x, long length) throws SQLException
    {
        updateNClob(findColumn(columnLabel), x, length);
    }

    public void updateNClob(String columnLabel, Reader x) throws SQLException
    {
        updateNClob(findColumn(columnLabel), x);
    }

    public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException
    {
        updateSQLXML(findColumn(columnLabel), x);
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // Unwrapping is left to Db2SqlUtil.
        return Db2SqlUtil.unwrap(this, iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        // Reports true only for types this object is an instance of, such as ResultSet itself.
        return iface.isInstance(this);
    }
}
