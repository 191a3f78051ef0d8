package hit.db2sql;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.BatchUpdateException;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Vector;

/**
 * PreparedStatement over one package section. The text is prepared once, at the first execute
 * when defer_pps is on (chained in front of it), and prepared again only after the section was
 * released. Each execute sends the parameter values as an SQLDTA object (FDODSC + FDODTA) in the
 * client's QTDSQL370 formats: big-endian integers, IBM hexadecimal floats, packed decimals and
 * text in the connection CCSID. Every parameter is sent as a nullable FD:OCA type.
 */
public class Db2PreparedStatement extends DB2Statement implements PreparedStatement
{
    /**
     * A section the parser releases when a query of this statement ends (ENDQRYRM), 1..256; 0,
     * the only value this class uses, releases nothing, so the section keeps the prepared text.
     */
    int fetchLimit = 0;

    protected String sql;

    protected int parameterCount;

    /**
     * Per parameter: FD:OCA type (0 = not set), FD:OCA length, and the value bytes as they follow
     * the null indicator (null for an SQL NULL).
     */
    protected int[] typeCodes;

    protected int[] lengths;

    protected byte[][] values;

    /**
     * True once the text is prepared in the current section.
     */
    protected boolean serverPrepared = false;

    Db2PreparedStatement(Db2Connection paramConnection, String paramString) throws SQLException
    {
        this(paramConnection, paramString, 1003, 1007, paramConnection.holdCursor);
    }

    Db2PreparedStatement(Db2Connection paramConnection, String paramString, int paramInt1,
            int paramInt2) throws SQLException
    {
        this(paramConnection, paramString, paramInt1, paramInt2, paramConnection.holdCursor);
    }

    Db2PreparedStatement(Db2Connection paramConnection, String paramString, int paramInt1,
            int paramInt2, boolean paramBoolean) throws SQLException
    {
        super(paramConnection, paramInt1, paramInt2, paramBoolean);
        this.prepared = true;
        this.sqlMode = 2;

        if (this.escapeProcessing)
        {
            paramString = this.connection.nativeSQL(paramString);
        }

        if (this.connection.isRemoveSqlWhiteSpaces())
        {
            paramString = Db2SqlUtil.collapseWhitespace(paramString);
        }

        this.sql = paramString;
        normalizeSql(paramString);
        this.parameterCount = countParameters(paramString);
        this.typeCodes = new int[this.parameterCount];
        this.lengths = new int[this.parameterCount];
        this.values = new byte[this.parameterCount][];

        // use_static_sql: a text the static SQL class holds runs in its bound section of the
        // class's package, kept (keepOpen) instead of a section allocated on the connection.
        if (this.connection.staticSqlUsed)
        {
            this.socketStream = this.connection.staticSql.getDb2SSInfo(this.sql);

            if (this.socketStream != null)
            {
                this.keepOpen = true;
                this.section = this.socketStream.getSectionNumber();
                this.databaseName = Db2SqlUtil.padRight(this.connection.staticSql.getPackageCollectionId(), 18);
                this.packageName = Db2SqlUtil.padRight(this.connection.staticSql.getPackageName(), 18);
                this.packageCollection = Db2SqlUtil.padRight(this.connection.staticSql.getConsToken(), 8);
                this.serverPrepared = true;
            }
        }

        if (!this.connection.deferPps)
        {
            prepare();
        }
    }

    /**
     * Counts the '?' markers outside single-quoted literals, the scan of
     * Db2SqlUtil.buildCursorDeclaration.
     */
    static int countParameters(String paramString)
    {
        int i = 0;
        boolean bool = false;

        for (int j = 0; j < paramString.length(); j++)
        {
            char c = paramString.charAt(j);

            if (c == '\'')
                bool = !bool;
            else if ((c == '?') && (!bool))
                i++;
        }

        return i;
    }

    /**
     * Prepares (and, with auto_type_conversion, describes) the text in its own round trip. The
     * reply leaves the result columns in currentColumns and the parameters in cachedColumns.
     */
    protected synchronized void prepare() throws SQLException
    {
        try
        {
            openStreams();

            if (this.sectionOpen)
            {
                sendCloseQuery();
            }

            if (this.section == 0)
            {
                this.section = this.connection.allocateCursor();
            }

            this.currentColumns = null;
            this.cachedColumns = null;
            this.executing = false;

            // A bound static section is not prepared again, only its result columns described.
            if (this.keepOpen)
            {
                this.requestWriter.reset();
                int i = this.requestWriter.beginDss(208, 1, 1);
                describeOutput();
                this.requestWriter.end(i);
                flushRequest();
            }
            else
            {
                prepareSql(this.sql);
            }

            this.responseReader.readReply();
            checkReply("[PREPARE] ");
            this.serverPrepared = true;
        }
        catch (IOException localIOException)
        {
            throw new Db2Exception(localIOException);
        }
        finally
        {
            closeQuietly();
        }
    }

    /**
     * DSCSQLSTT for the result columns of the section (TYPSQLDA 0, 4 on db2v81).
     */
    protected void describeOutput() throws IOException
    {
        int i = this.requestWriter.beginCodePoint(8200);
        sendSectionName(this.section);
        this.requestWriter.writeByteCodePoint(8518, this.connection.db2v81 ? 4 : 0);
        this.requestWriter.end(i);
    }

