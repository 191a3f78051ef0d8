/*
 * Turns one SQL text into a reusable server statement and runs it with bound values. The
 * constructor rewrites the text, counts its markers, sizes three parallel per-parameter arrays
 * (typeCodes, lengths, values) and binds the statement either to a static package section or,
 * unless preparing is deferred, to a section it prepares at once. Every setter funnels into
 * setParameter, which fills one slot of those arrays. executePrepared reads the arrays to build a
 * single request chain, reads the reply, and leaves either a current result set or an update
 * count. executeBatch swaps saved array snapshots in one at a time and restores the caller's
 * arrays afterwards.
 */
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
    int releaseSection = 0;

    /**
     * The text after escape processing and whitespace collapsing; prepareSql sends exactly this
     * string, and recording and static lookup key on it.
     */
    protected String sql;

    /**
     * Fixed at construction from the processed text; it sizes the three per-parameter arrays and
     * bounds the index check in setParameter.
     */
    protected int parameterCount;

    /**
     * Per parameter: FD:OCA type (0 = not set), FD:OCA length, and the value bytes as they follow
     * the null indicator (null for an SQL NULL).
     */
    protected int[] typeCodes;

    /**
     * For a packed decimal this holds precision << 8 | scale, so 12.34 gives 4 << 8 | 2 = 1026; a
     * LOB holds 0x8004 whatever its size.
     */
    protected int[] lengths;

    /**
     * Setters always store a new array reference and never write into an existing entry, which is
     * what lets addBatch keep a shallow clone of this outer array.
     */
    protected byte[][] values;

    /**
     * True once the text is prepared in the current section.
     */
    protected boolean serverPrepared = false;

    /**
     * Uses forward-only, read-only cursors and the connection's hold-cursor default.
     */
    Db2PreparedStatement(Db2Connection connection, String sql) throws SQLException
    {
        this(connection, sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, connection.holdCursor);
    }

    /**
     * Keeps the connection's hold-cursor default and takes the cursor type and concurrency from
     * the caller.
     */
    Db2PreparedStatement(Db2Connection connection, String sql, int resultSetType,
            int resultSetConcurrency) throws SQLException
    {
        this(connection, sql, resultSetType, resultSetConcurrency, connection.holdCursor);
    }

    Db2PreparedStatement(Db2Connection connection, String sql, int resultSetType,
            int resultSetConcurrency, boolean holdCursor) throws SQLException
    {
        super(connection, resultSetType, resultSetConcurrency, holdCursor);
        this.prepared = true;
        this.sqlMode = 2;

        // Escape and whitespace rewriting both happen before the text is stored, so the marker
        // count and the text sent to the server come from the same string.
        if (this.escapeProcessing)
        {
            sql = this.connection.nativeSQL(sql);
        }

        if (this.connection.isRemoveSqlWhiteSpaces())
        {
            sql = Db2SqlUtil.collapseWhitespace(sql);
        }

        this.sql = sql;
        normalizeSql(sql);
        // Must run after the rewrites above; for example, WHERE A = ? AND B = 'x?' gives a count
        // of 1.
        this.parameterCount = countParameters(sql);
        this.typeCodes = new int[this.parameterCount];
        this.lengths = new int[this.parameterCount];
        this.values = new byte[this.parameterCount][];

        // use_static_sql: a text the static SQL class holds runs in its bound section of the
        // class's package, kept (keepOpen) instead of a section allocated on the connection.
        if (this.connection.staticSqlUsed)
        {
            // A null answer means the static class does not hold this text, and the statement
            // falls back to a section allocated on the connection.
            this.socketStream = this.connection.staticSql.getDb2SSInfo(this.sql);

            if (this.socketStream != null)
            {
                this.keepOpen = true;
                this.section = this.socketStream.getSectionNumber();
                // Package fields are padded to fixed widths of 18, 18 and 8 characters.
                this.packageCollectionId = Db2SqlUtil.padRight(this.connection.staticSql.getPackageCollectionId(), 18);
                this.packageName = Db2SqlUtil.padRight(this.connection.staticSql.getPackageName(), 18);
                this.consistencyToken = Db2SqlUtil.padRight(this.connection.staticSql.getConsToken(), 8);
                // Marking a bound static section as prepared keeps getParameterMetaData from
                // preparing it. executePrepared then takes its keepOpen branch and sends no
                // PRPSQLSTT.
                this.serverPrepared = true;
            }
        }

        // With deferral on, nothing is sent here. The first executePrepared, getMetaData or
        // getParameterMetaData call does the prepare instead.
        if (!this.connection.deferPps)
        {
            prepare();
        }
    }

    /**
     * Counts the '?' markers outside single-quoted literals, the scan of
     * Db2SqlUtil.buildCursorDeclaration.
     */
    static int countParameters(String sql)
    {
        int count = 0;
        boolean quoted = false;

        // Only the single quote toggles the literal state. A doubled '' inside a literal flips it
        // twice and leaves it quoted, so in 'it''s ?' the marker is not counted.
        for (int i = 0; i < sql.length(); i++)
        {
            char c = sql.charAt(i);

            if (c == '\'')
                quoted = !quoted;
            else if ((c == '?') && (!quoted))
                count++;
        }

        return count;
    }

    /**
     * Prepares (and, with auto_type_conversion, describes) the text in its own round trip. The
     * reply leaves the result columns in currentColumns and the parameters in cachedColumns.
     */
    protected synchronized void prepare() throws SQLException
    {
        try
        {
            // Streams are opened for the round trip and closed again by closeQuietly in the
            // finally block, whether the prepare succeeds or fails.
            openStreams();

            // The section is about to be reused, so any query still open on it is closed within
            // the same request.
            if (this.sectionOpen)
            {
                sendCloseQuery();
            }

            // Section 0 means none has been assigned yet. Once allocated, the number is kept for
            // the statement's later executes.
            if (this.section == 0)
            {
                this.section = this.connection.allocateCursor();
            }

            // Both descriptions are cleared so that the reply alone fills them. executing stays
            // false here, whereas the execute path sets it to true before its own prepare.
            this.currentColumns = null;
            this.cachedColumns = null;
            this.executing = false;

            // A bound static section is not prepared again, only its result columns described.
            if (this.keepOpen)
            {
                // A static section is already bound, so only a describe is sent, in a DSS of its
                // own with correlator 1.
                this.requestWriter.reset();
                int dss = this.requestWriter.beginDss(208, 1, 1);
                describeOutput();
                this.requestWriter.end(dss);
                flushRequest();
            }
            else
            {
                prepareSql(this.sql);
            }

            // checkReply throws on a negative SQLCODE before serverPrepared is set, so a failed
            // prepare leaves the statement unprepared.
            this.responseReader.readReply();
            checkReply("[PREPARE] ");
            this.serverPrepared = true;
        }
        catch (IOException e)
        {
            throw new Db2Exception(e);
        }
        finally
        {
            // If closing fails, its SQLException replaces any exception already leaving the try
            // block.
            closeQuietly();
        }
    }

    /**
     * DSCSQLSTT for the result columns of the section (TYPSQLDA 0, 4 on db2v81).
     */
    protected void describeOutput() throws IOException
    {
        // The caller must already have opened a DSS; this method ends only the command code point,
        // and prepare and executePrepared end the DSS themselves.
        int command = this.requestWriter.beginCodePoint(8200);
        sendSectionName(this.section);
        this.requestWriter.writeByteCodePoint(8518, this.connection.db2v81 ? 4 : 0);
        this.requestWriter.end(command);
    }

    /**
     * A close failure is rethrown as an SQLException that carries only the IOException's message.
     */
    private void closeQuietly() throws SQLException
    {
        try
        {
            closeStreams();
        }
        catch (IOException e)
        {
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * Only a negative SQLCODE fails; zero and positive warning codes pass without any report.
     */
    private void checkReply(String prefix) throws SQLException
    {
        if (this.responseReader.sqlCode < 0)
        {
            throw new SQLException(new StringBuffer().append(prefix)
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
        // Each unset slot (type 0) goes through defaultParameter, which throws 07001 in this class
        // before any I/O, while a subclass may fill the slot instead.
        for (int i = 0; i < this.parameterCount; i++)
        {
            if (this.typeCodes[i] == 0)
            {
                defaultParameter(i + 1);
            }
        }

        // CALL is refused on servers other than db2v81 before any request is built.
        if ((this.callStatement) && (!this.connection.db2v81))
        {
            throw new SQLException(
                    "[STATEMENT-EXECUTE] this db2 version does not allow CALL statements in this interface");
        }

        try
        {
            // Earlier results are dropped and the update count is set to -1 first, so a failed
            // execute never reports a stale count.
            clearResults();
            this.updateCount = -1;

            openStreams();
            // The buffer handed to the new result set below is reset before the request is sent.
            this.rowBuffer.reset();

            if (this.sectionOpen)
            {
                sendCloseQuery();
            }

            // Correlator 1 applies when the execute starts the chain; it becomes 2 when a describe
            // or prepare sits in front of it in the same flush.
            int correlator = 1;

            if (this.keepOpen)
            {
                this.requestWriter.reset();

                // A static query has its result columns described in front of its first open.
                if ((this.selectStatement) && (this.currentColumns == null))
                {
                    // The describe precedes the open only until currentColumns is filled; later
                    // executes of a static query send the open alone.
                    int dss = this.requestWriter.beginDss(208, 65, 1);
                    describeOutput();
                    this.requestWriter.end(dss);
                    correlator = 2;
                }
            }
            else if ((!this.serverPrepared) || (this.section == 0)
                    || (this.connectionId != this.connection.connectionId))
            {
                // Cleared before sending so that a failure in this path leaves the statement to
                // prepare again next time.
                this.serverPrepared = false;

                if (this.section == 0)
                {
                    this.section = this.connection.allocateCursor();
                }

                this.currentColumns = null;
                this.cachedColumns = null;
                this.executing = true;
                prepareSql(this.sql);
                correlator = 2;

                // With useCursorBlock set, the prepare is flushed and checked on its own. The
                // execute then begins a fresh chain, which is why the correlator drops back to 1.
                if (this.useCursorBlock)
                {
                    flushRequest();
                    this.responseReader.readReply();
                    checkReply("[PREPARE] ");
                    this.requestWriter.reset();
                    correlator = 1;
                }
            }
            else
            {
                // The text is already prepared in a valid section, so the chain begins directly
                // with the open or the execute.
                this.requestWriter.reset();
            }

            boolean hasParameters = this.parameterCount > 0;
            // A commit is chained only for autocommit statements that are not queries or CALLs;
            // queries and CALLs leave their commit to other code.
            boolean commit = (this.connection.autoCommit)
                    && (!this.selectStatement) && (!this.callStatement);

            // The second argument depends on what follows: 81 when an SQLDTA follows, 65 when only
            // a commit follows, and 1 when the DSS ends the chain. For example, an autocommit
            // INSERT with two markers gets 81 here.
            int dss = this.requestWriter.beginDss(208, hasParameters ? 81 : commit ? 65 : 1, correlator);

            if (this.selectStatement)
                sendOpenQuery();
            else
                executeSection(this.section);

            this.requestWriter.end(dss);

            if (hasParameters)
            {
                // Holds the index of the last LOB value, or -1 when there is none. For parameters
                // [int, blob, clob, int] it ends as 2.
                int lastExtData = -1;

                for (int m = 0; m < this.parameterCount; m++)
                {
                    if (isExtData(m))
                        lastExtData = m;
                }

                // The SQLDTA's second argument is 83 when EXTDTA follows, otherwise 67 before a
                // commit or 3 at the end of the chain.
                dss = this.requestWriter.beginDss(208, lastExtData >= 0 ? 83 : commit ? 67 : 3, correlator);
                sendParameterData();
                this.requestWriter.end(dss);

                // Values over 32767 bytes follow the SQLDTA as EXTDTA objects, in parameter
                // order: the null indicator 00, then the bytes.
                for (int m = 0; m <= lastExtData; m++)
                {
                    if (isExtData(m))
                    {
                        dss = this.requestWriter.beginDss(208, m < lastExtData ? 83 : commit ? 67 : 3, correlator);
                        int extData = this.requestWriter.beginCodePoint(5228);
                        this.requestWriter.writeByte(0);
                        this.requestWriter.writeBytes(this.values[m]);
                        this.requestWriter.end(extData);
                        this.requestWriter.end(dss);
                    }
                }
            }

            if (commit)
            {
                // The commit gets the next correlator and closes the chain.
                dss = this.requestWriter.beginDss(208, 1, correlator + 1);
                sendCommit();
                this.requestWriter.end(dss);
            }

            if ((this.callStatement) || (this.selectStatement))
            {
                // The caching flag is set only while the reply is read. It is cleared just after
                // the read and again in the finally block, so a failure cannot leave it set.
                this.cacheSpDataFlag = true;
                this.bindings = null;
            }

            flushRequest();

            // A CALL reply is read with readReplyCaching, while every other statement uses
            // readReply.
            if (this.callStatement)
                this.responseReader.readReplyCaching();
            else
                this.responseReader.readReply();

            this.cacheSpDataFlag = false;
            checkReply("[STATEMENT-EXECUTE] ");
            // Set only after the reply passed its check, so the next execute skips the prepare,
            // including the one sent in this chain.
            this.serverPrepared = true;

            // Recording happens only after a successful reply and never for CALL; it uses
            // staticParameters, which reads the description from this same reply.
            if ((this.connection.recordStaticSqlWriter != null) && (!this.callStatement))
            {
                this.connection.recordStaticSql(this.sql, staticParameters());
            }

            if (this.selectStatement)
            {
                // The new result set reads from rowBuffer, which was reset before this request.
                this.currentResultSet = new Db2ResultSet(this, this.currentColumns,
                        this.maxRows, this.rowBuffer);
                return true;
            }

            if (!this.callStatement)
            {
                // For a statement without a result set, the count comes from the parser's
                // getSqlErrd2 value for this reply.
                this.updateCount = this.responseReader.getSqlErrd2();
                return false;
            }

            // OUT values must be read here, before the finally block closes the streams.
            this.updateCount = 0;
            readOutParameters();

            // As Statement's CALL path: the first result set becomes current and borrows
            // rowBuffer when none was cached for it.
            if (this.resultSetCount == 0)
            {
                return false;
            }

            this.resultSetIndex = 0;
            // If the server already closed the first cursor, its rows are treated as exhausted
            // from the start.
            this.rowsExhausted = (!this.resultSetOpen[0]);
            this.currentColumns = (ColumnMetaData) this.resultSetMetadata.elementAt(0);

            // The first result set uses rowBuffer when no cached buffer came with it.
            if (this.rowBuffers[0] == null)
            {
                this.rowBuffers[0] = this.rowBuffer;
            }

            this.currentResultSet = new Db2ResultSet(this, this.currentColumns, this.maxRows,
                    this.rowBuffers[0], 0);
            return true;
        }
        catch (IOException e)
        {
            // Stream failures at any step surface as Db2Exception.
            throw new Db2Exception(e);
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
        // Each parameter takes five ints: SQLTYPE, length, CCSID, precision and scale, so 3
        // parameters take 15 slots.
        int[] description = new int[this.parameterCount * 5];
        // The server's description is used only when it covers exactly parameterCount entries.
        boolean described = (this.cachedColumns != null)
                && (this.cachedColumns.getColumnCount() == this.parameterCount);

        for (int i = 0; i < this.parameterCount; i++)
        {
            int offset = i * 5;

            if (described)
            {
                ColumnDescriptor column = this.cachedColumns.getColumn(i + 1);
                description[offset] = column.db2Type;
                description[offset + 1] = column.declaredLength;
                description[offset + 2] = column.ccsid;
                description[offset + 3] = column.precision;
                description[offset + 4] = column.scale;
                continue;
            }

            // The SQLTYPE whose FD:OCA type is the one of the value; character types carry the
            // connection CCSID, binary ones 65535.
            int typeCode = this.typeCodes[i] & ~1;
            description[offset + 2] = (typeCode >= 0x26) && (typeCode <= 0x2A) ? 65535
                    : (typeCode >= 0x30) && (typeCode <= 0x3A) ? this.connection.ccsid : 0;

            // Tries nullable SQLTYPEs 385, 389 … 969 and keeps the first whose FD:OCA type matches
            // the stored one. If none matches, the slot stays 0.
            for (int sqlType = 384; (sqlType <= 968) && (description[offset] == 0); sqlType += 4)
            {
                if (ColumnDescriptor.toTypeCode(sqlType | 1, this.lengths[i], description[offset + 2]) == this.typeCodes[i])
                {
                    description[offset] = sqlType | 1;
                }
            }

            description[offset + 1] = this.lengths[i];

            // Packed decimals split their FD:OCA length back into precision and scale, so 1026
            // gives 4 and 2.
            if (typeCode == 0x0E)
            {
                description[offset + 3] = this.lengths[i] >> 8;
                description[offset + 4] = this.lengths[i] & 0xFF;
            }
        }

        return description;
    }

    /**
     * Called for a parameter that was never set; Db2CallableStatement sends OUT parameters as
     * nulls of their registered type.
     */
    protected void defaultParameter(int parameterIndex) throws SQLException
    {
        // SQLSTATE 07001 applies to every unset parameter at execute or addBatch.
        throw new SQLException("Parameter " + parameterIndex + " is not set", "07001");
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
    private boolean isExtData(int index)
    {
        // Setters use 0xC8 for BLOB and 0xCA for CLOB, stored as 0xC9 and 0xCB. A NULL is never
        // EXTDTA, because it goes out as FF in the FDODTA.
        return (this.values[index] != null) && (this.typeCodes[index] >= 0xC8);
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

        int sqldta = this.requestWriter.beginCodePoint(9234);
        int part = this.requestWriter.beginCodePoint(16);

        // One length byte must hold 3 * count + 3, which is why a triplet carries at most 84
        // parameters (255 bytes). For 100 parameters, a 255-byte 76 triplet is followed by a
        // 51-byte 7F triplet.
        for (int k = 0; k < this.parameterCount; k += 84)
        {
            int count = Math.min(84, this.parameterCount - k);
            this.requestWriter.writeByte(3 * count + 3);
            this.requestWriter.writeByte(k == 0 ? 118 : 127);
            this.requestWriter.writeByte(208);

            for (int n = k; n < k + count; n++)
            {
                // Each entry is one type byte and a two-byte length, so a decimal's 0x0402 and a
                // LOB's 0x8004 both fit.
                this.requestWriter.writeByte(this.typeCodes[n]);
                this.requestWriter.writeShort(this.lengths[n]);
            }
        }

        // Both RLO triplets are fixed 6-byte sequences, written identically for every statement.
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
        this.requestWriter.end(part);

        part = this.requestWriter.beginCodePoint(5242);
        // The FDODTA group indicator is written before any value, and the per-parameter values
        // follow in index order.
        this.requestWriter.writeByte(0);

        for (int k = 0; k < this.parameterCount; k++)
        {
            // A null value sends FF with no bytes, and its type and length still come from
            // nullType.
            if (this.values[k] == null)
            {
                this.requestWriter.writeByte(255);
            }
            else
            {
                this.requestWriter.writeByte(0);

                // A LOB contributes only its 4-byte length here; its bytes follow as EXTDTA in
                // executePrepared.
                if (isExtData(k))
                    this.requestWriter.writeInt(this.values[k].length);
                else
                    this.requestWriter.writeBytes(this.values[k]);
            }
        }

        this.requestWriter.end(part);
        this.requestWriter.end(sqldta);
    }

    // ------------------------------------------------------------------ execution

    public synchronized ResultSet executeQuery() throws SQLException
    {
        if (this.connection.getTraceLevel() >= 2)
            this.connection.trace("executeQuery()", this);

        // Statements flagged as unknownType are refused before anything is sent.
        if (this.unknownType)
        {
            throw new Db2Exception(
                    "Invalid SQL statement type, executeQuery method can only be used for SQL statements that return at least one result set");
        }

        boolean hasResultSet = executePrepared();
        // The counter is incremented only after a successful execute.
        this.connection.incrementCounter();

        if (hasResultSet)
        {
            return this.currentResultSet;
        }

        // This exception comes after the statement has already run on the server.
        throw new Db2Exception("Statement.executeQuery method produced no result set");
    }

    public synchronized int executeUpdate() throws SQLException
    {
        if (this.connection.getTraceLevel() >= 2)
            this.connection.trace("executeUpdate()", this);

        // Queries are rejected before anything is sent; other statements run even if they turn out
        // to yield a result set.
        if (this.selectStatement)
        {
            throw new Db2Exception(
                    "Invalid SQL statement type, executeUpdate method can only be used for SQL statements that do not return a result set");
        }

        boolean hasResultSet = executePrepared();
        this.connection.incrementCounter();

        // A CALL that returns result sets has already run when this exception is thrown.
        if (hasResultSet)
        {
            throw new Db2Exception("Statement.executeUpdate() - produced no update count");
        }

        return this.updateCount;
    }

    public synchronized boolean execute() throws SQLException
    {
        if (this.connection.getTraceLevel() >= 2)
            this.connection.trace("execute()", this);

        boolean hasResultSet = executePrepared();
        this.connection.incrementCounter();
        return hasResultSet;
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

        // Unset parameters fail here, at addBatch, rather than later during executeBatch.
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

        // Each entry holds a snapshot of the three arrays. Because setters replace entries rather
        // than write into them, later setXxx calls or clearParameters leave queued sets unchanged.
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

        // The caller's arrays are saved so that the statement's own parameter values survive the
        // batch.
        int[] savedTypeCodes = this.typeCodes;
        int[] savedLengths = this.lengths;
        byte[][] savedValues = this.values;
        int[] updateCounts = new int[this.batchStatements.size()];
        String messages = null;

        try
        {
            for (int i = 0; i < updateCounts.length; i++)
            {
                Object[] parameterSet = (Object[]) this.batchStatements.elementAt(i);
                // executePrepared reads only these fields, so swapping them in makes it send the
                // queued set.
                this.typeCodes = (int[]) parameterSet[0];
                this.lengths = (int[]) parameterSet[1];
                this.values = (byte[][]) parameterSet[2];

                try
                {
                    executePrepared();
                    this.connection.incrementCounter();
                    updateCounts[i] = this.updateCount;
                }
                catch (SQLException e)
                {
                    // When isBatchExecuteStop is false, the batch ends at the first failure. A
                    // failure at i = 2 reports two counts, and a failure at i = 0 reports null
                    // counts.
                    if (!this.connection.isBatchExecuteStop())
                    {
                        int[] counts = new int[i];
                        System.arraycopy(updateCounts, 0, counts, 0, i);
                        throw new BatchUpdateException(e.getMessage(),
                                e.getSQLState(),
                                e.getErrorCode(), i == 0 ? null : counts);
                    }

                    updateCounts[i] = EXECUTE_FAILED;
                    // Messages are appended directly one after another, with no separator.
                    messages = (messages == null ? "" : messages) + e.getMessage();
                }
            }
        }
        finally
        {
            // Restored in the finally block whether the loop finishes or throws.
            this.typeCodes = savedTypeCodes;
            this.lengths = savedLengths;
            this.values = savedValues;
        }

        // Reached only when the loop did not throw, so a batch stopped at its first failure stays
        // queued.
        clearBatch();

        if (messages != null)
        {
            // In continue mode, failed entries hold EXECUTE_FAILED and every other entry holds its
            // own update count.
            throw new BatchUpdateException(messages, updateCounts);
        }

        return updateCounts;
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

        // A deferred statement is prepared on demand; for a static section, prepare only describes
        // the result columns.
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
        // Prepares only when nothing is cached, the statement was never prepared, and auto type
        // conversion is on, so plain deferred statements stay unprepared.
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

        ColumnMetaData metaData = new ColumnMetaData(this.connection);

        for (int i = 0; i < this.parameterCount; i++)
        {
            // A parameter that was never set has type 0, which setDescriptor receives as it
            // stands.
            ColumnDescriptor column = new ColumnDescriptor(String.valueOf(i + 1),
                    "", null, this.lengths[i], 0, 0, 0, this.connection.ccsid, true,
                    this.connection.typdefCode, this.connection.serverCcsidSbc);
            column.setDescriptor(this.typeCodes[i], this.lengths[i], true);
            metaData.addColumn(column);
        }

        return metaData;
    }

    public synchronized void close() throws SQLException
    {
        // Cleared first, so nothing treats the section as prepared once the statement is closed.
        this.serverPrepared = false;
        super.close();
    }

    protected void resetState()
    {
        // Fresh arrays of zeros mark every parameter as unset, and the arrays held by queued batch
        // entries are left untouched.
        this.typeCodes = new int[this.parameterCount];
        this.lengths = new int[this.parameterCount];
        this.values = new byte[this.parameterCount][];
    }

    public void clearParameters() throws SQLException
    {
        resetState();
    }

    // The Statement methods that take SQL text do not apply to a prepared statement.
    public ResultSet executeQuery(String sql) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public int executeUpdate(String sql) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public boolean execute(String sql) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void addBatch(String sql) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    // ------------------------------------------------------------------ parameter encoding

    /**
     * Stores one parameter: FD:OCA type (made nullable), length and value bytes (null = NULL).
     */
    protected void setParameter(int parameterIndex, int typeCode, int length, byte[] value)
            throws SQLException
    {
        if ((parameterIndex < 1) || (parameterIndex > this.parameterCount))
        {
            // SQLSTATE 07009 covers indexes outside 1..parameterCount, and 0 among them.
            throw new SQLException("Invalid parameter index " + parameterIndex, "07009");
        }

        // Setting bit 1 makes the type nullable, so 0x02 is stored as 0x03. This is why every
        // parameter can carry a null indicator.
        this.typeCodes[parameterIndex - 1] = typeCode | 1;
        this.lengths[parameterIndex - 1] = length;
        this.values[parameterIndex - 1] = value;
    }

    private static byte[] bigEndian(long value, int length)
    {
        // Writes the low-order bytes, most significant first, so 258 with length 2 gives 01 02 and
        // -1 with length 4 gives FF FF FF FF; any higher bytes are dropped.
        byte[] bytes = new byte[length];

        for (int i = length - 1; i >= 0; i--)
        {
            bytes[i] = (byte) value;
            value >>= 8;
        }

        return bytes;
    }

    /**
     * A varying value: a 2-byte length, then the bytes.
     */
    private static byte[] varying(byte[] value)
    {
        // The two-byte prefix fits because callers pass at most 32767 bytes; three bytes become 00
        // 03 followed by the bytes.
        byte[] bytes = new byte[value.length + 2];
        bytes[0] = (byte) (value.length >> 8);
        bytes[1] = (byte) value.length;
        System.arraycopy(value, 0, bytes, 2, value.length);
        return bytes;
    }

    private byte[] encode(String text)
    {
        // Text is converted with the connection CCSID, so a byte length can differ from the
        // character count.
        return CharConverter.encode(this.connection.ccsid, text.toCharArray());
    }

    /**
     * FD:OCA type and length sent for a NULL of the given java.sql.Types type.
     */
    static int[] nullType(int sqlType)
    {
        switch (sqlType)
        {
        case Types.INTEGER: return new int[] { 0x02, 4 };
        case Types.BIT: case Types.BOOLEAN: case Types.TINYINT: case Types.SMALLINT: return new int[] { 0x04, 2 };
        case Types.BIGINT: return new int[] { 0x16, 8 };
        case Types.REAL: return new int[] { 0x0C, 4 };
        case Types.FLOAT: case Types.DOUBLE: return new int[] { 0x0A, 8 };
        // Typed NULL decimals are sent as precision 31, scale 0, which is 7936.
        case Types.DECIMAL: case Types.NUMERIC: return new int[] { 0x0E, 31 << 8 };
        case Types.DATE: return new int[] { 0x20, 10 };
        case Types.TIME: return new int[] { 0x22, 8 };
        case Types.TIMESTAMP: return new int[] { 0x24, 26 };
        case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: return new int[] { 0x28, 1 };
        // Any type not listed, CLOB and the character types included, becomes a nullable varchar
        // of length 1.
        default: return new int[] { 0x32, 1 };
        }
    }

    public void setNull(int parameterIndex, int sqlType) throws SQLException
    {
        int[] type = nullType(sqlType);
        setParameter(parameterIndex, type[0], type[1], null);
    }

    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException
    {
        // typeName is ignored; only the Types code picks the null's type.
        setNull(parameterIndex, sqlType);
    }

    public void setBoolean(int parameterIndex, boolean x) throws SQLException
    {
        // Booleans become SMALLINT values 1 or 0.
        setShort(parameterIndex, (short) (x ? 1 : 0));
    }

    public void setByte(int parameterIndex, byte x) throws SQLException
    {
        setShort(parameterIndex, x);
    }

    public void setShort(int parameterIndex, short x) throws SQLException
    {
        setParameter(parameterIndex, 0x04, 2, bigEndian(x, 2));
    }

    public void setInt(int parameterIndex, int x) throws SQLException
    {
        setParameter(parameterIndex, 0x02, 4, bigEndian(x, 4));
    }

    public void setLong(int parameterIndex, long x) throws SQLException
    {
        setParameter(parameterIndex, 0x16, 8, bigEndian(x, 8));
    }

    public void setFloat(int parameterIndex, float x) throws SQLException
    {
        setParameter(parameterIndex, 0x0C, 4, Db2SqlUtil.encodeIbmFloat(x));
    }

    public void setDouble(int parameterIndex, double x) throws SQLException
    {
        setParameter(parameterIndex, 0x0A, 8, Db2SqlUtil.encodeIbmDouble(x));
    }

    /**
     * Packed decimal of the value's own precision and scale (at most 31 digits), FD:OCA length
     * precision << 8 | scale.
     */
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException
    {
        if (x == null)
        {
            setNull(parameterIndex, Types.DECIMAL);
            return;
        }

        // A negative scale is raised to 0, which never rounds, so 1.2E+3 becomes 1200 with scale
        // 0.
        if (x.scale() < 0)
        {
            x = x.setScale(0);
        }

        String digits = x.unscaledValue().abs().toString();
        // Precision must cover at least one digit before the point. For 0.05, the unscaled value
        // is 5 and the scale is 2, so precision is 3 and the digits are padded to 005.
        int precision = Math.max(digits.length(), x.scale() + 1);

        if (precision > 31)
        {
            // SQLSTATE 22003 applies; the digit count is checked after the scale is adjusted.
            throw new SQLException("Decimal value exceeds 31 digits: " + x, "22003");
        }

        while (digits.length() < precision)
        {
            digits = "0" + digits;
        }

        setParameter(parameterIndex, 0x0E, precision << 8 | x.scale(),
                Db2SqlUtil.packDecimalString(digits, x.signum()));
    }

    /**
     * VARCHAR in the connection CCSID, CLOB (sent as EXTDTA) above 32767 bytes; the FD:OCA length
     * is the byte length (at least 1).
     */
    public void setString(int parameterIndex, String x) throws SQLException
    {
        if (x == null)
        {
            setNull(parameterIndex, Types.VARCHAR);
            return;
        }

        byte[] bytes = encode(x);

        // Above 32767 bytes the text goes as a CLOB sent as EXTDTA. An empty string still declares
        // length 1 while its value is just the prefix 00 00.
        if (bytes.length > 32767)
            setParameter(parameterIndex, 0xCA, 0x8004, bytes);
        else
            setParameter(parameterIndex, 0x32, Math.max(1, bytes.length), varying(bytes));
    }

    /**
     * VARBYTES, BLOB (sent as EXTDTA) above 32767 bytes.
     */
    public void setBytes(int parameterIndex, byte[] x) throws SQLException
    {
        if (x == null)
        {
            setNull(parameterIndex, Types.VARBINARY);
            return;
        }

        // Same split as setString, except the bytes are sent raw and not converted with the CCSID.
        if (x.length > 32767)
            setParameter(parameterIndex, 0xC8, 0x8004, x);
        else
            setParameter(parameterIndex, 0x28, Math.max(1, x.length), varying(x));
    }

    private static Calendar calendarFor(java.util.Date date, Calendar cal)
    {
        // The caller's Calendar is cloned so that setTime does not change it; without one, the
        // default time zone is used.
        Calendar calendar = cal == null ? Calendar.getInstance()
                : (Calendar) cal.clone();
        calendar.setTime(date);
        return calendar;
    }

    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException
    {
        if (x == null)
        {
            setNull(parameterIndex, Types.DATE);
            return;
        }

        Calendar c = calendarFor(x, cal);
        setParameter(parameterIndex, 0x20, 10, encode(String.format("%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))));
    }

    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException
    {
        if (x == null)
        {
            setNull(parameterIndex, Types.TIME);
            return;
        }

        Calendar c = calendarFor(x, cal);
        setParameter(parameterIndex, 0x22, 8, encode(String.format("%02d:%02d:%02d",
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND))));
    }

    /**
     * The DB2 form yyyy-mm-dd-hh.mm.ss.ffffff (microseconds, 26 characters).
     */
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)
            throws SQLException
    {
        if (x == null)
        {
            setNull(parameterIndex, Types.TIMESTAMP);
            return;
        }

        Calendar c = calendarFor(x, cal);
        // Nanoseconds are truncated to microseconds, so 123456789 ns is written as 123456.
        setParameter(parameterIndex, 0x24, 26, encode(String.format(
                "%04d-%02d-%02d-%02d.%02d.%02d.%06d", c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND),
                x.getNanos() / 1000)));
    }

    public void setDate(int parameterIndex, Date x) throws SQLException
    {
        setDate(parameterIndex, x, null);
    }

    public void setTime(int parameterIndex, Time x) throws SQLException
    {
        setTime(parameterIndex, x, null);
    }

    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException
    {
        setTimestamp(parameterIndex, x, null);
    }

    /**
     * Reads at most length bytes (all when negative).
     */
    static byte[] readBytes(InputStream in, long length) throws SQLException
    {
        try
        {
            // When the stream ends early, fewer bytes than length come back.
            return length < 0 ? in.readAllBytes() : in.readNBytes((int) length);
        }
        catch (IOException e)
        {
            throw new Db2Exception(e);
        }
    }

    /**
     * Reads at most length characters (all when negative).
     */
    static String readChars(Reader reader, long length) throws SQLException
    {
        try
        {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[8192];
            int count;

            // A length of 0 reads nothing and a negative length reads to the end. With length
            // 10000, the first read asks for 8192 characters and the second for 1808.
            while ((length != 0)
                    && ((count = reader.read(buffer, 0, length < 0 ? buffer.length
                            : (int) Math.min(buffer.length, length))) > 0))
            {
                text.append(buffer, 0, count);

                if (length > 0)
                    length -= count;
            }

            return text.toString();
        }
        catch (IOException e)
        {
            throw new Db2Exception(e);
        }
    }

    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException
    {
        if (x == null)
            setNull(parameterIndex, Types.VARBINARY);
        else
            setBytes(parameterIndex, readBytes(x, length));
    }

    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException
    {
        if (reader == null)
            setNull(parameterIndex, Types.VARCHAR);
        else
            setString(parameterIndex, readChars(reader, length));
    }

    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException
    {
        // The stream is decoded as US-ASCII and then sent like any other string.
        setCharacterStream(parameterIndex, x == null ? null
                : new InputStreamReader(x, java.nio.charset.StandardCharsets.US_ASCII), length);
    }

    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException
    {
        // UTF-16BE uses two bytes per character, so the byte length is halved to a character
        // count.
        setCharacterStream(parameterIndex, x == null ? null
                : new InputStreamReader(x, java.nio.charset.StandardCharsets.UTF_16BE), length / 2);
    }

    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException
    {
        setBinaryStream(parameterIndex, x, (long) length);
    }

    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException
    {
        setBinaryStream(parameterIndex, x, -1L);
    }

    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException
    {
        setAsciiStream(parameterIndex, x, (long) length);
    }

    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException
    {
        setAsciiStream(parameterIndex, x, -1L);
    }

    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException
    {
        setCharacterStream(parameterIndex, reader, (long) length);
    }

    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException
    {
        setCharacterStream(parameterIndex, reader, -1L);
    }

    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException
    {
        setCharacterStream(parameterIndex, value, length);
    }

    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException
    {
        setCharacterStream(parameterIndex, value, -1L);
    }

    public void setNString(int parameterIndex, String value) throws SQLException
    {
        setString(parameterIndex, value);
    }

    public void setBlob(int parameterIndex, Blob x) throws SQLException
    {
        if (x == null)
            setNull(parameterIndex, Types.BLOB);
        else
            setBytes(parameterIndex, x.getBytes(1L, (int) x.length()));
    }

    public void setClob(int parameterIndex, Clob x) throws SQLException
    {
        if (x == null)
            setNull(parameterIndex, Types.CLOB);
        else
            setString(parameterIndex, x.getSubString(1L, (int) x.length()));
    }

    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException
    {
        setBinaryStream(parameterIndex, inputStream, length);
    }

    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException
    {
        setBinaryStream(parameterIndex, inputStream, -1L);
    }

    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException
    {
        setCharacterStream(parameterIndex, reader, length);
    }

    public void setClob(int parameterIndex, Reader reader) throws SQLException
    {
        setCharacterStream(parameterIndex, reader, -1L);
    }

    public void setNClob(int parameterIndex, NClob value) throws SQLException
    {
        setClob(parameterIndex, value);
    }

    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException
    {
        setCharacterStream(parameterIndex, reader, length);
    }

    public void setNClob(int parameterIndex, Reader reader) throws SQLException
    {
        setCharacterStream(parameterIndex, reader, -1L);
    }

    /**
     * By the value's class; other objects are sent as their toString() text.
     */
    public void setObject(int parameterIndex, Object x) throws SQLException
    {
        // The checks run in order, so Date, Time and Timestamp, all subclasses of java.util.Date,
        // are matched before the plain java.util.Date case turns a value into a timestamp.
        if (x == null) setNull(parameterIndex, Types.VARCHAR);
        else if (x instanceof String) setString(parameterIndex, (String) x);
        else if (x instanceof Integer) setInt(parameterIndex, ((Integer) x).intValue());
        else if ((x instanceof Short) || (x instanceof Byte)) setShort(parameterIndex, ((Number) x).shortValue());
        else if (x instanceof Long) setLong(parameterIndex, ((Long) x).longValue());
        else if (x instanceof Float) setFloat(parameterIndex, ((Float) x).floatValue());
        else if (x instanceof Double) setDouble(parameterIndex, ((Double) x).doubleValue());
        else if (x instanceof BigDecimal) setBigDecimal(parameterIndex, (BigDecimal) x);
        else if (x instanceof java.math.BigInteger) setBigDecimal(parameterIndex, new BigDecimal((java.math.BigInteger) x));
        else if (x instanceof Boolean) setBoolean(parameterIndex, ((Boolean) x).booleanValue());
        else if (x instanceof Date) setDate(parameterIndex, (Date) x);
        else if (x instanceof Time) setTime(parameterIndex, (Time) x);
        else if (x instanceof Timestamp) setTimestamp(parameterIndex, (Timestamp) x);
        else if (x instanceof java.util.Date) setTimestamp(parameterIndex, new Timestamp(((java.util.Date) x).getTime()));
        else if (x instanceof byte[]) setBytes(parameterIndex, (byte[]) x);
        else if (x instanceof Blob) setBlob(parameterIndex, (Blob) x);
        else if (x instanceof Clob) setClob(parameterIndex, (Clob) x);
        else if (x instanceof InputStream) setBinaryStream(parameterIndex, (InputStream) x);
        else if (x instanceof Reader) setCharacterStream(parameterIndex, (Reader) x);
        else setString(parameterIndex, x.toString());
    }

    /**
     * Converts the value to the java.sql.Types target first; scaleOrLength is the scale of DECIMAL
     * and NUMERIC (negative keeps the value's own).
     */
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException
    {
        if (x == null)
        {
            setNull(parameterIndex, targetSqlType);
            return;
        }

        try
        {
            // A Boolean becomes the text 1 or 0, and any other value becomes its trimmed toString;
            // Numbers are also kept as they are for the numeric cases.
            String text = x instanceof Boolean ? (((Boolean) x).booleanValue() ? "1" : "0")
                    : x.toString().trim();
            Number number = x instanceof Number ? (Number) x : null;

            switch (targetSqlType)
            {
            case Types.BIT: case Types.BOOLEAN: case Types.TINYINT: case Types.SMALLINT:
                // Boolean true is not a Number, so its text "1" reaches parseShort; a String such
                // as "TRUE" matches the case-insensitive check.
                setShort(parameterIndex, number != null ? number.shortValue()
                        : text.equalsIgnoreCase("true") ? 1 : text.equalsIgnoreCase("false") ? 0 : Short.parseShort(text));
                return;
            case Types.INTEGER: setInt(parameterIndex, number != null ? number.intValue() : Integer.parseInt(text)); return;
            case Types.BIGINT: setLong(parameterIndex, number != null ? number.longValue() : Long.parseLong(text)); return;
            case Types.REAL: setFloat(parameterIndex, number != null ? number.floatValue() : Float.parseFloat(text)); return;
            case Types.FLOAT: case Types.DOUBLE: setDouble(parameterIndex, number != null ? number.doubleValue() : Double.parseDouble(text)); return;
            case Types.DECIMAL: case Types.NUMERIC:
                BigDecimal decimal = x instanceof BigDecimal ? (BigDecimal) x : new BigDecimal(text);
                // Rounds half up to the requested scale, so 2.345 with scale 2 becomes 2.35.
                setBigDecimal(parameterIndex, scaleOrLength >= 0 ? decimal.setScale(scaleOrLength, BigDecimal.ROUND_HALF_UP) : decimal);
                return;
            case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR: case Types.LONGNVARCHAR:
                // Character targets send a Clob's whole content, or any other object as its
                // untrimmed toString.
                if (x instanceof Clob) setClob(parameterIndex, (Clob) x);
                else setString(parameterIndex, x.toString());
                return;
            case Types.DATE:
                // Text must be in yyyy-mm-dd form for Date.valueOf, or the catch below reports
                // 22018.
                setDate(parameterIndex, x instanceof java.util.Date ? new Date(((java.util.Date) x).getTime()) : Date.valueOf(text));
                return;
            case Types.TIME:
                setTime(parameterIndex, x instanceof java.util.Date ? new Time(((java.util.Date) x).getTime()) : Time.valueOf(text));
                return;
            case Types.TIMESTAMP:
                setTimestamp(parameterIndex, x instanceof Timestamp ? (Timestamp) x
                        : x instanceof java.util.Date ? new Timestamp(((java.util.Date) x).getTime()) : Timestamp.valueOf(text));
                return;
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
                if (x instanceof byte[]) setBytes(parameterIndex, (byte[]) x);
                else if (x instanceof Blob) setBlob(parameterIndex, (Blob) x);
                else setBytes(parameterIndex, encode(x.toString()));
                return;
            default:
                // Any other target type falls back to the by-class mapping.
                setObject(parameterIndex, x);
            }
        }
        catch (IllegalArgumentException e)
        {
            // NumberFormatException and the valueOf parse failures are subclasses of
            // IllegalArgumentException, so each reports SQLSTATE 22018.
            throw new SQLException("Cannot convert " + x + " to type " + targetSqlType, "22018");
        }
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException
    {
        // A scale of -1 keeps a decimal's own scale.
        setObject(parameterIndex, x, targetSqlType, -1);
    }

    public void setRef(int parameterIndex, Ref x) throws SQLException
    {
        // Each of the remaining setters throws before touching any parameter slot.
        throw new SQLException("Method not supported");
    }

    public void setArray(int parameterIndex, Array x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setURL(int parameterIndex, URL x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setRowId(int parameterIndex, RowId x) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException
    {
        throw new SQLException("Method not supported");
    }
}