    private void closeQuietly() throws SQLException
    {
        try
        {
            closeStreams();
        }
        catch (IOException localIOException)
        {
            throw new SQLException(localIOException.getMessage());
        }
    }

    private void checkReply(String paramString) throws SQLException
    {
        if (this.responseReader.sqlCode < 0)
        {
            throw new SQLException(new StringBuffer().append(paramString)
                    .append(this.responseReader.getSqlMessage()).toString(),
                    this.responseReader.getSqlState(), this.responseReader.getSqlCode());
        }
    }

    /**
     * One execute in one flush: [PRPSQLSTT + SQLSTT when not prepared] + OPNQRY or EXCSQLSTT
     * [+ SQLDTA] [+ RDBCMM in autocommit for other statements]. A prepare that needs a describe
     * goes first in its own round trip, because DSCSQLSTT ends its chain. Returns true when a
     * result set is current.
     */
    protected synchronized boolean executePrepared() throws SQLException
    {
        for (int i = 0; i < this.parameterCount; i++)
        {
            if (this.typeCodes[i] == 0)
            {
                defaultParameter(i + 1);
            }
        }

        if ((this.callStatement) && (!this.connection.db2v81))
        {
            throw new SQLException(
                    "[STATEMENT-EXECUTE] this db2 version does not allow CALL statements in this interface");
        }

        try
        {
            clearResults();
            this.updateCount = -1;

            openStreams();
            this.rowBuffer.reset();

            if (this.sectionOpen)
            {
                sendCloseQuery();
            }

            int i = 1;

            if (this.keepOpen)
            {
                this.requestWriter.reset();

                // A static query has its result columns described in front of its first open.
                if ((this.selectStatement) && (this.currentColumns == null))
                {
                    int k = this.requestWriter.beginDss(208, 65, 1);
                    describeOutput();
                    this.requestWriter.end(k);
                    i = 2;
                }
            }
            else if ((!this.serverPrepared) || (this.section == 0)
                    || (this.connectionId != this.connection.connectionId))
            {
                this.serverPrepared = false;

                if (this.section == 0)
                {
                    this.section = this.connection.allocateCursor();
                }

                this.currentColumns = null;
                this.cachedColumns = null;
                this.executing = true;
                prepareSql(this.sql);
                i = 2;

                if (this.useCursorBlock)
                {
                    flushRequest();
                    this.responseReader.readReply();
                    checkReply("[PREPARE] ");
                    this.requestWriter.reset();
                    i = 1;
                }
            }
            else
            {
                this.requestWriter.reset();
            }

            boolean bool1 = this.parameterCount > 0;
            boolean bool2 = (((BaseConnection) this.connection).autoCommit)
                    && (!this.selectStatement) && (!this.callStatement);

            int j = this.requestWriter.beginDss(208, bool1 ? 81 : bool2 ? 65 : 1, i);

            if (this.selectStatement)
                sendOpenQuery();
            else
                executeSection(this.section);

            this.requestWriter.end(j);

            if (bool1)
            {
                int k = -1;

                for (int m = 0; m < this.parameterCount; m++)
                {
                    if (isExtData(m))
                        k = m;
                }

                j = this.requestWriter.beginDss(208, k >= 0 ? 83 : bool2 ? 67 : 3, i);
                sendParameterData();
                this.requestWriter.end(j);

                // Values over 32767 bytes follow the SQLDTA as EXTDTA objects, in parameter
                // order: the null indicator 00, then the bytes.
                for (int m = 0; m <= k; m++)
                {
                    if (isExtData(m))
                    {
                        j = this.requestWriter.beginDss(208, m < k ? 83 : bool2 ? 67 : 3, i);
                        int n = this.requestWriter.beginCodePoint(5228);
                        this.requestWriter.writeByte(0);
                        this.requestWriter.writeBytes(this.values[m]);
                        this.requestWriter.end(n);
                        this.requestWriter.end(j);
                    }
                }
            }

            if (bool2)
            {
                j = this.requestWriter.beginDss(208, 1, i + 1);
                sendCommit();
                this.requestWriter.end(j);
            }

            if ((this.callStatement) || (this.selectStatement))
            {
                this.cacheSpDataFlag = true;
                this.bindings = null;
            }

            flushRequest();

            if (this.callStatement)
                this.responseReader.readReplyCaching();
            else
                this.responseReader.readReply();

            this.cacheSpDataFlag = false;
            checkReply("[STATEMENT-EXECUTE] ");
            this.serverPrepared = true;

            if ((this.connection.recordStaticSqlWriter != null) && (!this.callStatement))
            {
                this.connection.recordStaticSql(this.sql, staticParameters());
            }

            if (this.selectStatement)
            {
                this.currentResultSet = new Db2ResultSet(this, this.currentColumns,
                        this.maxRows, this.rowBuffer);
                return true;
            }

            if (!this.callStatement)
            {
                this.updateCount = this.responseReader.getSqlErrd2();
                return false;
            }

            this.updateCount = 0;
            readOutParameters();

            // As Statement's CALL path: the first result set becomes current and borrows
            // rowBuffer when none was cached for it.
            if (this.resultSetCount == 0)
            {
                return false;
            }

            this.resultSetIndex = 0;
            this.rowsExhausted = (!this.resultSetOpen[0]);
            this.currentColumns = (ColumnMetaData) this.resultSetMetadata.elementAt(0);

            if (this.rowBuffers[0] == null)
            {
                this.rowBuffers[0] = this.rowBuffer;
            }

            this.currentResultSet = new Db2ResultSet(this, this.currentColumns, this.maxRows,
                    this.rowBuffers[0], 0);
            return true;
        }
        catch (IOException localIOException)
        {
            throw new Db2Exception(localIOException);
        }
        finally
        {
            this.cacheSpDataFlag = false;
            closeQuietly();
        }
    }

    /**
     * record_static_sql: SQLTYPE, length, CCSID, precision and scale per parameter, as the server
     * described them, or else from the values set.
     */
    private int[] staticParameters()
    {
        int[] arrayOfInt = new int[this.parameterCount * 5];
        boolean bool = (this.cachedColumns != null)
                && (this.cachedColumns.getColumnCount() == this.parameterCount);

        for (int i = 0; i < this.parameterCount; i++)
        {
            int j = i * 5;

            if (bool)
            {
                ColumnDescriptor localColumnDescriptor = this.cachedColumns.getColumn(i + 1);
                arrayOfInt[j] = localColumnDescriptor.db2Type;
                arrayOfInt[j + 1] = localColumnDescriptor.declaredLength;
                arrayOfInt[j + 2] = localColumnDescriptor.ccsid;
                arrayOfInt[j + 3] = localColumnDescriptor.precision;
                arrayOfInt[j + 4] = localColumnDescriptor.scale;
                continue;
            }

            // The SQLTYPE whose FD:OCA type is the one of the value; character types carry the
            // connection CCSID, binary ones 65535.
            int k = this.typeCodes[i] & ~1;
            arrayOfInt[j + 2] = (k >= 0x26) && (k <= 0x2A) ? 65535
                    : (k >= 0x30) && (k <= 0x3A) ? this.connection.ccsid : 0;

            for (int m = 384; (m <= 968) && (arrayOfInt[j] == 0); m += 4)
            {
                if (ColumnDescriptor.toTypeCode(m | 1, this.lengths[i], arrayOfInt[j + 2]) == this.typeCodes[i])
                {
                    arrayOfInt[j] = m | 1;
                }
            }

            arrayOfInt[j + 1] = this.lengths[i];

            if (k == 0x0E)
            {
                arrayOfInt[j + 3] = this.lengths[i] >> 8;
                arrayOfInt[j + 4] = this.lengths[i] & 0xFF;
            }
        }

        return arrayOfInt;
    }

    /**
     * Called for a parameter that was never set; Db2CallableStatement sends OUT parameters as
     * nulls of their registered type.
     */
    protected void defaultParameter(int paramInt) throws SQLException
    {
        throw new SQLException("Parameter " + paramInt + " is not set", "07001");
    }

    /**
     * Called after a CALL reply while the streams are still open; Db2CallableStatement copies the
     * OUT values from the parser here.
     */
    protected void readOutParameters() throws SQLException, IOException
    {
    }

    /**
     * True for a BLOB or CLOB value, which is sent as EXTDTA after the SQLDTA.
     */
    private boolean isExtData(int paramInt)
    {
        return (this.values[paramInt] != null) && (this.typeCodes[paramInt] >= 0xC8);
    }

    /**
     * SQLDTA: FDODSC with a GDA triplet (76 D0, one type and length per parameter, continued by
     * a 7F triplet after every 84) and the input RLO triplets (71 E4 D0 0001, 71 F0 E4 0000),
     * then FDODTA: the group indicator 00 and per parameter 00 + value (for a BLOB or CLOB its
     * 4-byte length), or FF for NULL.
     */
    protected void sendParameterData() throws IOException
    {
        if (this.connection.getTraceLevel() >= 5)
        {
            this.connection.traceInfo("SQLDTA");
        }

        int i = this.requestWriter.beginCodePoint(9234);
        int j = this.requestWriter.beginCodePoint(16);

        for (int k = 0; k < this.parameterCount; k += 84)
        {
            int m = Math.min(84, this.parameterCount - k);
            this.requestWriter.writeByte(3 * m + 3);
            this.requestWriter.writeByte(k == 0 ? 118 : 127);
            this.requestWriter.writeByte(208);

            for (int n = k; n < k + m; n++)
            {
                this.requestWriter.writeByte(this.typeCodes[n]);
                this.requestWriter.writeShort(this.lengths[n]);
            }
        }

        this.requestWriter.writeByte(6);
        this.requestWriter.writeByte(113);
        this.requestWriter.writeByte(228);
        this.requestWriter.writeByte(208);
        this.requestWriter.writeShort(1);

        this.requestWriter.writeByte(6);
        this.requestWriter.writeByte(113);
        this.requestWriter.writeByte(240);
        this.requestWriter.writeByte(228);
        this.requestWriter.writeShort(0);
        this.requestWriter.end(j);

        j = this.requestWriter.beginCodePoint(5242);
        this.requestWriter.writeByte(0);

        for (int k = 0; k < this.parameterCount; k++)
        {
            if (this.values[k] == null)
            {
                this.requestWriter.writeByte(255);
            }
            else
            {
                this.requestWriter.writeByte(0);

                if (isExtData(k))
                    this.requestWriter.writeInt(this.values[k].length);
                else
                    this.requestWriter.writeBytes(this.values[k]);
            }
        }

        this.requestWriter.end(j);
        this.requestWriter.end(i);
    }

    // ------------------------------------------------------------------ execution

    public synchronized ResultSet executeQuery() throws SQLException
    {
        if (this.connection.getTraceLevel() >= 2)
            this.connection.trace("executeQuery()", this);

        if (this.unknownType)
        {
            throw new Db2Exception(
                    "Invalid SQL statement type, executeQuery method can only be used for SQL statements that return at least one result set");
        }

        boolean bool = executePrepared();
        this.connection.incrementCounter();

        if (bool)
        {
            return this.currentResultSet;
        }

        throw new Db2Exception("Statement.executeQuery method produced no result set");
    }

    public synchronized int executeUpdate() throws SQLException
    {
        if (this.connection.getTraceLevel() >= 2)
            this.connection.trace("executeUpdate()", this);

        if (this.selectStatement)
        {
            throw new Db2Exception(
                    "Invalid SQL statement type, executeUpdate method can only be used for SQL statements that do not return a result set");
        }

        boolean bool = executePrepared();
        this.connection.incrementCounter();

        if (bool)
        {
            throw new Db2Exception("Statement.executeUpdate() - produced no update count");
        }

        return this.updateCount;
    }

    public synchronized boolean execute() throws SQLException
    {
        if (this.connection.getTraceLevel() >= 2)
            this.connection.trace("execute()", this);

        boolean bool = executePrepared();
        this.connection.incrementCounter();
        return bool;
    }

    /**
     * Queues a copy of the current parameter values.
     */
    public synchronized void addBatch() throws SQLException
    {
        if (this.selectStatement)
        {
            throw new SQLException("SELECT is not an update statement");
        }

        for (int i = 0; i < this.parameterCount; i++)
        {
            if (this.typeCodes[i] == 0)
            {
                defaultParameter(i + 1);
            }
        }

        if (this.batchStatements == null)
        {
            this.batchStatements = new Vector();
        }

        this.batchStatements.addElement(new Object[] { this.typeCodes.clone(),
                this.lengths.clone(), this.values.clone() });
    }

    /**
     * One execute per parameter set, with Statement.executeBatch's policy: stop at the first
     * failure, or with continue_execute_batch mark it -3 and throw after the whole batch. The
     * current parameter values are kept.
     */
    public synchronized int[] executeBatch() throws SQLException
    {
        if (this.connection.getTraceLevel() >= 2)
            this.connection.trace("executeBatch()", this);

        if (this.batchStatements == null)
        {
            throw new BatchUpdateException("No batch statement was added", null);
        }

        int[] arrayOfInt1 = this.typeCodes;
        int[] arrayOfInt2 = this.lengths;
        byte[][] arrayOfByte = this.values;
        int[] arrayOfInt3 = new int[this.batchStatements.size()];
        String str = null;

        try
        {
            for (int i = 0; i < arrayOfInt3.length; i++)
            {
                Object[] arrayOfObject = (Object[]) this.batchStatements.elementAt(i);
                this.typeCodes = (int[]) arrayOfObject[0];
                this.lengths = (int[]) arrayOfObject[1];
                this.values = (byte[][]) arrayOfObject[2];

                try
                {
                    executePrepared();
                    this.connection.incrementCounter();
                    arrayOfInt3[i] = this.updateCount;
                }
                catch (SQLException localSQLException)
                {
                    if (!this.connection.isBatchExecuteStop())
                    {
                        int[] m = new int[i];
                        System.arraycopy(arrayOfInt3, 0, m, 0, i);
                        throw new BatchUpdateException(localSQLException.getMessage(),
                                localSQLException.getSQLState(),
                                localSQLException.getErrorCode(), i == 0 ? null : m);
                    }

                    arrayOfInt3[i] = -3;
                    str = (str == null ? "" : str) + localSQLException.getMessage();
                }
            }
        }
        finally
        {
            this.typeCodes = arrayOfInt1;
            this.lengths = arrayOfInt2;
            this.values = arrayOfByte;
        }

        clearBatch();

        if (str != null)
        {
            throw new BatchUpdateException(str, arrayOfInt3);
        }

        return arrayOfInt3;
    }

    /**
     * The result columns; a deferred prepare is done now. Null for statements without a result
     * set.
     */
    public synchronized ResultSetMetaData getMetaData() throws SQLException
    {
        if (!this.selectStatement)
        {
            return null;
        }

        if (this.currentColumns == null)
        {
            prepare();
        }

        return this.currentColumns;
    }

    /**
     * The server's parameter description when auto_type_conversion had it described, otherwise
     * the types of the values set so far (a parameter not yet set reports Types.OTHER).
     */
    public synchronized ParameterMetaData getParameterMetaData() throws SQLException
    {
        if ((this.cachedColumns == null) && (!this.serverPrepared)
                && (this.connection.isAutoTypeConversion()))
        {
            prepare();
        }

        if ((this.cachedColumns != null)
                && (this.cachedColumns.getColumnCount() == this.parameterCount))
        {
            return this.cachedColumns;
        }

        ColumnMetaData localColumnMetaData = new ColumnMetaData(this.connection);

        for (int i = 0; i < this.parameterCount; i++)
        {
            ColumnDescriptor localColumnDescriptor = new ColumnDescriptor(String.valueOf(i + 1),
                    "", null, this.lengths[i], 0, 0, 0, this.connection.ccsid, true,
                    this.connection.typdefCode, this.connection.serverCcsidSbc);
            localColumnDescriptor.setDescriptor(this.typeCodes[i], this.lengths[i], true);
            localColumnMetaData.addColumn(localColumnDescriptor);
        }

        return localColumnMetaData;
    }

    public synchronized void close() throws SQLException
    {
        this.serverPrepared = false;
        super.close();
    }

    protected void resetState()
    {
        this.typeCodes = new int[this.parameterCount];
        this.lengths = new int[this.parameterCount];
        this.values = new byte[this.parameterCount][];
    }

    public void clearParameters() throws SQLException
    {
        resetState();
    }

    // The Statement methods that take SQL text do not apply to a prepared statement.
    public ResultSet executeQuery(String paramString) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public int executeUpdate(String paramString) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public boolean execute(String paramString) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void addBatch(String paramString) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    // ------------------------------------------------------------------ parameter encoding

    /**
     * Stores one parameter: FD:OCA type (made nullable), length and value bytes (null = NULL).
     */
    protected void setParameter(int paramInt1, int paramInt2, int paramInt3, byte[] paramArrayOfByte)
            throws SQLException
    {
        if ((paramInt1 < 1) || (paramInt1 > this.parameterCount))
        {
            throw new SQLException("Invalid parameter index " + paramInt1, "07009");
        }

        this.typeCodes[paramInt1 - 1] = paramInt2 | 1;
        this.lengths[paramInt1 - 1] = paramInt3;
        this.values[paramInt1 - 1] = paramArrayOfByte;
    }

    private static byte[] bigEndian(long paramLong, int paramInt)
    {
        byte[] arrayOfByte = new byte[paramInt];

        for (int i = paramInt - 1; i >= 0; i--)
        {
            arrayOfByte[i] = (byte) (int) paramLong;
            paramLong >>= 8;
        }

        return arrayOfByte;
    }

    /**
     * A varying value: a 2-byte length, then the bytes.
     */
    private static byte[] varying(byte[] paramArrayOfByte)
    {
        byte[] arrayOfByte = new byte[paramArrayOfByte.length + 2];
        arrayOfByte[0] = (byte) (paramArrayOfByte.length >> 8);
        arrayOfByte[1] = (byte) paramArrayOfByte.length;
        System.arraycopy(paramArrayOfByte, 0, arrayOfByte, 2, paramArrayOfByte.length);
        return arrayOfByte;
    }

    private byte[] encode(String paramString)
    {
        return CharConverter.encode(this.connection.ccsid, paramString.toCharArray());
    }

    /**
     * FD:OCA type and length sent for a NULL of the given java.sql.Types type.
     */
    static int[] nullType(int paramInt)
    {
        switch (paramInt)
        {
        case Types.INTEGER: return new int[] { 0x02, 4 };
        case Types.BIT: case Types.BOOLEAN: case Types.TINYINT: case Types.SMALLINT: return new int[] { 0x04, 2 };
        case Types.BIGINT: return new int[] { 0x16, 8 };
        case Types.REAL: return new int[] { 0x0C, 4 };
        case Types.FLOAT: case Types.DOUBLE: return new int[] { 0x0A, 8 };
        case Types.DECIMAL: case Types.NUMERIC: return new int[] { 0x0E, 31 << 8 };
        case Types.DATE: return new int[] { 0x20, 10 };
        case Types.TIME: return new int[] { 0x22, 8 };
        case Types.TIMESTAMP: return new int[] { 0x24, 26 };
        case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: return new int[] { 0x28, 1 };
        default: return new int[] { 0x32, 1 };
        }
    }

    public void setNull(int paramInt1, int paramInt2) throws SQLException
    {
        int[] arrayOfInt = nullType(paramInt2);
        setParameter(paramInt1, arrayOfInt[0], arrayOfInt[1], null);
    }

    public void setNull(int paramInt1, int paramInt2, String paramString) throws SQLException
    {
        setNull(paramInt1, paramInt2);
    }

    public void setBoolean(int paramInt, boolean paramBoolean) throws SQLException
    {
        setShort(paramInt, (short) (paramBoolean ? 1 : 0));
    }

    public void setByte(int paramInt, byte paramByte) throws SQLException
    {
        setShort(paramInt, paramByte);
    }

    public void setShort(int paramInt, short paramShort) throws SQLException
    {
        setParameter(paramInt, 0x04, 2, bigEndian(paramShort, 2));
    }

    public void setInt(int paramInt1, int paramInt2) throws SQLException
    {
        setParameter(paramInt1, 0x02, 4, bigEndian(paramInt2, 4));
    }

    public void setLong(int paramInt, long paramLong) throws SQLException
    {
        setParameter(paramInt, 0x16, 8, bigEndian(paramLong, 8));
    }

    public void setFloat(int paramInt, float paramFloat) throws SQLException
    {
        setParameter(paramInt, 0x0C, 4, Db2SqlUtil.encodeIbmFloat(paramFloat));
    }

    public void setDouble(int paramInt, double paramDouble) throws SQLException
    {
        setParameter(paramInt, 0x0A, 8, Db2SqlUtil.encodeIbmDouble(paramDouble));
    }

    /**
     * Packed decimal of the value's own precision and scale (at most 31 digits), FD:OCA length
     * precision << 8 | scale.
     */
    public void setBigDecimal(int paramInt, BigDecimal paramBigDecimal) throws SQLException
    {
        if (paramBigDecimal == null)
        {
            setNull(paramInt, Types.DECIMAL);
            return;
        }

        if (paramBigDecimal.scale() < 0)
        {
            paramBigDecimal = paramBigDecimal.setScale(0);
        }

        String str = paramBigDecimal.unscaledValue().abs().toString();
        int i = Math.max(str.length(), paramBigDecimal.scale() + 1);

        if (i > 31)
        {
            throw new SQLException("Decimal value exceeds 31 digits: " + paramBigDecimal, "22003");
        }

        while (str.length() < i)
        {
            str = "0" + str;
        }

        setParameter(paramInt, 0x0E, i << 8 | paramBigDecimal.scale(),
                Db2SqlUtil.packDecimalString(str, paramBigDecimal.signum()));
    }

    /**
     * VARCHAR in the connection CCSID, CLOB (sent as EXTDTA) above 32767 bytes; the FD:OCA length
     * is the byte length (at least 1).
     */
    public void setString(int paramInt, String paramString) throws SQLException
    {
        if (paramString == null)
        {
            setNull(paramInt, Types.VARCHAR);
            return;
        }

        byte[] arrayOfByte = encode(paramString);

        if (arrayOfByte.length > 32767)
            setParameter(paramInt, 0xCA, 0x8004, arrayOfByte);
        else
            setParameter(paramInt, 0x32, Math.max(1, arrayOfByte.length), varying(arrayOfByte));
    }

    /**
     * VARBYTES, BLOB (sent as EXTDTA) above 32767 bytes.
     */
    public void setBytes(int paramInt, byte[] paramArrayOfByte) throws SQLException
    {
        if (paramArrayOfByte == null)
        {
            setNull(paramInt, Types.VARBINARY);
            return;
        }

        if (paramArrayOfByte.length > 32767)
            setParameter(paramInt, 0xC8, 0x8004, paramArrayOfByte);
        else
            setParameter(paramInt, 0x28, Math.max(1, paramArrayOfByte.length), varying(paramArrayOfByte));
    }

    private static Calendar calendarFor(java.util.Date paramDate, Calendar paramCalendar)
    {
        Calendar localCalendar = paramCalendar == null ? Calendar.getInstance()
                : (Calendar) paramCalendar.clone();
        localCalendar.setTime(paramDate);
        return localCalendar;
    }

    public void setDate(int paramInt, Date paramDate, Calendar paramCalendar) throws SQLException
    {
        if (paramDate == null)
        {
            setNull(paramInt, Types.DATE);
            return;
        }

        Calendar c = calendarFor(paramDate, paramCalendar);
        setParameter(paramInt, 0x20, 10, encode(String.format("%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))));
    }

    public void setTime(int paramInt, Time paramTime, Calendar paramCalendar) throws SQLException
    {
        if (paramTime == null)
        {
            setNull(paramInt, Types.TIME);
            return;
        }

        Calendar c = calendarFor(paramTime, paramCalendar);
        setParameter(paramInt, 0x22, 8, encode(String.format("%02d:%02d:%02d",
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND))));
    }

    /**
     * The DB2 form yyyy-mm-dd-hh.mm.ss.ffffff (microseconds, 26 characters).
     */
    public void setTimestamp(int paramInt, Timestamp paramTimestamp, Calendar paramCalendar)
            throws SQLException
    {
        if (paramTimestamp == null)
        {
            setNull(paramInt, Types.TIMESTAMP);
            return;
        }

        Calendar c = calendarFor(paramTimestamp, paramCalendar);
        setParameter(paramInt, 0x24, 26, encode(String.format(
                "%04d-%02d-%02d-%02d.%02d.%02d.%06d", c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND),
                paramTimestamp.getNanos() / 1000)));
    }

    public void setDate(int paramInt, Date paramDate) throws SQLException
    {
        setDate(paramInt, paramDate, null);
    }

    public void setTime(int paramInt, Time paramTime) throws SQLException
    {
        setTime(paramInt, paramTime, null);
    }

    public void setTimestamp(int paramInt, Timestamp paramTimestamp) throws SQLException
    {
        setTimestamp(paramInt, paramTimestamp, null);
    }

    /**
     * Reads at most paramLong bytes (all when negative).
     */
    static byte[] readBytes(InputStream paramInputStream, long paramLong) throws SQLException
    {
        try
        {
            return paramLong < 0 ? paramInputStream.readAllBytes() : paramInputStream.readNBytes((int) paramLong);
        }
        catch (IOException localIOException)
        {
            throw new Db2Exception(localIOException);
        }
    }

    /**
     * Reads at most paramLong characters (all when negative).
     */
    static String readChars(Reader paramReader, long paramLong) throws SQLException
    {
        try
        {
            StringBuilder localStringBuilder = new StringBuilder();
            char[] arrayOfChar = new char[8192];
            int i;

            while ((paramLong != 0)
                    && ((i = paramReader.read(arrayOfChar, 0, paramLong < 0 ? arrayOfChar.length
                            : (int) Math.min(arrayOfChar.length, paramLong))) > 0))
            {
                localStringBuilder.append(arrayOfChar, 0, i);

                if (paramLong > 0)
                    paramLong -= i;
            }

            return localStringBuilder.toString();
        }
        catch (IOException localIOException)
        {
            throw new Db2Exception(localIOException);
        }
    }

    public void setBinaryStream(int paramInt, InputStream paramInputStream, long paramLong) throws SQLException
    {
        if (paramInputStream == null)
            setNull(paramInt, Types.VARBINARY);
        else
            setBytes(paramInt, readBytes(paramInputStream, paramLong));
    }

    public void setCharacterStream(int paramInt, Reader paramReader, long paramLong) throws SQLException
    {
        if (paramReader == null)
            setNull(paramInt, Types.VARCHAR);
        else
            setString(paramInt, readChars(paramReader, paramLong));
    }

    public void setAsciiStream(int paramInt, InputStream paramInputStream, long paramLong) throws SQLException
    {
        setCharacterStream(paramInt, paramInputStream == null ? null
                : new InputStreamReader(paramInputStream, java.nio.charset.StandardCharsets.US_ASCII), paramLong);
    }

    public void setUnicodeStream(int paramInt1, InputStream paramInputStream, int paramInt2) throws SQLException
    {
        setCharacterStream(paramInt1, paramInputStream == null ? null
                : new InputStreamReader(paramInputStream, java.nio.charset.StandardCharsets.UTF_16BE), paramInt2 / 2);
    }

    public void setBinaryStream(int paramInt1, InputStream paramInputStream, int paramInt2) throws SQLException
    {
        setBinaryStream(paramInt1, paramInputStream, (long) paramInt2);
    }

    public void setBinaryStream(int paramInt, InputStream paramInputStream) throws SQLException
    {
        setBinaryStream(paramInt, paramInputStream, -1L);
    }

    public void setAsciiStream(int paramInt1, InputStream paramInputStream, int paramInt2) throws SQLException
    {
        setAsciiStream(paramInt1, paramInputStream, (long) paramInt2);
    }

    public void setAsciiStream(int paramInt, InputStream paramInputStream) throws SQLException
    {
        setAsciiStream(paramInt, paramInputStream, -1L);
    }

    public void setCharacterStream(int paramInt1, Reader paramReader, int paramInt2) throws SQLException
    {
        setCharacterStream(paramInt1, paramReader, (long) paramInt2);
    }

    public void setCharacterStream(int paramInt, Reader paramReader) throws SQLException
    {
        setCharacterStream(paramInt, paramReader, -1L);
    }

    public void setNCharacterStream(int paramInt, Reader paramReader, long paramLong) throws SQLException
    {
        setCharacterStream(paramInt, paramReader, paramLong);
    }

    public void setNCharacterStream(int paramInt, Reader paramReader) throws SQLException
    {
        setCharacterStream(paramInt, paramReader, -1L);
    }

    public void setNString(int paramInt, String paramString) throws SQLException
    {
        setString(paramInt, paramString);
    }

    public void setBlob(int paramInt, Blob paramBlob) throws SQLException
    {
        if (paramBlob == null)
            setNull(paramInt, Types.BLOB);
        else
            setBytes(paramInt, paramBlob.getBytes(1L, (int) paramBlob.length()));
    }

    public void setClob(int paramInt, Clob paramClob) throws SQLException
    {
        if (paramClob == null)
            setNull(paramInt, Types.CLOB);
        else
            setString(paramInt, paramClob.getSubString(1L, (int) paramClob.length()));
    }

    public void setBlob(int paramInt, InputStream paramInputStream, long paramLong) throws SQLException
    {
        setBinaryStream(paramInt, paramInputStream, paramLong);
    }

    public void setBlob(int paramInt, InputStream paramInputStream) throws SQLException
    {
        setBinaryStream(paramInt, paramInputStream, -1L);
    }

    public void setClob(int paramInt, Reader paramReader, long paramLong) throws SQLException
    {
        setCharacterStream(paramInt, paramReader, paramLong);
    }

    public void setClob(int paramInt, Reader paramReader) throws SQLException
    {
        setCharacterStream(paramInt, paramReader, -1L);
    }

    public void setNClob(int paramInt, NClob paramNClob) throws SQLException
    {
        setClob(paramInt, paramNClob);
    }

    public void setNClob(int paramInt, Reader paramReader, long paramLong) throws SQLException
    {
        setCharacterStream(paramInt, paramReader, paramLong);
    }

    public void setNClob(int paramInt, Reader paramReader) throws SQLException
    {
        setCharacterStream(paramInt, paramReader, -1L);
    }

    /**
     * By the value's class; other objects are sent as their toString() text.
     */
    public void setObject(int paramInt, Object paramObject) throws SQLException
    {
        if (paramObject == null) setNull(paramInt, Types.VARCHAR);
        else if (paramObject instanceof String) setString(paramInt, (String) paramObject);
        else if (paramObject instanceof Integer) setInt(paramInt, ((Integer) paramObject).intValue());
        else if ((paramObject instanceof Short) || (paramObject instanceof Byte)) setShort(paramInt, ((Number) paramObject).shortValue());
        else if (paramObject instanceof Long) setLong(paramInt, ((Long) paramObject).longValue());
        else if (paramObject instanceof Float) setFloat(paramInt, ((Float) paramObject).floatValue());
        else if (paramObject instanceof Double) setDouble(paramInt, ((Double) paramObject).doubleValue());
        else if (paramObject instanceof BigDecimal) setBigDecimal(paramInt, (BigDecimal) paramObject);
        else if (paramObject instanceof java.math.BigInteger) setBigDecimal(paramInt, new BigDecimal((java.math.BigInteger) paramObject));
        else if (paramObject instanceof Boolean) setBoolean(paramInt, ((Boolean) paramObject).booleanValue());
        else if (paramObject instanceof Date) setDate(paramInt, (Date) paramObject);
        else if (paramObject instanceof Time) setTime(paramInt, (Time) paramObject);
        else if (paramObject instanceof Timestamp) setTimestamp(paramInt, (Timestamp) paramObject);
        else if (paramObject instanceof java.util.Date) setTimestamp(paramInt, new Timestamp(((java.util.Date) paramObject).getTime()));
        else if (paramObject instanceof byte[]) setBytes(paramInt, (byte[]) paramObject);
        else if (paramObject instanceof Blob) setBlob(paramInt, (Blob) paramObject);
        else if (paramObject instanceof Clob) setClob(paramInt, (Clob) paramObject);
        else if (paramObject instanceof InputStream) setBinaryStream(paramInt, (InputStream) paramObject);
        else if (paramObject instanceof Reader) setCharacterStream(paramInt, (Reader) paramObject);
        else setString(paramInt, paramObject.toString());
    }

    /**
     * Converts the value to the java.sql.Types target first; paramInt3 is the scale of DECIMAL
     * and NUMERIC (negative keeps the value's own).
     */
    public void setObject(int paramInt1, Object paramObject, int paramInt2, int paramInt3) throws SQLException
    {
        if (paramObject == null)
        {
            setNull(paramInt1, paramInt2);
            return;
        }

        try
        {
            String str = paramObject instanceof Boolean ? (((Boolean) paramObject).booleanValue() ? "1" : "0")
                    : paramObject.toString().trim();
            Number localNumber = paramObject instanceof Number ? (Number) paramObject : null;

            switch (paramInt2)
            {
            case Types.BIT: case Types.BOOLEAN: case Types.TINYINT: case Types.SMALLINT:
                setShort(paramInt1, localNumber != null ? localNumber.shortValue()
                        : str.equalsIgnoreCase("true") ? 1 : str.equalsIgnoreCase("false") ? 0 : Short.parseShort(str));
                return;
            case Types.INTEGER: setInt(paramInt1, localNumber != null ? localNumber.intValue() : Integer.parseInt(str)); return;
            case Types.BIGINT: setLong(paramInt1, localNumber != null ? localNumber.longValue() : Long.parseLong(str)); return;
            case Types.REAL: setFloat(paramInt1, localNumber != null ? localNumber.floatValue() : Float.parseFloat(str)); return;
            case Types.FLOAT: case Types.DOUBLE: setDouble(paramInt1, localNumber != null ? localNumber.doubleValue() : Double.parseDouble(str)); return;
            case Types.DECIMAL: case Types.NUMERIC:
                BigDecimal localBigDecimal = paramObject instanceof BigDecimal ? (BigDecimal) paramObject : new BigDecimal(str);
                setBigDecimal(paramInt1, paramInt3 >= 0 ? localBigDecimal.setScale(paramInt3, BigDecimal.ROUND_HALF_UP) : localBigDecimal);
                return;
            case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR: case Types.LONGNVARCHAR:
                if (paramObject instanceof Clob) setClob(paramInt1, (Clob) paramObject);
                else setString(paramInt1, paramObject.toString());
                return;
            case Types.DATE:
                setDate(paramInt1, paramObject instanceof java.util.Date ? new Date(((java.util.Date) paramObject).getTime()) : Date.valueOf(str));
                return;
            case Types.TIME:
                setTime(paramInt1, paramObject instanceof java.util.Date ? new Time(((java.util.Date) paramObject).getTime()) : Time.valueOf(str));
                return;
            case Types.TIMESTAMP:
                setTimestamp(paramInt1, paramObject instanceof Timestamp ? (Timestamp) paramObject
                        : paramObject instanceof java.util.Date ? new Timestamp(((java.util.Date) paramObject).getTime()) : Timestamp.valueOf(str));
                return;
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
                if (paramObject instanceof byte[]) setBytes(paramInt1, (byte[]) paramObject);
                else if (paramObject instanceof Blob) setBlob(paramInt1, (Blob) paramObject);
                else setBytes(paramInt1, encode(paramObject.toString()));
                return;
            default:
                setObject(paramInt1, paramObject);
            }
        }
        catch (IllegalArgumentException localIllegalArgumentException)
        {
            throw new SQLException("Cannot convert " + paramObject + " to type " + paramInt2, "22018");
        }
    }

    public void setObject(int paramInt1, Object paramObject, int paramInt2) throws SQLException
    {
        setObject(paramInt1, paramObject, paramInt2, -1);
    }

    public void setRef(int paramInt, Ref paramRef) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setArray(int paramInt, Array paramArray) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setURL(int paramInt, URL paramURL) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setRowId(int paramInt, RowId paramRowId) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setSQLXML(int paramInt, SQLXML paramSQLXML) throws SQLException
    {
        throw new SQLException("Method not supported");
    }
}
