/*
 * Runs SQL text for JDBC callers on a DB2 server. Each execute classifies the text, takes a cursor
 * section from the connection, queues prepare, open, execute or commit requests through a
 * RequestWriter, flushes them and reads the reply with a DdmReplyParser that fills this
 * statement's result fields. Every public operation brackets its traffic with openStreams and a
 * closeStreams in a finally block, and the request helpers only work between those two calls.
 * fetchData, scrollFetch, positionRow and positionAfterLast serve later row requests on the open
 * cursor, and getMoreResults steps through stored-procedure result sets. bindPackage lays out the
 * server package with up to 256 cursor sections plus procedure and LOB helper statements, and
 * section flags kept on the connection tie prepares, commits, rollbacks and close together.
 */
package hit.db2sql;

import java.io.DataInputStream;
import java.io.IOException;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Vector;

/**
 * section and closed are read and written here but declared in ColumnValueBase; a section of 0
 * means this statement holds no cursor, and close, finalize, sendCloseQuery and closeStatement all
 * test it before contacting the server.
 */
public class DB2Statement extends ColumnValueBase implements Statement
{
    /**
     * Set only by the constructor from the requested type and server level; scrollable decides
     * whether setFetchSize and getFetchSize use scrollFetchSize, and both flags decide the cursor
     * attributes prepareSql sends.
     */
    protected boolean scrollable;

    protected boolean updatable;

    /**
     * May differ from what the caller asked for, because the constructor substitutes a supported
     * type; getResultSetType returns the substituted value.
     */
    protected int resultSetType;

    protected int resultSetConcurrency;

    /**
     * Null until the first addBatch and again after clearBatch; executeBatch throws when it finds
     * null.
     */
    protected Vector batchStatements = null;

    protected Db2Connection connection = null;

    /**
     * Reply-side buffer: openStreams attaches the connection's socket input stream to it and gives
     * it to a new DdmReplyParser.
     */
    protected ConnectionHandle sendBuffer = null;

    /**
     * Replaced by a new parser in every openStreams and set to null by closeStreams, so any helper
     * that calls setExpectSqlCard or readReply must run between the two.
     */
    protected DdmReplyParser responseReader = null;

    /**
     * Built on the first openStreams and afterwards only reset; closeStreams closes it but keeps
     * the reference, so the next openStreams takes its reset branch.
     */
    protected RequestWriter requestWriter = null;

    protected Db2ResultSet currentResultSet = null;

    /**
     * Number of stored-procedure result sets of the last CALL; zero, as clearResults leaves it,
     * selects the single-cursor paths of sendCloseQuery, continueQuery and needsClose.
     */
    protected int resultSetCount = 0;

    /**
     * 0-based index of the result set currently exposed; getMoreResults advances it and
     * continueQuery uses it to pick the cursor-naming bytes.
     */
    protected int resultSetIndex = 0;

    /**
     * -1 means no update count; a CALL sets 0 and any other non-query sets the count taken from
     * the reply.
     */
    protected int updateCount = -1;

    protected int cursorState = 0;

    protected int holdType = 11;

    /**
     * True while the server holds an open cursor for section; executeInternal closes such a cursor
     * before reusing the section, and sendCloseQuery clears it on its single-cursor path.
     */
    protected boolean sectionOpen = false;

    /**
     * Column description of the cursor being read; for CALL results it is taken from
     * resultSetMetadata at resultSetIndex, and fetchData and close read its outputCount.
     */
    protected ColumnMetaData currentColumns = null;

    protected ColumnMetaData cachedColumns = null;

    protected Vector resultSetMetadata = null;

    /**
     * One entry per stored-procedure result set: sendCloseQuery clears an entry as soon as it
     * queues that set's close, and rowsExhausted is derived from the entry when the set becomes
     * current.
     */
    protected boolean[] resultSetOpen = null;

    protected String[] cursorNames = null;

    /**
     * Row buffer per result set; executeInternal gives the first set rowBuffer when its slot is
     * null.
     */
    protected ConnectionHandle[] rowBuffers = null;

    protected boolean initialized = false;

    /**
     * normalizeSql first clears selectStatement, callStatement and unknownType and then sets
     * exactly one of them from the leading keyword.
     */
    protected boolean selectStatement = false;

    protected boolean unknownType = false;

    protected boolean callStatement = false;

    /**
     * Decided anew by every prepareSql; when true the SQL text DSS is chained and a describe
     * request follows it.
     */
    protected boolean useCursorBlock = false;

    protected boolean hasParameters = false;

    /**
     * Reply block size in bytes; 0 means not yet computed, and each request builder calls
     * computeBlockSize only then, so the first computed value is reused for later requests. It
     * stays between 1024 and 32767.
     */
    protected int fetchBufferSize = 0;

    /**
     * Rows per block used by computeBlockSize when nonzero; setFetchSize changes scrollFetchSize,
     * not this field.
     */
    protected int fetchSizeSetting = 0;

    /**
     * Copied from the connection at construction and refreshed by every prepareSql.
     */
    protected int connectionId;

    /**
     * Set by executeInternal before its requests; while true, prepareSql queues without flushing,
     * and openQuery and executeAndCommit append to the same request instead of resetting it, so
     * prepare and open or execute go out in one flush.
     */
    protected boolean executing = false;

    /**
     * When true, releaseStatement keeps the section on this statement, and close first turns
     * keep-alive off on socketStream.
     */
    protected boolean keepOpen = false;

    protected boolean flushPending = false;

    protected boolean closedFlag = false;

    protected SocketStream socketStream;

    /**
     * The collection, package name and consistency token are repeated in every section name
     * written by sendSectionName and in the bind requests.
     */
    protected String packageCollectionId;

    /**
     * Chosen by the connection according to holdable, which is fixed at construction.
     */
    protected String packageName;

    protected String consistencyToken;

    /**
     * Decides getResultSetHoldability, and lets close send the cursor close even after a commit or
     * rollback has set the section flag.
     */
    protected boolean holdable;

    /**
     * Written unchanged into close, continue and scroll requests on newer servers.
     */
    protected byte[] continuationToken;

    /**
     * Rows per scroll block; 64 unless setFetchSize on a scrollable statement of a newer server
     * changes it within 1 to 1000.
     */
    protected int scrollFetchSize = 64;

    /**
     * Rows actually requested per scroll block: set at each open from scrollFetchSize capped by
     * maxRows, then reused by scrollFetch and positionRow.
     */
    protected int scrollFetchCount;

    protected Vector bindings;

    /**
     * The constructor sets 1; prepareSql only turns on the describe path for the values 2 and 3.
     */
    protected int sqlMode;

    /**
     * Seconds, kept non-negative by setQueryTimeout; openStreams applies it to the connection
     * before each exchange because the timeout is set on the connection object rather than per
     * request.
     */
    protected int queryTimeout = 0;

    /**
     * Rows of the current cursor: created with capacity 1000 on the first openStreams, reset
     * before each execute, and replaced by the caller's buffer in fetchData.
     */
    protected ConnectionHandle rowBuffer;

    protected ConnectionHandle scrollBuffer = null;

    protected DB2Statement owner = null;

    private int maxFieldSize = 0;

    /**
     * 0 means no limit; a positive value caps the rows per fetch block and per scroll block, and
     * is passed to each Db2ResultSet.
     */
    protected int maxRows = 0;

    /**
     * When true, executeInternal rewrites the text through connection.nativeSQL before classifying
     * it.
     */
    protected boolean escapeProcessing = true;

    /**
     * Once true, fetchData returns null without contacting the server; clearResults clears it at
     * each execute, and the CALL path sets it per result set.
     */
    protected boolean rowsExhausted = false;

    /**
     * True only on Db2PreparedStatement instances: the parser then casts to it on ENDQRYRM.
     */
    protected boolean prepared = false;

    /**
     * Set by the parser when the server ended the query (ENDQRYRM, or an SQLCA in the first
     * QRYDTA); cleared at each execute.
     */
    protected boolean queryEnded = false;

    /**
     * When set, each EXTDTA of a reply is appended to bindings instead of replacing scrollBuffer.
     */
    protected boolean cacheSpDataFlag = false;

    /**
     * Cursor-naming bytes per stored-procedure result set, filled by the parser from PKGSNLST.
     */
    protected Vector resultSets = null;

    protected int handle = 0;

    /**
     * Head of this statement's warning chain; the constructor's substitution warnings go to
     * connection.addWarning, not to addWarning here.
     */
    protected SQLWarning warnings = null;

    protected boolean poolable = false;

    protected boolean closeOnCompletion = false;

    /**
     * Forward-only, read-only statement; holdability comes from the connection's holdCursor
     * through the three-argument constructor.
     */
    DB2Statement(Db2Connection connection)
    {
        this(connection, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    /**
     * Holdability defaults to connection.holdCursor.
     */
    DB2Statement(Db2Connection connection, int resultSetType, int resultSetConcurrency)
    {
        this(connection, resultSetType, resultSetConcurrency, connection.holdCursor);
    }

    /**
     * Adjusts the requested JDBC type and concurrency to what the server level supports, adding a
     * warning on the connection whenever it substitutes a value. initialized is set last, so
     * closeStatement ignores a half-built object.
     */
    DB2Statement(Db2Connection connection, int resultSetType, int resultSetConcurrency,
            boolean holdable)
    {
        this.connection = connection;
        this.connectionId = this.connection.connectionId;
        this.packageCollectionId = this.connection.packageCollectionId;
        this.consistencyToken = this.connection.consistencyToken;
        this.holdable = holdable;
        // The package is picked only after holdable is set, since the connection chooses the name
        // from it.
        this.packageName = this.connection.packageNameFor(this.holdable);
        this.resultSetType = resultSetType;
        this.resultSetConcurrency = resultSetConcurrency;
        this.updatable = false;
        this.scrollable = false;
        // With sqlMode 1, prepareSql leaves useCursorBlock off unless sqlMode is changed later.
        this.sqlMode = 1;
        // Newer servers keep the requested type and concurrency except that a scroll-insensitive
        // updatable request becomes sensitive; older servers drop updatability and force
        // scroll-insensitive. Example: TYPE_SCROLL_SENSITIVE with CONCUR_UPDATABLE on an older
        // server ends as TYPE_SCROLL_INSENSITIVE and CONCUR_READ_ONLY, with two warnings,
        // scrollable true and updatable false.
        if (this.connection.db2v81)
        {
            if (resultSetType != ResultSet.TYPE_FORWARD_ONLY)
            {
                this.scrollable = true;
            }

            // A forward-only updatable request stays forward-only; only scrollable ones are forced
            // to sensitive, and resultSetConcurrency is kept as requested on this path.
            if (resultSetConcurrency == ResultSet.CONCUR_UPDATABLE)
            {
                this.updatable = true;

                if (this.scrollable && resultSetType != ResultSet.TYPE_SCROLL_SENSITIVE)
                {
                    this.resultSetType = ResultSet.TYPE_SCROLL_SENSITIVE;
                    this.connection
                            .addWarning(
                                    "Scroll insensitive updatable result set is not supported by database, SENSITIVE will be used",
                                    this);
                }

            }

        }
        else
        {
            // Any concurrency other than CONCUR_READ_ONLY is replaced, so updatable always stays
            // false on older servers.
            if (resultSetConcurrency != ResultSet.CONCUR_READ_ONLY)
            {
                this.resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
                this.connection
                        .addWarning(
                                "Updatable result set is not supported by database, READONLY will be used",
                                this);
            }

            if (resultSetType != ResultSet.TYPE_FORWARD_ONLY)
            {
                this.scrollable = true;

                if (resultSetType != ResultSet.TYPE_SCROLL_INSENSITIVE)
                {
                    this.resultSetType = ResultSet.TYPE_SCROLL_INSENSITIVE;
                    this.connection
                            .addWarning(
                                    "Scroll sensitive result set is not supported by database, INSENSITIVE will be used",
                                    this);
                }

            }

        }

        this.initialized = true;
    }

    public void addBatch(String sql) throws SQLException
    {
        if (this.connection.getTraceLevel() >= 2)
        {
            this.connection.trace(new StringBuffer().append("addBatch(\"")
                    .append(sql).append("\")").toString(), this);
        }

        // The text is trimmed and upper-cased for each test; anything starting with SELECT, WITH
        // or VALUES is refused when added, so executeBatch only meets statements not classed as
        // queries. A null sql throws NullPointerException from trim.
        if ((sql.trim().toUpperCase().startsWith("SELECT")) || 
        	(sql.trim().toUpperCase().startsWith("WITH")) ||
        	(sql.trim().toUpperCase().startsWith("VALUES")))
            throw new SQLException("SELECT is not an update statement");

        if (this.batchStatements == null)
        {
            this.batchStatements = new Vector();
        }

        // The order of addition is the order executeBatch runs them in.
        this.batchStatements.add(sql);
    }

    // Binds the driver package: one cursor declaration per section, then the
    // optional procedure call and LOB helper statements, then ends the bind and commits.
    protected synchronized void bindPackage() throws SQLException, IOException
    {
        int k;
        int i;
        int n;
        int m;

        if (this.connection.getTraceLevel() >= 5)
        {
            this.connection.traceInfo("SEND BGNBND");
        }

        // The whole bind is queued behind this reset and goes out in the single flushRequest at
        // the end.
        this.requestWriter.reset();

        // BGNBND takes correlation 1; every section's bind and declare then carry the section
        // number plus one.
        i = this.requestWriter.beginDss(208, 65, 1);

        k = this.requestWriter.beginCodePoint(8194);
        n = this.requestWriter.beginCodePoint(8466);
        this.requestWriter.writeString(this.connection.rdbName, 500);
        this.requestWriter.writeString(this.packageCollectionId, 500);
        this.requestWriter.writeString(this.packageName, 500);
        this.requestWriter.writeString(this.consistencyToken, 500);
        this.requestWriter.end(n);

        // The consistency token is written a second time, trimmed, only for quoteSqlid connections
        // or newer servers.
        if ((this.connection.quoteSqlid) || (this.connection.db2v81))
        {
            this.requestWriter.writeString(4420, this.consistencyToken.trim(),
                    500);
        }

        this.requestWriter.writeCodePoint(8476, 9247);
        this.requestWriter.writeCodePoint(8477, 9250);
        this.requestWriter.writeCodePoint(8478, 9253);
        this.requestWriter.writeCodePoint(8484,
                toIsolationCode(this.connection.isolationLevel));
        this.requestWriter.writeCodePoint(8498, 9239);
        this.requestWriter.writeCodePoint(8482, 9257);
        this.requestWriter.writeCodePoint(8483, 9262);

        // Servers below version 8000 get two further option code points and a package description
        // string.
        if (this.connection.serverVersion < 8000)
        {
            this.requestWriter.writeCodePoint(8481, 9276);
            this.requestWriter.writeCodePoint(8480, 9254);
            this.requestWriter.writeString(69, "Acme JDBC Package", 500);
        }

        this.requestWriter.end(k);

        this.requestWriter.end(i);

        // Sections 1 to 246 are always bound, each as a bind DSS followed by a declare; with
        // holdCursor these cursors are declared WITH HOLD, so they stay open across a commit on
        // the server.
        for (m = 0; m < 246; m++)
        {
            k = this.requestWriter.beginDss(208, 81, m + 2);
            bindSection(m + 1);
            this.requestWriter.end(k);

            i = this.requestWriter.beginDss(208, 67, m + 2);

            if (this.connection.holdCursor)
            {
                sendSqlText("DECLARE CUR" + (m + 1)
                        + " CURSOR WITH HOLD FOR C" + (m + 1));
            }
            else
            {
                sendSqlText("DECLARE CUR" + (m + 1) + " CURSOR FOR C"
                        + (m + 1));
            }

            this.requestWriter.end(i);
        }

        // The minimum version string is chosen from the three-character prefix of serverProductId;
        // unmatched prefixes get "00000".
        String minVersion;
        if (this.connection.serverProductId.startsWith("QSQ"))
        {
            minVersion = "03010";
        }
        else if (this.connection.serverProductId.startsWith("DSN"))
        {
            minVersion = "04010";
        }
        else if (this.connection.serverProductId.startsWith("ARI"))
        {
            minVersion = "99999";
        }
        else
        {
            minVersion = "00000";
        }

        if (this.connection.getTraceLevel() >= 5)
            this.connection.traceInfo(new StringBuffer().append("DB MIN VERSION ").append(minVersion).toString());

        // This is a plain string comparison of the digits after the prefix, which orders versions
        // correctly only while both sides are five digits. Example: serverProductId "DSN03010" gives
        // "04010".compareTo("03010") > 0, so sections 247 to 256 are bound; "DSN05010" skips them.
        // A serverProductId shorter than three characters throws StringIndexOutOfBoundsException.
        if (minVersion.compareTo(this.connection.serverProductId.substring(3)) > 0)
        {
            // These ten extra sections are always declared without WITH HOLD, whatever holdCursor
            // says.
            for (m = 246; m < 256; m++)
            {
                k = this.requestWriter.beginDss(208, 81, m + 2);
                bindSection(m + 1);
                this.requestWriter.end(k);

                i = this.requestWriter.beginDss(208, 67, m + 2);
                sendSqlText("DECLARE CUR" + (m + 1) + " CURSOR FOR C" + (m + 1));
                this.requestWriter.end(i);
            }

        }
        else if (this.connection.serverVersion < 8000)
        {
            // Without the extra sections, servers below 8000 get section 247 bound to a CALL
            // driven by a descriptor instead of a cursor declaration.
            m = 246;

            k = this.requestWriter.beginDss(208, 81, m + 2);
            bindSection(m + 1);
            this.requestWriter.end(k);

            i = this.requestWriter.beginDss(208, 67, m + 2);
            sendSqlText("CALL :H USING DESCRIPTOR :H");

            k = this.requestWriter.beginCodePoint(9241);
            // The descriptor starts with its host variable count, 2; each entry holds zero shorts,
            // an int, an extra int on quoteSqlid connections, three shorts and a length-prefixed
            // name, where 6 is the character count of PRCNAM and 10 that of DESCRIPTOR.
            this.requestWriter.writeShort(2);

            this.requestWriter.writeShort(0);
            this.requestWriter.writeShort(0);
            this.requestWriter.writeInt(128);

            if (this.connection.quoteSqlid)
            {
                this.requestWriter.writeInt(0);
            }

            this.requestWriter.writeShort(448);
            this.requestWriter.writeShort(500);
            this.requestWriter.writeShort(0);

            this.requestWriter.writeShort(6);
            this.requestWriter.writeString("PRCNAM", 500);
            this.requestWriter.writeShort(0);
            this.requestWriter.writeShort(0);

            this.requestWriter.writeShort(0);
            this.requestWriter.writeShort(0);
            this.requestWriter.writeInt(128);

            if (this.connection.quoteSqlid)
            {
                this.requestWriter.writeInt(0);
            }

            this.requestWriter.writeShort(448);
            this.requestWriter.writeShort(500);
            this.requestWriter.writeShort(0);

            this.requestWriter.writeShort(10);
            this.requestWriter.writeString("DESCRIPTOR", 500);
            this.requestWriter.writeShort(0);
            this.requestWriter.writeShort(0);
            this.requestWriter.end(k);

            this.requestWriter.end(i);

            // Servers from 6000 up also get section 248 bound to a plain CALL with the single
            // PRCNAM host variable.
            if (this.connection.serverVersion >= 6000)
            {
                m = 247;
                k = this.requestWriter.beginDss(208, 81, m + 2);
                bindSection(m + 1);
                this.requestWriter.end(k);

                i = this.requestWriter.beginDss(208, 67, m + 2);
                sendSqlText("CALL :H");

                k = this.requestWriter.beginCodePoint(9241);
                this.requestWriter.writeShort(1);
                this.requestWriter.writeShort(0);
                this.requestWriter.writeShort(0);
                this.requestWriter.writeInt(128);

                if (this.connection.quoteSqlid)
                {
                    this.requestWriter.writeInt(0);
                }

                this.requestWriter.writeShort(448);
                this.requestWriter.writeShort(500);
                this.requestWriter.writeShort(0);

                this.requestWriter.writeShort(6);
                this.requestWriter.writeString("PRCNAM", 500);
                this.requestWriter.writeShort(0);

                this.requestWriter.writeShort(0);
                this.requestWriter.end(k);

                this.requestWriter.end(i);
            }

        }

        // m now holds the last section used: 261 after the LOB statements, otherwise 256, 247 or
        // 246 depending on the branch above; the end-bind and commit take correlations m + 3 and m
        // + 4. Example: with the LOB statements ENDBND goes out as 264 and the commit as 265.
        if ((this.connection.quoteSqlid) || (this.connection.db2v81))
        {
            m = bindLobStatements();
        }

        int dss = this.requestWriter.beginDss(208, 65, m + 3);
        // Zero lets endBinding use its default count, 256 or 261 on quoteSqlid connections.
        endBinding(0);
        this.requestWriter.end(dss);

        dss = this.requestWriter.beginDss(208, 1, m + 4);
        // Like every sendCommit, this also sets all section flags on the connection.
        sendCommit();
        this.requestWriter.end(dss);

        // No reply is read here.
        flushRequest();
    }

    /**
     * Binds five helper statements at sections 257 to 261 and returns 261, the last section used:
     * three LENGTH forms and two SUBSTR forms that differ in the type of their first host
     * variable.
     */
    protected synchronized int bindLobStatements() throws IOException
    {
        if (this.connection.getTraceLevel() >= 5)
        {
            this.connection.traceInfo("BIND LOB STATEMENTS");
        }

        String[] texts = { "VALUES ( LENGTH ( :H ) ) INTO :H  :H",
                "VALUES ( SUBSTR ( :H, :H, :H ) ) INTO :H" };

        String[] names = { "H00032", "H00033", "H00034", "H00035",
                "H00036", "H00040", "H00042", "H00043", "H00044", "H00045" };

        // Per statement: { text, host variable count }, then per host variable { type, length, name }
        Object[][][] rows = { { { texts[0],
                new Integer(3) }, { new Integer(960), new Integer(4),
                names[0] }, { new Integer(496),
                new Integer(4), names[3] }, { new Integer(500),
                new Integer(2), names[4] } }, { { texts[0],
                new Integer(3) }, { new Integer(964), new Integer(4),
                names[1] }, { new Integer(496),
                new Integer(4), names[3] }, { new Integer(500),
                new Integer(2), names[4] } }, { { texts[0],
                new Integer(3) }, { new Integer(968), new Integer(4),
                names[2] }, { new Integer(496),
                new Integer(4), names[3] }, { new Integer(500),
                new Integer(2), names[4] } }, { { texts[1],
                new Integer(4) }, { new Integer(960), new Integer(4),
                names[5] }, { new Integer(496),
                new Integer(4), names[6] }, { new Integer(496),
                new Integer(4), names[7] }, { new Integer(404),
                new Integer(32768), names[8] } }, { { texts[1],
                new Integer(4) }, { new Integer(964), new Integer(4),
                names[5] }, { new Integer(496),
                new Integer(4), names[6] }, { new Integer(496),
                new Integer(4), names[7] }, { new Integer(408),
                new Integer(32768), names[9] } } };

        // j advances at the end of the body and i in the loop header, so both move together;
        // section i + 1 with correlation i + 2 continues the numbering of bindPackage.
        int i = 256;
        for (int j = 0; j < rows.length; i++)
        {
            int k = this.requestWriter.beginDss(208, 81, i + 2);
            bindSection(i + 1);
            this.requestWriter.end(k);

            int m;
            // Only the first statement sends its text in a DSS of its own before opening the DSS
            // that carries the descriptors; the others put text and descriptors in one DSS.
            if (j == 0)
            {
                m = this.requestWriter.beginDss(208, 83, i + 2);
                sendSqlText((String) rows[j][0][0]);
                this.requestWriter.end(m);

                m = this.requestWriter.beginDss(208, 67, i + 2);
            }
            else
            {
                m = this.requestWriter.beginDss(208, 67, i + 2);
                sendSqlText((String) rows[j][0][0]);
            }

            k = this.requestWriter.beginCodePoint(9241);
            // n is the host variable count from the row's first cell, and rows[j][1..n] hold type,
            // length and name, so each row needs n + 1 cells: 4 for LENGTH, 5 for SUBSTR.
            int n = ((Integer) rows[j][0][1]).intValue();
            this.requestWriter.writeShort(n);

            for (int h = 1; h <= n; h++)
            {
                this.requestWriter.writeShort(0);
                this.requestWriter.writeShort(0);
                this.requestWriter.writeInt(0);
                this.requestWriter.writeInt(((Integer) rows[j][h][1])
                        .intValue());
                this.requestWriter.writeShort(((Integer) rows[j][h][0])
                        .intValue());

                this.requestWriter.writeShort(0);
                this.requestWriter.writeShort(0);

                // 6 is the character count of every H000nn name.
                this.requestWriter.writeShort(6);
                this.requestWriter.writeString((String) rows[j][h][2],
                        500);
                this.requestWriter.writeShort(0);
                this.requestWriter.writeShort(0);

                // Newer servers get a trailing 255 byte after each host variable entry.
                if (this.connection.db2v81)
                    this.requestWriter.writeByte(255);
            }
            this.requestWriter.end(k);

            this.requestWriter.end(m);

            j++;
        }

        return i;
    }

    /**
     * Queues one BNDSQLSTT: the section name followed by the section number again as an int code
     * point; the caller supplies the enclosing DSS.
     */
    protected synchronized void bindSection(int section) throws IOException
    {
        if (this.connection.getTraceLevel() >= 5)
        {
            this.connection
                    .traceInfo(new StringBuffer().append("BNDSQLSTT(")
                            .append(section).append(")").toString());
        }

        int i = this.requestWriter.beginCodePoint(8196);
        sendSectionName(section);

        this.requestWriter.writeIntCodePoint(8471, section);
        this.requestWriter.end(i);
    }

    /**
     * Only traced: no request is sent and a running statement keeps running.
     */
    public void cancel() throws SQLException
    {
        if (this.connection.getTraceLevel() >= 2)
            this.connection.trace("cancel()", this);
    }

    public void clearBatch() throws SQLException
    {
        if (this.connection.getTraceLevel() >= 2)
        {
            this.connection.trace("clearBatch()", this);
        }

        // Dropping the vector makes the next executeBatch throw until addBatch is called again.
        this.batchStatements = null;
    }

    protected void resetState()
    {
    }

    /**
     * Clears the results of the previous execute; a CALL or an update sets updateCount.
     */
    protected void clearResults()
    {
        this.currentResultSet = null;
        this.resultSetCount = 0;
        // Clearing closed makes a statement that close marked closed at section 0 usable again by
        // its next execute.
        this.closed = false;
        this.rowsExhausted = false;
        this.queryEnded = false;
    }

    /**
     * Section 0 means no cursor is held, so a second close, or a close before any execute, only
     * marks the statement closed. The finally block zeroes section even when keepOpen made
     * releaseStatement keep the cursor. A failing closeStreams replaces any exception already
     * thrown.
     */
    public synchronized void close() throws SQLException
    {
        if (this.connection.getTraceLevel() >= 5)
        {
            this.connection.trace(new StringBuffer().append("CLOSE(")
                    .append(this.section).append(")")
                    .append((this.closed) ? " CLOSED" : "").toString(), this);
        }

        if (this.section == 0)
        {
            this.closed = true;
            return;
        }

        // isClosedAlready is inherited; when it reports true nothing below runs and section keeps
        // its value.
        if (!isClosedAlready())
        {
            try
            {
                if (this.keepOpen)
                {
                    this.socketStream.setKeepAlive(false);
                }

                // Evaluated once before anything is sent, because sendCloseQuery clears the open
                // markers it depends on.
                boolean mustClose = needsClose();

                // The server is contacted only when a cursor needs closing, or under autocommit when
                // a query with columns left its cursor marked free on the connection.
                if ((mustClose)
                        || ((this.connection.autoCommit)
                                && (this.selectStatement)
                                && (this.currentColumns != null) && (this.connection
                                    .isCursorFree(this.section))))
                {
                    openStreams();

                    // For a non-holdable cursor the close is skipped once the section flag is set,
                    // which sendCommit and sendRollback do for every section and prepareSql undoes
                    // for its own.
                    if ((mustClose)
                            && ((this.holdable) || (!this.connection
                                    .getSectionFlag(this.section))))
                    {
                        sendCloseQuery();
                    }

                    // Under autocommit the unit of work ends here when the section flag is clear and
                    // the statement had output columns or a free query cursor.
                    if ((this.connection.autoCommit)
                            && (!this.connection.getSectionFlag(this.section))
                            && ((this.currentColumns.outputCount > 0) || ((this.selectStatement) && (this.connection
                                    .isCursorFree(this.section)))))
                    {
                        commitWork();
                    }
                }

                // Returns the section to the connection unless keepOpen is set.
                releaseStatement(this.section);
            }
            catch (IOException e)
            {
                DriverManager
                        .println(new StringBuffer()
                                .append("[acmedb2] ")
                                .append(this)
                                .append(
                                        ".close() - closing the stream raised this exception: ")
                                .append(e).toString());

                throw new Db2Exception(e);
            }
            finally
            {
                this.section = 0;

                try
                {
                    closeStreams();
                }
                catch (IOException e)
                {
                    throw new SQLException(e.getMessage());
                }

            }

            // Reached only when no exception escaped: a failed close leaves currentResultSet and
            // updateCount as they were and skips super.close.
            this.currentResultSet = null;
            this.updateCount = -1;

            super.close();

            if (this.connection.getTraceLevel() >= 5)
                this.connection.trace("CLOSED", this);
        }
    }

    /**
     * Sections outside 1 to 256, including the LOB helper sections from 257, return without a
     * request.
     */
    protected synchronized void sendCloseQuery() throws IOException, SQLException
    {
        if ((this.section <= 0) || (this.section > 256))
        {
            return;
        }

        // With resultSetCount zero the cursor is named by its section; otherwise each open result
        // set is named by the bytes cached for it in resultSets.
        if (this.resultSetCount == 0)
        {
            if (this.connection.getTraceLevel() >= 5)
            {
                this.connection
                        .traceInfo(new StringBuffer().append("SEND CLSQRY (")
                                .append(this.section).append(")").toString());
            }
            
            // The single-cursor close is sent on its own with correlation 1 and its reply read at
            // once.
            this.requestWriter.reset();

            int i = this.requestWriter.beginDss(208, 1, 1);

            int j = this.requestWriter.beginCodePoint(8197);
            sendSectionName(this.section);

            if (this.connection.db2v81)
            {
                this.requestWriter.writeBytesCodePoint(8539,
                        this.continuationToken);
            }

            this.requestWriter.end(j);

            this.requestWriter.end(i);

            flushRequest();

            this.responseReader.readReply();

            // Cleared only after the reply was read; an IOException leaves sectionOpen set.
            this.sectionOpen = false;              
      
        }
        else if (needsClose())
        {
            this.requestWriter.reset();

            // All closes share one flush: result set k goes out with correlation k + 1, and 64 is
            // added to its DSS flag only while a later set is still open, so the last close queued
            // is the only one without it. Example: with sets 1 and 3 open out of 3, set 1 is sent
            // with 65 and set 3 with 1.
            for (int k = 0; k < this.resultSetCount; k++)
            {
                if (!this.resultSetOpen[k])
                {
                    continue;
                }

                if (this.connection.getTraceLevel() >= 5)
                {
                    this.connection.traceInfo(new StringBuffer()
                            .append("SEND CLSQRY RS#").append(k + 1)
                            .toString());
                }

                int i = this.requestWriter.beginDss(208, 0x1 | 
                		(hasResultSetFrom(k + 1) ? 64 : 0),
                        k + 1);

                int j = this.requestWriter.beginCodePoint(8197);
                this.requestWriter.writeBytes((byte[]) this.resultSets.elementAt(k));

                if (this.connection.db2v81)
                {
                    this.requestWriter.writeBytesCodePoint(8539,
                            this.continuationToken);
                }

                this.requestWriter.end(j);

                this.requestWriter.end(i);

                // Marked closed as soon as its close is queued, before any reply confirms it.
                this.resultSetOpen[k] = false;
            }

            flushRequest();

            // A single readReply follows the one flush; sectionOpen is not touched on this path.
            this.responseReader.readReply();
        }        
    }

    /**
     * Releases the section of a statement with no result sets and no output columns, closing its
     * cursor first when one is open; any other state returns at once. Stream failures are only
     * logged through DriverManager, but a failing closeStreams still throws.
     */
    public synchronized void closeStatement() throws SQLException
    {
        if (!this.initialized)
        {
            return;
        }

        if ((this.resultSetCount != 0) || (this.section <= 0)
                || (this.currentColumns.outputCount != 0))
        {
            return;
        }

        try
        {
            if (this.sectionOpen)
            {
                openStreams();
                sendCloseQuery();
            }

            releaseStatement(this.section);
        }
        catch (IOException e)
        {
            DriverManager.println(new StringBuffer()
                    .append("[acmedb2] ")
                    .append(this)
                    .append(
                            ".closeStatement() - closing the stream raised this exception ")
                    .append(e).toString());
        }
        finally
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
    }

    /**
     * The writer is closed under the connection lock that openStreams holds while taking the
     * handle; the writer and buffers are kept for reuse and only the parser is dropped.
     */
    public synchronized void closeStreams() throws IOException
    {

        synchronized (this.connection)
        {
            if (this.requestWriter != null)
            {
                this.requestWriter.close();
            }

        }

        if (this.sendBuffer != null)
        {
            this.sendBuffer.close();
        }

        this.responseReader = null;
    }

    /**
     * Derives the reply block size in bytes from the connection block size in KiB, the row length
     * and the fetch size, then clamps it to 1024..32767. Example: fetchBlockSize 32 gives 32 *
     * 1024 - 1 = 32767; with no columns described yet the result is 32767 as well.
     */
    void computeBlockSize()
    {
        this.fetchBufferSize = (this.connection.fetchBlockSize * 1024 - 1);

        if (this.currentColumns != null)
        {
            if (this.fetchSizeSetting == 0)
            {
                int i = this.currentColumns.getMaxRowLength();

                // A row length of zero is treated as 32767, so the block is raised to the maximum
                // before the final clamp.
                if (i == 0)
                {
                    i = 32767;
                }

                // The block is raised to hold at least one whole row, and the clamp below then
                // caps it at 32767.
                if (this.fetchBufferSize < i)
                {
                    this.fetchBufferSize = i;
                }
            }
            else
            {
                int j = this.fetchSizeSetting;

                // maxRows caps the rows per block. Example: fetchSizeSetting 50, maxRows 20 and
                // 100-byte rows give 2000 bytes; with maxRows 5 the 500 bytes are raised to 1024.
                if ((this.maxRows > 0) && (j > this.maxRows))
                {
                    j = this.maxRows;
                }

                this.fetchBufferSize = j
                        * this.currentColumns.getMaxRowLength();
            }

        }
        else
        {
            this.fetchBufferSize = 32767;
        }

        if (this.fetchBufferSize > 32767)
        {
            this.fetchBufferSize = 32767;
        }
        else if (this.fetchBufferSize < 1024)
        {
            this.fetchBufferSize = 1024;
        }
    }

    /**
     * section is used for a single cursor; resultSetIndex indexes resultSets when the
     * statement has result sets. The parser is told not to expect an SQLCARD for this reply.
     */
    protected synchronized void continueQuery(int section, int resultSetIndex)
            throws IOException
    {
        this.responseReader.setExpectSqlCard(false);

        int i = this.requestWriter.beginCodePoint(8198);

        // Both branches name the cursor, then write the block size computed on first use, then on
        // newer servers the continuation token; only the naming differs.
        if (this.resultSetCount > 0)
        {
            if (this.connection.getTraceLevel() >= 5)
            {
                this.connection.traceInfo(new StringBuffer()
                        .append("SEND CNTQRY RS#").append(resultSetIndex + 1)
                        .toString());
            }
            // Uses the cursor-naming bytes cached for that result set, so resultSetIndex must be
            // below resultSetCount.
            this.requestWriter.writeBytes((byte[]) this.resultSets.elementAt(resultSetIndex));

            if (this.fetchBufferSize == 0)
            {
                computeBlockSize();
            }

            this.requestWriter.writeIntCodePoint(8468, this.fetchBufferSize);

            if (this.connection.db2v81)
            {
                this.requestWriter.writeBytesCodePoint(8539,
                        this.continuationToken);
            }
        }
        else
        {
            if (this.connection.getTraceLevel() >= 5)
            {
                this.connection
                        .traceInfo("SEND CNTQRY (" + section + ")");
            }
            // Only this branch uses the section argument; getMoreResults passes 0 but always has
            // result sets, so it takes the branch above.
            sendSectionName(section);

            if (this.fetchBufferSize == 0)
            {
                computeBlockSize();
            }

            this.requestWriter.writeIntCodePoint(8468, this.fetchBufferSize);

            if (this.connection.db2v81)
            {
                this.requestWriter.writeBytesCodePoint(8539,
                        this.continuationToken);
            }
        }

        // The caller supplies the DSS around this code point and flushes it.
        this.requestWriter.end(i);
    }

    /**
     * Sends a commit as a request of its own and reads its reply at once; a negative sqlCode
     * becomes an SQLException tagged [COMMIT], while zero or positive codes return normally.
     */
    protected synchronized void commitWork() throws SQLException, IOException
    {
        this.requestWriter.reset();

        int i = this.requestWriter.beginDss(208, 1, 1);
        sendCommit();
        this.requestWriter.end(i);

        flushRequest();
        this.responseReader.readReply();

        if (this.responseReader.sqlCode >= 0)
            return;

        throw new SQLException(new StringBuffer().append("[COMMIT] ")
                .append(this.responseReader.getSqlMessage()).toString(),
                this.responseReader.getSqlState(),
                this.responseReader.getSqlCode());
    }

    public boolean isRowsExhausted()
    {
        return this.rowsExhausted;
    }

    /**
     * Queues a DSCSQLSTT for the section inside the DSS prepareSql opens; its single option byte
     * is 5 on newer servers and 1 otherwise.
     */
    protected synchronized void describeSection(int section) throws IOException
    {
        if (this.connection.getTraceLevel() >= 5)
        {
            this.connection.traceInfo("DSCSQLSTT");
        }

        int i = this.requestWriter.beginCodePoint(8200);
        sendSectionName(section);

        int j = this.requestWriter.beginCodePoint(8518);

        if (this.connection.db2v81)
            this.requestWriter.writeByte(5);
        else
        {
            this.requestWriter.writeByte(1);
        }

        this.requestWriter.end(j);

        this.requestWriter.end(i);
    }

    /**
     * Queues ENDBND with the package name and a section count, where 0 stands for the default of
     * 256, or 261 on quoteSqlid connections.
     */
    protected synchronized void endBinding(int sectionCount) throws IOException
    {
        if (this.connection.getTraceLevel() >= 5)
        {
            this.connection.traceInfo("ENDBND");
        }

        int i = this.requestWriter.beginCodePoint(8201);

        sendPackageClose();

        int j = this.requestWriter.beginCodePoint(8487);

        if (sectionCount == 0)
        {
            sectionCount = 256 + (this.connection.quoteSqlid ? 5 : 0);
        }

        this.requestWriter.writeShort(sectionCount);
        this.requestWriter.end(j);

        this.requestWriter.end(i);
    }

    /**
     * Queues an execute of the section and makes the parser expect an SQLCARD; the caller opens
     * the DSS, optionally queues a commit and flushes.
     */
    protected synchronized void executeSection(int section) throws IOException
    {
        if (this.connection.getTraceLevel() >= 5)
        {
            this.connection.traceInfo(new StringBuffer()
                    .append("SEND EXCSQLSTT(").append(section).append(")")
                    .toString());
        }

        this.responseReader.setExpectSqlCard(true);

        int i = this.requestWriter.beginCodePoint(8203);
        sendSectionName(section);

        // Only CALLs on newer servers add reply options: a byte 241, the connection block size in
        // bytes (fetchBlockSize 32 gives 32767), 65535 and a byte chosen by isQdb2Unix.
        if ((this.connection.db2v81) && (this.callStatement))
        {
            this.requestWriter.writeByteCodePoint(8453, 241);

            this.requestWriter.writeIntCodePoint(8468,
                    this.connection.fetchBlockSize * 1024 - 1);

            this.requestWriter.writeCodePoint(8512, 65535);

            this.requestWriter.writeByteCodePoint(8514,
                    this.connection.isQdb2Unix() ? 64 : 255);
        }

        this.requestWriter.end(i);
    }

    public synchronized boolean execute(String sql) throws SQLException
    {
        if (this.connection.getTraceLevel() >= 2)
        {
            this.connection.trace(new StringBuffer().append("execute(\"")
                    .append(sql).append("\")").toString(), this);
        }

        boolean hasResultSet = executeInternal(sql);

        if (this.connection.getTraceLevel() >= 2)
            this.connection.trace(
                    new StringBuffer().append("execute(sql) returns ").append(
                            hasResultSet).toString(), this);
        // The connection counter grows only after a successful execute; a failing executeInternal
        // throws before it.
        this.connection.incrementCounter();
        return hasResultSet;
    }

    public boolean execute(String sql, int autoGeneratedKeys)
            throws SQLException
    {
        // The generated-key request is ignored and the text runs as a plain execute;
        // getGeneratedKeys returns null.
        return execute(sql);
    }

    public boolean execute(String sql, int[] columnIndexes)
            throws SQLException
    {
        // The column indexes are ignored in the same way.
        return execute(sql);
    }

    public boolean execute(String sql, String[] columnNames)
            throws SQLException
    {
        // The column names are ignored in the same way.
        return execute(sql);
    }

    /**
     * Runs the statements one by one through executeUpdate, so each is prepared and executed in
     * its own request and, under autocommit, each non-CALL statement is committed with its
     * execute.
     */
    public int[] executeBatch() throws SQLException
    {
        if (this.connection.getTraceLevel() >= 2)
        {
            this.connection.trace("excecuteBatch()", this);
        }

        // clearBatch also sets the vector to null, so a second executeBatch without new addBatch
        // calls throws here.
        if (this.batchStatements == null)
        {
            throw new BatchUpdateException("No batch statement was added", null);
        }

        int failed = 0;
        int[] updateCounts = new int[this.batchStatements.size()];
        String messages = "";

        for (int j = 0; j < this.batchStatements.size(); j++)
        {
            try
            {
                updateCounts[j] = executeUpdate((String) this.batchStatements
                        .get(j));
            }
            catch (SQLException e)
            {
                // With isBatchExecuteStop false the first failure ends the batch: the
                // BatchUpdateException carries the counts of the statements before it, null when
                // the first one failed, and the batch is not cleared. Example: three statements
                // with the second failing give a counts array of length 1.
                if (!this.connection.isBatchExecuteStop())
                {
                    if (j == 0)
                    {
                        throw new BatchUpdateException(e
                                .getMessage(), e.getSQLState(),
                                e.getErrorCode(), null);
                    }

                    int[] partialCounts = new int[j];
                    System.arraycopy(updateCounts, 0, partialCounts, 0, j);

                    throw new BatchUpdateException(e
                            .getMessage(), e.getSQLState(),
                            e.getErrorCode(), partialCounts);
                }

                // Messages of all failures are joined with no
                // separator and thrown only after the whole batch has run and been cleared.
                updateCounts[j] = Statement.EXECUTE_FAILED;
                // With isBatchExecuteStop true the loop goes on and the failed slot holds
                // EXECUTE_FAILED; for example counts of 1, EXECUTE_FAILED and 2 are thrown with
                // the joined messages once the batch has run.
                failed = 1;
                messages = new StringBuffer().append(messages)
                        .append(e.getMessage()).toString();
            }

        }

        try
        {
            // Cleared before the failure check, so a continued batch that had errors is emptied
            // too.
            clearBatch();
        }
        catch (SQLException e)
        {
            throw new BatchUpdateException(e.getMessage(),
                    e.getSQLState(), e
                            .getErrorCode(), null);
        }

        if (failed != 0)
        {
            throw new BatchUpdateException(messages, updateCounts);
        }

        if (this.connection.getTraceLevel() >= 2)
        {
            this.connection.trace(new StringBuffer()
                    .append("excecuteBatch() returns ")
                    .append(updateCounts.length).append(" items").toString(),
                    this);
        }

        return updateCounts;
    }

    /**
     * Core of every execute: rewrites the text, classifies it, then sends a query, a CALL or any
     * other statement on its own path and stores the outcome in currentResultSet or updateCount.
     * It returns true exactly when a result set was created.
     */
    public synchronized boolean executeInternal(String sql)
            throws SQLException
    {
        if (this.escapeProcessing)
        {
            sql = this.connection.nativeSQL(sql);
        }

        if (this.connection.isRemoveSqlWhiteSpaces())
        {
            sql = Db2SqlUtil.collapseWhitespace(sql);
        }

        // Only the flags set here are used for the branch below; prepareSql classifies again after
        // any table clause is appended.
        normalizeSql(sql);

        try
        {
            clearResults();

            // Cleared so that no column description of the previous statement carries into this
            // execute.
            this.currentColumns = null;
            this.executing = true;

            openStreams();

            // rowBuffer exists only after the first openStreams, so this reset must follow it.
            this.rowBuffer.reset();

            // A cursor left open by the previous execute is closed first, because the same section
            // is reused.
            if (this.sectionOpen)
            {
                sendCloseQuery();
            }

            // A section is taken from the connection only when none is held; it stays with the
            // statement across executes until close or releaseStatement gives it back.
            if (this.section == 0)
            {
                this.section = this.connection.allocateCursor();
            }

            if (this.selectStatement)
            {
                // With executing set, prepareSql leaves the prepare queued and openQuery appends
                // the open and flushes both together.
                prepareSql(sql);
                openQuery();
                // Without locators the rows' LOB values come as EXTDTA, kept whole in bindings.
                this.cacheSpDataFlag = true;
                this.bindings = null;
                // A negative sqlCode in this reply throws with the server message; the section
                // stays allocated for close to release.
                this.responseReader.readReply();

                if (this.responseReader.sqlCode < 0)
                {
                    throw new SQLException(new StringBuffer()
                            .append("[STATEMENT-EXECUTE] ")
                            .append(this.responseReader.getSqlMessage())
                            .toString(), this.responseReader.getSqlState(),
                            this.responseReader.getSqlCode());
                }

                this.currentResultSet = new Db2ResultSet(this,
                        this.currentColumns, this.maxRows, this.rowBuffer);

                return true;

            }
            else if (this.callStatement)
            {
                // CALL is refused on older servers only after the streams were opened and a
                // section allocated; finally still closes the streams.
                if (!this.connection.db2v81)
                {
                    throw new SQLException(
                            "[STATEMENT-EXECUTE] this db2 version does not allow CALL statements in this interface");
                }

                prepareSql(sql);

                // For a CALL executeAndCommit never adds the commit, even under autocommit.
                executeAndCommit(this.connection.autoCommit);

                // resultSetCount, resultSetOpen, resultSetMetadata and rowBuffers are read
                // straight after this caching read.
                this.responseReader.readReplyCaching();

                if (this.responseReader.sqlCode < 0)
                {
                    throw new SQLException(new StringBuffer()
                            .append("[STATEMENT-EXECUTE] ")
                            .append(this.responseReader.getSqlMessage())
                            .toString(), this.responseReader.getSqlState(),
                            this.responseReader.getSqlCode());
                }

                // A CALL always reports update count 0, with or without result sets;
                // getUpdateCount still gives -1 while a result set is current.
                this.updateCount = 0;

                if (this.resultSetCount == 0)
                {
                    return false;
                }

                this.resultSetIndex = 0;
                // If the first result set is already marked closed, it starts exhausted and
                // fetchData returns null at once.
                this.rowsExhausted = (!this.resultSetOpen[this.resultSetIndex]);

                this.currentColumns = (ColumnMetaData) this.resultSetMetadata
                        .elementAt(this.resultSetIndex);

                // Only the first result set falls back to rowBuffer when it has no buffer of its
                // own.
                if (this.rowBuffers[this.resultSetIndex] == null)
                {
                    this.rowBuffers[this.resultSetIndex] = this.rowBuffer;
                }

                this.currentResultSet = new Db2ResultSet(this,
                        this.currentColumns, this.maxRows,
                        this.rowBuffers[this.resultSetIndex],
                        this.resultSetIndex);

                return true;

            }
            else
            {
                // Any text not classed as a query or CALL takes this path, including DDL and text
                // with a leading comment.
                prepareSql(sql);
                executeAndCommit(this.connection.autoCommit);
                this.responseReader.readReply();

                if (this.responseReader.sqlCode < 0)
                {
                    throw new SQLException(new StringBuffer()
                            .append("[STATEMENT-EXECUTE] ")
                            .append(this.responseReader.getSqlMessage())
                            .toString(), this.responseReader.getSqlState(),
                            this.responseReader.getSqlCode());
                }

                // The update count is taken from getSqlErrd2 of the reply.
                this.updateCount = this.responseReader.getSqlErrd2();

                return false;
            }
        }
        catch (IOException e)
        {
            throw new Db2Exception(e);
        }
        catch (SQLException e)
        {
            throw e;
        }
        finally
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
    }

    /**
     * Refuses anything that is not a query or CALL before contacting the server; a CALL without
     * result sets still runs, and only afterwards is the no-result-set error thrown.
     */
    public synchronized ResultSet executeQuery(String sql) throws SQLException
    {
        if (this.connection.getTraceLevel() >= 2)
        {
            this.connection.trace(new StringBuffer().append("executeQuery(\"")
                    .append(sql).append("\")").toString(), this);
        }

        // This check uses the text before escape processing; executeInternal classifies again
        // after rewriting it.
        normalizeSql(sql);

        if (this.unknownType)
        {
            throw new Db2Exception(
                    "Invalid SQL statement type, executeQuery method can only be used for SQL statements that return at least one result set");
        }

        if (executeInternal(sql))
        {
            if (this.connection.getTraceLevel() >= 2)
                this.connection.trace(new StringBuffer().append(
                        "executeQuery(sql) returns ").append(
                        this.currentResultSet).toString(), this);
            this.connection.incrementCounter();
            return this.currentResultSet;
        }

        throw new Db2Exception(
                "Statement.executeQuery method produced no result set");
    }

    /**
     * Queues OPNQRY with correlation 2 and flushes; without executing set the writer is reset
     * first and the open goes out alone.
     */
    protected synchronized void openQuery() throws IOException, SQLException
    {
        if (!this.executing)
        {
            this.requestWriter.reset();
        }

        int i = this.requestWriter.beginDss(208, 1, 2);
        sendOpenQuery();
        this.requestWriter.end(i);

        flushRequest();
    }

    /**
     * Refuses only queries before sending; a CALL that returns result sets is executed and then
     * reported as having no update count.
     */
    public synchronized int executeUpdate(String sql)
            throws SQLException
    {
        if (this.connection.getTraceLevel() >= 2)
        {
            this.connection.trace(new StringBuffer()
                    .append("executeUpdate(\"").append(sql)
                    .append("\")").toString(), this);
        }

        normalizeSql(sql);

        if (this.selectStatement)
        {
            throw new Db2Exception(
                    "Invalid SQL statement type, executeUpdate method can only be used for SQL statements that do not return a result set");
        }

        if (!executeInternal(sql))
        {
            if (this.connection.getTraceLevel() >= 2)
                this.connection.trace(new StringBuffer().append(
                        "executeUpdate(sql) returns ").append(this.updateCount)
                        .toString(), this);
            this.connection.incrementCounter();
            return this.updateCount;
        }

        throw new Db2Exception(
                "Statement.executeUpdate() - produced no update count");
    }

    public int executeUpdate(String sql, int autoGeneratedKeys)
            throws SQLException
    {
        return executeUpdate(sql);
    }

    public int executeUpdate(String sql, int[] columnIndexes)
            throws SQLException
    {
        return executeUpdate(sql);
    }

    public int executeUpdate(String sql, String[] columnNames)
            throws SQLException
    {
        return executeUpdate(sql);
    }

    /**
     * With autoCommit set, a non-CALL statement is followed by a commit in
     * the same request with the next correlation number. j starts at 2 when the prepare is already
     * queued as 1.
     */
    protected synchronized void executeAndCommit(boolean autoCommit)
            throws SQLException, IOException
    {
        int i;
        int j = 1;

        if (this.executing)
            j = 2;
        else
        {
            this.requestWriter.reset();
        }

        if ((autoCommit) && (!this.callStatement))
        {
            // The execute DSS gets 65 instead of 1 only when the commit follows it in the same
            // request.
            i = this.requestWriter.beginDss(208, 65, j);
            executeSection(this.section);
            this.requestWriter.end(i);

            i = this.requestWriter.beginDss(208, 1, j + 1);
            sendCommit();
            this.requestWriter.end(i);
        }
        else
        {
            i = this.requestWriter.beginDss(208, 1, j);
            executeSection(this.section);
            this.requestWriter.end(i);
        }

        flushRequest();
    }

    /**
     * Returns null once rowsExhausted is set, which signals no more rows. resultSetIndex is the result
     * set index passed on to continueQuery.
     */
    protected synchronized ConnectionHandle fetchData(ConnectionHandle buffer, int resultSetIndex, int unused) throws SQLException
    {
        if (this.connection.getTraceLevel() >= 5)
        {
            this.connection.traceInfo("FETCHDATA");
        }

        if (this.rowsExhausted)
        {
            return null;
        }

        try
        {
            openStreams();

            this.requestWriter.reset();

            int i = 1;

            // With output columns an output override follows the continue request, and 80 is added
            // to the first DSS flag, giving 81; both DSS carry correlation 1.
            if (this.currentColumns.outputCount > 0)
            {
                i |= 80;
            }

            int j = this.requestWriter.beginDss(208, i, 1);

            continueQuery(this.section, resultSetIndex);

            this.requestWriter.end(j);

            if (this.currentColumns.outputCount > 0)
            {
                int k = this.requestWriter.beginDss(208, 3, 1);

                sendOutputOverride();

                this.requestWriter.end(k);
            }

            flushRequest();

            // The caller's buffer is emptied and becomes rowBuffer before the reply is read, and
            // rowBuffer is what is returned.
            buffer.clear();

            this.rowBuffer = buffer;

            this.responseReader.readReply();

            if (this.responseReader.sqlCode < 0)
            {
                throw new SQLException(new StringBuffer()
                        .append("[FETCHDATA] ")
                        .append(this.responseReader.getSqlMessage())
                        .toString(), this.responseReader.getSqlState(),
                        this.responseReader.getSqlCode());
            }

            return this.rowBuffer;
        }
        catch (IOException e)
        {
            throw new Db2Exception(e);
        }
        catch (SQLException e)
        {
            throw e;
        }
        finally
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
    }

    /**
     * Closes a statement that still holds a section when it is collected; errors from close are
     * traced when tracing is on and then dropped, and super.finalize runs on every path including
     * the early return.
     */
    protected void finalize() throws Throwable
    {
        try
        {
            if (this.section <= 0)
                return;

            if (this.connection.getTraceLevel() >= 5)
            {
                this.connection
                        .traceWarning(new StringBuffer().append(
                                "finalize(").append(this.section).append(")")
                                .toString());
            }
            try
            {
                close();
            }
            catch (Exception e)
            {
                if (this.connection.getTraceLevel() > 0)
                {
                    this.connection.traceWarning(new StringBuffer().append(
                            "finalize(").append(this.section)
                            .append(") threw ").append(e)
                            .toString());
                }
            }

        }
        finally
        {
            super.finalize();
        }
    }

    public Connection getConnection() throws SQLException
    {
        if (this.connection.getTraceLevel() >= 2)
        {
            this.connection.trace(new StringBuffer().append(
                    "getConnection() returns ").append(this.connection)
                    .toString(), this);
        }

        return this.connection;
    }

    /**
     * Maps a JDBC isolation level to the code written into the bind; any other value throws, which
     * ends bindPackage before anything is flushed.
     */
    static int toIsolationCode(int level) throws SQLException
    {
        switch (level)
        {
        case Connection.TRANSACTION_NONE:
            return 9285;
        case Connection.TRANSACTION_READ_UNCOMMITTED:
            return 9281;
        case Connection.TRANSACTION_READ_COMMITTED:
            return 9282;
        case Connection.TRANSACTION_REPEATABLE_READ:
            return 9283;
        case Connection.TRANSACTION_SERIALIZABLE:
            return 9284;
        }

        throw new SQLException("Invalid Transaction Isolation Level");
    }

    /**
     * Always reports 0; setFetchDirection stores nothing.
     */
    public int getFetchDirection() throws SQLException
    {
        if (this.connection.getTraceLevel() >= 2)
            this.connection.trace("getFetchDirection() returns 0", this);
        return 0;
    }

    /**
     * Reports scrollFetchSize only for scrollable statements on newer servers and 1 otherwise, the
     * same condition setFetchSize uses.
     */
    public int getFetchSize() throws SQLException
    {
        if ((this.connection.db2v81) && (this.scrollable))
        {
            return this.scrollFetchSize;
        }

        return 1;
    }

    public ResultSet getGeneratedKeys() throws SQLException
    {
        return null;
    }

    public int getMaxFieldSize() throws SQLException
    {
        if (this.connection.getTraceLevel() >= 2)
        {
            this.connection.trace(new StringBuffer().append(
                    "getMaxFieldSize() returns ").append(this.maxFieldSize)
                    .toString(), this);
        }

        return this.maxFieldSize;
    }

    public int getMaxRows() throws SQLException
    {
        if (this.connection.getTraceLevel() >= 2)
        {
            this.connection.trace(new StringBuffer().append(
                    "getMaxRows() returns ").append(this.maxRows).toString(),
                    this);
        }

        return this.maxRows;
    }

    /**
     * Moves to the next stored-procedure result set of the last CALL. Example: with resultSetCount
     * 3 at index 0, two calls return true for sets 2 and 3 and the third returns false; any false
     * return also sets updateCount to -1, so getUpdateCount then reports -1.
     */
    public synchronized boolean getMoreResults() throws SQLException
    {
        flushPendingRequest();

        if ((this.resultSetCount <= 0)
                || (this.resultSetIndex >= this.resultSetCount - 1))
        {
            this.updateCount = -1;
            this.currentResultSet = null;

            if (this.connection.getTraceLevel() >= 2)
            {
                this.connection.trace("getMoreResults() returns false",
                        this);
            }

            return false;
        }
        try
        {
            this.resultSetIndex += 1;

            if (this.connection.getTraceLevel() >= 5)
            {
                this.connection
                        .trace(new StringBuffer()
                                .append("getMoreResults() RETRIEVE RS #")
                                .append(this.resultSetIndex + 1).toString(),
                                this);
            }

            // Newer servers take the next set's state from the arrays filled at execute, and no
            // request is sent.
            if (this.connection.db2v81)
            {
                this.rowsExhausted = (!this.resultSetOpen[this.resultSetIndex]);

                this.currentColumns = (ColumnMetaData) this.resultSetMetadata
                        .elementAt(this.resultSetIndex);

                this.currentResultSet = new Db2ResultSet(this,
                        this.currentColumns, this.maxRows,
                        this.rowBuffers[this.resultSetIndex],
                        this.resultSetIndex);

                if (this.connection.getTraceLevel() >= 2)
                {
                    this.connection.trace(
                            "getMoreResults() returns true", this);
                }

                return true;

            }
            else
            {
                // Older servers fetch the first block of the next set now: a continue request
                // named by that set's cached bytes, plus an output override when it has output
                // columns.
                this.currentResultSet = null;

                openStreams();

                this.rowBuffer.reset();

                this.currentColumns = (ColumnMetaData) this.resultSetMetadata
                        .elementAt(this.resultSetIndex);

                this.requestWriter.reset();

                int k = 1;

                if (this.currentColumns.outputCount > 0)
                {
                    k |= 80;
                }

                int i = this.requestWriter.beginDss(208, k, 1);

                continueQuery(0, this.resultSetIndex);

                this.requestWriter.end(i);

                if (this.currentColumns.outputCount > 0)
                {
                    int j = this.requestWriter.beginDss(208, 3, 1);

                    sendOutputOverride();
                    this.requestWriter.end(j);
                }

                flushRequest();

                // Restored after the continue request was built, because continueQuery turned the
                // SQLCARD expectation off.
                this.responseReader.setExpectSqlCard(true);
                this.rowsExhausted = false;

                this.responseReader.readReply();

                if (this.responseReader.sqlCode < 0)
                {
                    throw new SQLException(new StringBuffer()
                            .append("[EXECUTE] ")
                            .append(this.responseReader.getSqlMessage())
                            .toString(), this.responseReader.getSqlState(),
                            this.responseReader.getSqlCode());
                }

                this.currentResultSet = new Db2ResultSet(this,
                        this.currentColumns, this.maxRows, this.rowBuffer,
                        this.resultSetIndex);

                if (this.connection.getTraceLevel() >= 2)
                {
                    this.connection.trace("getMoreResults() returns true",
                            this);
                }

                return true;
            }

        }
        catch (IOException e)
        {
            throw new Db2Exception(e);
        }
        catch (SQLException e)
        {
            throw e;
        }
        finally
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
    }

    public boolean getMoreResults(int current) throws SQLException
    {
        // The current argument is only traced.
        boolean hasResultSet = getMoreResults();

        if (this.connection.getTraceLevel() >= 2)
        {
            this.connection.trace(new StringBuffer()
                    .append("getMoreResults(").append(current)
                    .append(") returns ").append(hasResultSet).toString(), this);
        }

        return hasResultSet;
    }

    public int getQueryTimeout() throws SQLException
    {
        if (this.connection.getTraceLevel() >= 2)
        {
            this.connection.trace(new StringBuffer().append(
                    "getQueryTimeout() returns ").append(this.queryTimeout)
                    .toString(), this);
        }

        return this.queryTimeout;
    }

    public synchronized ResultSet getResultSet()
    {
        if (this.connection.getTraceLevel() >= 2)
        {
            this.connection.trace(new StringBuffer().append(
                    "getResultSet() returns ").append(this.currentResultSet)
                    .toString(), this);
        }

        return this.currentResultSet;
    }

    public int getResultSetConcurrency() throws SQLException
    {
        if (this.connection.getTraceLevel() >= 2)
        {
            this.connection.trace(new StringBuffer().append(
                    "getMoreResults() returns ").append(
                    this.resultSetConcurrency).toString(), this);
        }

        return this.resultSetConcurrency;
    }

    public int getResultSetHoldability() throws SQLException
    {
        // Follows holdable as fixed at construction.
        return this.holdable ? ResultSet.HOLD_CURSORS_OVER_COMMIT : ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    public int getResultSetType() throws SQLException
    {
        if (this.connection.getTraceLevel() >= 2)
        {
            this.connection.trace(new StringBuffer().append(
                    "getResultSetType() returns ").append(this.resultSetType)
                    .toString(), this);
        }

        return this.resultSetType;
    }

    public int getUpdateCount()
    {
        // An update count is reported only while no result set is current, so after a query this
        // gives -1.
        int i = this.currentResultSet == null ? this.updateCount : -1;

        if (this.connection.getTraceLevel() >= 2)
        {
            this.connection.trace(new StringBuffer().append(
                    "getUpdateCount() returns ").append(i).toString(), this);
        }

        return i;
    }

    /**
     * Tells whether the server still holds something to close: on the single-cursor path an open
     * section whose batch flag is clear, on the CALL path any open result set.
     */
    protected synchronized boolean needsClose() throws SQLException
    {
        if (this.resultSetCount == 0)
        {
            // A set batch flag, as sendRollback leaves on every section and prepareSql clears for
            // its own, makes an open section count as not needing a close.
            return (this.sectionOpen) && (!this.connection.getSectionBatchFlag(this.section));
        }

        return hasResultSetFrom(0);
    }

    /**
     * Scans from the 0-based start up to resultSetCount; a start at or past resultSetCount gives
     * false.
     */
    protected synchronized boolean hasResultSetFrom(int start)
    {
        for (int i = start; i < this.resultSetCount; i++)
        {
            if (this.resultSetOpen[i])
            {
                return true;
            }

        }

        return false;
    }

    /**
     * Must run before any request helper and be paired with closeStreams; it creates the writer
     * and both buffers on first use, otherwise resets the writer, and takes the connection handle
     * while holding the connection lock.
     */
    public synchronized void openStreams() throws IOException
    {

        synchronized (this.connection)
        {
            if (this.requestWriter == null)
            {
                this.requestWriter = new RequestWriter(this,
                        this.connection.ccsid);
                this.sendBuffer = new ConnectionHandle();
                this.rowBuffer = new ConnectionHandle(1000);
            }
            else
            {
                this.requestWriter.reset();
            }

            this.connection.getHandle(this.requestWriter);
        }

        flushRequest();
        
        // A fresh input stream and parser are made for every operation, so no parser state carries
        // over from the previous exchange.
        this.sendBuffer.inputStream = 
        	new DataInputStream(this.connection.socketExtras.getInputStream());
            
        this.responseReader = new DdmReplyParser(this.sendBuffer, this);

        // The statement's timeout is reapplied on every operation, so it holds even after another
        // statement changed the connection's timeout.
        this.connection.setTimeout(this.queryTimeout);        
    }

    /**
     * Queues OPNQRY with the block size computed on first use; scrollable cursors on newer servers
     * also ask for a row count. Example: scrollFetchSize 64 with maxRows 20 requests 20 rows, with
     * maxRows 0 it requests 64.
     */
    protected synchronized void sendOpenQuery() throws IOException, SQLException
    {
        if (this.connection.getTraceLevel() >= 5)
        {
            this.connection.traceInfo(new StringBuffer()
                    .append("SEND OPNQRY(").append(this.section).append(")")
                    .toString());
        }

        this.responseReader.setExpectSqlCard(true);

        int i = this.requestWriter.beginCodePoint(8204);
        sendSectionName(this.section);

        if (this.fetchBufferSize == 0)
        {
            computeBlockSize();
        }

        this.requestWriter.writeIntCodePoint(8468, this.fetchBufferSize);

        if ((this.connection.db2v81) && (this.scrollable))
        {
            this.scrollFetchCount = this.scrollFetchSize;

            if ((this.maxRows > 0) && (this.maxRows < this.scrollFetchCount))
            {
                this.scrollFetchCount = this.maxRows;
            }

            this.requestWriter.writeIntCodePoint(8534, this.scrollFetchCount);
            this.requestWriter.writeCodePoint(8513, 65535);
        }

        this.requestWriter.end(i);
    }

    /**
     * Queues an output override with one 3-byte entry per column, so the leading length byte is
     * three per column plus 3: four columns give 15. LOB columns get a descriptor byte built from
     * their type and a length of 4, other columns zeros.
     */
    protected synchronized void sendOutputOverride() throws IOException, SQLException
    {
        if (this.connection.getTraceLevel() >= 5)
        {
            this.connection.traceInfo("SEND OUTOVR");
        }

        int i = this.requestWriter.beginCodePoint(9237);

        int j = this.currentColumns.getColumnCount();

        this.requestWriter.writeByte(3 * j + 3);

        this.requestWriter.writeByte(118);
        this.requestWriter.writeByte(208);

        for (int k = 1; k <= j; k++)
        {
            ColumnDescriptor column = this.currentColumns
                    .getColumn(k);

            if (column.isLob())
            {
                int m = CodePoints.getDescriptorCode(CodePoints
                        .getTypeCode(column.getType()));

                // Keeps the low four bits of the descriptor code and sets 0x10, since & binds
                // tighter than |; a code of 0x3C becomes 0x1C.
                m = m & 0xF | 0x10;

                this.requestWriter.writeByte(m);
                this.requestWriter.writeShort(4);
            }
            else
            {
                this.requestWriter.writeByte(0);
                this.requestWriter.writeShort(0);
            }
        }

        this.requestWriter.writeByte(9);

        this.requestWriter.writeByte(113);
        this.requestWriter.writeByte(224);

        this.requestWriter.writeByte(84);
        this.requestWriter.writeShort(1);

        this.requestWriter.writeByte(208);
        this.requestWriter.writeShort(1);

        this.requestWriter.writeByte(6);

        this.requestWriter.writeByte(113);
        this.requestWriter.writeByte(240);
        this.requestWriter.writeByte(224);
        this.requestWriter.writeShort(0);
        this.requestWriter.end(i);
    }

    /**
     * Classifies by leading keyword after trimming and upper-casing and returns the upper-cased
     * text; executeInternal ignores the result and prepareSql only checks it for DECLARE.
     */
    protected synchronized String normalizeSql(String sql)
    {
        String normalized = sql.trim().toUpperCase();

        this.unknownType = false;
        this.selectStatement = (this.callStatement = false);

        // Any ? after the first character counts, including one inside a string literal; the flag
        // only matters for the sqlMode 2 test in prepareSql.
        this.hasParameters = (normalized.indexOf("?") > 0);

        if (normalized.startsWith("SELECT"))
        {
        	this.selectStatement = true;
        }
        else if (normalized.startsWith("WITH"))
        {
        	this.selectStatement = true;
        }
        else if (normalized.startsWith("VALUES"))
        {
        	this.selectStatement = true;
        }
        else if (normalized.startsWith("CALL"))
        {
            this.callStatement = true;
        }
        else
        {
            this.unknownType = true;
        }

        return normalized;
    }

    /**
     * Queues PKGNAMCSN: the four package identity strings followed by the section number as a
     * short; every request addressed to a section starts with it.
     */
    protected synchronized void sendSectionName(int section) throws IOException
    {
        if (this.connection.getTraceLevel() >= 5)
        {
            this.connection.traceInfo(new StringBuffer()
                    .append("PKGNAMCSN(").append(section).append(")")
                    .toString());
        }

        int i = this.requestWriter.beginCodePoint(8467);

        this.requestWriter.writeString(this.connection.rdbName, 500);
        this.requestWriter.writeString(this.packageCollectionId, 500);
        this.requestWriter.writeString(this.packageName, 500);
        this.requestWriter.writeString(this.consistencyToken, 500);
        this.requestWriter.writeShort(section);
        this.requestWriter.end(i);
    }

    /**
     * Queues the package name without a section number, the same four strings bindPackage writes
     * at the start of the bind.
     */
    protected synchronized void sendPackageClose() throws IOException
    {
        if (this.connection.getTraceLevel() >= 5)
        {
            this.connection.traceInfo("PKGNAMCT");
        }

        int i = this.requestWriter.beginCodePoint(8466);
        this.requestWriter.writeString(this.connection.rdbName, 500);
        this.requestWriter.writeString(this.packageCollectionId, 500);
        this.requestWriter.writeString(this.packageName, 500);
        this.requestWriter.writeString(this.consistencyToken, 500);
        this.requestWriter.end(i);
    }

    /**
     * Queues the prepare, optional cursor attributes, the SQL text and an optional describe for
     * section, flushing only when no execute is in progress. Both section flags are cleared first,
     * so close can tell whether a commit or rollback came after this prepare.
     */
    protected synchronized void prepareSql(String sql) throws IOException
    {
        this.connection.setSectionFlag(this.section, false);
        this.connection.setSectionBatchFlag(this.section, false);
        this.connectionId = this.connection.connectionId;

        // The clause is appended before classification, so the flags below describe the text
        // actually sent.
        if (this.connection.appendCreateTable != null)
        {
            sql = Db2SqlUtil.appendTableClause(sql,
                    this.connection.appendCreateTable);
        }

        String normalized = normalizeSql(sql);

        // sqlMode 2 turns the describe on only with parameter markers and auto type conversion on
        // a recent enough server; sqlMode 3 needs only a newer server.
        if ((this.sqlMode == 2)
                && ((this.connection.isServerVersionAtLeast()) || (this.connection.db2v81))
                && (this.connection.isAutoTypeConversion())
                && (this.hasParameters)
                && ((this.selectStatement) || (this.unknownType) || (this.callStatement)))
        {
            this.useCursorBlock = true;
        }
        else if ((this.sqlMode == 3) && (this.connection.db2v81))
        {
            this.useCursorBlock = true;
        }
        else
        {
            this.useCursorBlock = false;
        }

        // DECLARE text never gets the describe, whatever the mode.
        if (normalized.startsWith("DECLARE"))
            this.useCursorBlock = false;

        this.requestWriter.reset();

        // The prepare DSS uses flag 81, the value bindPackage uses for each section bind.
        int i = this.requestWriter.beginDss(208, 81, 1);
        sendPrepareSection(this.section);
        this.requestWriter.end(i);

        // Example: a scroll-insensitive updatable request, turned sensitive by the constructor,
        // sends SENSITIVE STATIC SCROLL FOR UPDATE; a forward-only updatable one sends " FOR
        // UPDATE" with its leading space.
        if ((this.connection.db2v81) &&
            ((this.scrollable) || (this.updatable)))
        {
            // Cursor attributes sent along with the prepare
            String cursorAttributes = "";

            if (this.scrollable)
            {
                if (this.resultSetType == ResultSet.TYPE_SCROLL_SENSITIVE)
                {
                    cursorAttributes = "SENSITIVE STATIC SCROLL";
                }
                else
                {
                    cursorAttributes = "INSENSITIVE SCROLL";
                }

            }

            if (this.updatable)
            {
                cursorAttributes = new StringBuffer().append(cursorAttributes).append(" FOR UPDATE")
                        .toString();
            }
            i = this.requestWriter.beginDss(208, 83, 1);

            int j = this.requestWriter.beginCodePoint(9296);
            this.requestWriter.writeByte(0);
            // The length written is the character count of the attribute string.
            this.requestWriter.writeInt(cursorAttributes.length());
            this.requestWriter.writeString(cursorAttributes, this.connection.ccsid);
            this.requestWriter.writeByte(255);
            this.requestWriter.end(j);
            this.requestWriter.end(i);
        }

        // The text DSS takes 67 whenever something follows it in the same request, either the
        // describe or the caller's open or execute, and 3 when it is the last.
        i = this.useCursorBlock ? this.requestWriter.beginDss(208, 67, 1)
                : this.executing ? this.requestWriter.beginDss(208, 67, 1)
                        : this.requestWriter.beginDss(208, 3, 1);

        sendSqlText(sql);
        this.requestWriter.end(i);

        // The describe goes out with correlation 2.
        if (this.useCursorBlock)
        {
            int j = this.requestWriter.beginDss(208, 1, 2);
            describeSection(this.section);
            this.requestWriter.end(j);
        }

        // Outside an execute the prepare is flushed here and its reply is left to the caller.
        if (!this.executing)
        {
            flushRequest();
        }
    }

    /**
     * Queues the prepare for section: a CALL gets only the section name, other statements also a
     * byte 241 code point and, on newer servers, one holding 4.
     */
    protected synchronized void sendPrepareSection(int section) throws IOException
    {
        int i = this.requestWriter.beginCodePoint(8205);

        sendSectionName(section);

        if (!this.callStatement)
        {
            int j = this.requestWriter.beginCodePoint(8470);
            this.requestWriter.writeByte(241);
            this.requestWriter.end(j);
        }

        if ((this.connection.db2v81) && (!this.callStatement))
        {
            int k = this.requestWriter.beginCodePoint(8518);
            this.requestWriter.writeByte(4);
            this.requestWriter.end(k);
        }

        this.requestWriter.end(i);
    }

    /**
     * Queues a commit and marks every section flag at once, before any reply confirms it.
     */
    protected synchronized void sendCommit() throws IOException
    {
        if (this.connection.getTraceLevel() >= 5)
        {
            this.connection.traceInfo(new StringBuffer()
                    .append("RDBCMM C(").append(this.section).append(")")
                    .toString());
        }

        int i = this.requestWriter.beginCodePoint(8206);
        this.requestWriter.end(i);

        this.connection.setAllSectionFlags(true);
    }

    /**
     * Queues a rollback and, unlike sendCommit, also sets every section batch flag, so needsClose
     * then treats single cursors as closed.
     */
    protected synchronized void sendRollback() throws IOException
    {
        if (this.connection.getTraceLevel() >= 5)
        {
            this.connection.traceInfo("RDBRLLBCK");
        }

        int i = this.requestWriter.beginCodePoint(8207);
        this.requestWriter.end(i);

        this.connection.setAllSectionFlags(true);

        this.connection.setAllSectionBatchFlags(true);
    }

    /**
     * row is the 1-based target row. forward true reads forward from it; false reads the
     * block that ends on it.
     */
    protected synchronized ConnectionHandle scrollFetch(int row, boolean forward) throws SQLException
    {
        if (this.connection.getTraceLevel() >= 5)
        {
            this.connection.traceInfo(new StringBuffer()
                    .append("SCROLLFETCHDATA(").append(row).append(",")
                    .append(forward).append(")").toString());
        }

        try
        {
            openStreams();

            this.requestWriter.reset();

            int i = this.requestWriter.beginDss(208, 1, 1);

            int j = this.requestWriter.beginCodePoint(8198);
            sendSectionName(this.section);

            if (this.fetchBufferSize == 0)
            {
                computeBlockSize();
            }

            this.requestWriter.writeIntCodePoint(8468, this.fetchBufferSize);

            this.requestWriter.writeCodePoint(8513, 65535);

            this.requestWriter.writeByteCodePoint(8532, 241);
            this.requestWriter.writeByteCodePoint(8533, 241);

            this.requestWriter.writeBytesCodePoint(8539, this.continuationToken);
          
            // When fetching backwards, the block ends at the requested row
            int k = row;
            int m = this.scrollFetchCount;

            // Example: row 100 backwards with scrollFetchCount 64 asks for 64 rows from row 37;
            // row 10 backwards asks for 10 rows from row 1.
            if (!forward)
            {
                k = k - this.scrollFetchCount + 1;

                if (k < 1)
                    k = 1;

                if (m > row)
                {
                    m = row;
                }
            }

            // The positioning byte 2 and the start row as a long are the same pair positionRow
            // sends.
            this.requestWriter.writeByteCodePoint(8530, 2);
            this.requestWriter.writeLongCodePoint(8509, k);
            this.requestWriter.writeIntCodePoint(8534, m);

            this.requestWriter.end(j);

            this.requestWriter.end(i);

            flushRequest();

            // rowBuffer is reset before the reply is read into the returned buffer, so rows it
            // held earlier are dropped.
            this.rowBuffer.reset();
            this.responseReader.setExpectSqlCard(false);
            this.responseReader.readReply();

            if (this.responseReader.sqlCode < 0)
            {
                throw new SQLException(new StringBuffer()
                        .append("[SCROLLFETCHDATA] ")
                        .append(this.responseReader.getSqlMessage())
                        .toString(), this.responseReader.getSqlState(),
                        this.responseReader.getSqlCode());
            }

            return this.rowBuffer;

        }
        catch (IOException e)
        {
            throw new Db2Exception(e);
        }
        finally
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
    }

    /**
     * Records an I/O failure on the connection as lastError and rethrows it unchanged.
     */
    protected void flushRequest() throws IOException
    {
        try
        {
            this.requestWriter.send(this);
            return;
        }
        catch (IOException e)
        {
            this.connection.lastError = e;
            throw e;
        }
    }

    /**
     * Positions the scroll cursor after its last row, sending 3 with row 0 and a count of one row,
     * and returns the row count the parser reports for the reply.
     */
    protected synchronized int positionAfterLast() throws SQLException
    {
        if (this.connection.getTraceLevel() >= 5)
        {
            this.connection.traceInfo("SETAFTERLAST()");
        }

        try
        {
            openStreams();
            this.requestWriter.reset();

            int i = this.requestWriter.beginDss(208, 1, 1);

            int j = this.requestWriter.beginCodePoint(8198);
            sendSectionName(this.section);

            if (this.fetchBufferSize == 0)
                computeBlockSize();
            this.requestWriter.writeIntCodePoint(8468, this.fetchBufferSize);

            this.requestWriter.writeByteCodePoint(8530, 3);
            this.requestWriter.writeLongCodePoint(8509, 0L);
            this.requestWriter.writeByteCodePoint(8532, 241);
            this.requestWriter.writeByteCodePoint(8533, 240);
            this.requestWriter.writeIntCodePoint(8534, 1);
            this.requestWriter.writeBytesCodePoint(8539, this.continuationToken);
            this.requestWriter.end(j);

            this.requestWriter.end(i);

            flushRequest();
            this.responseReader.setExpectSqlCard(true);
            this.responseReader.readReply();

            if (this.responseReader.sqlCode < 0)
            {
                throw new SQLException(new StringBuffer()
                        .append("[SETAFTERLAST] ")
                        .append(this.responseReader.getSqlMessage())
                        .toString(), this.responseReader.getSqlState(),
                        this.responseReader.getSqlCode());
            }

            return this.responseReader.getRowCount();

        }
        catch (IOException e)
        {
            throw new Db2Exception(e);
        }
        finally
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
    }

    /**
     * Only traced; the name is neither stored nor sent, as cursors here are named by section.
     */
    public void setCursorName(String name) throws SQLException
    {
        if (this.connection.getTraceLevel() >= 2)
        {
            this.connection.trace(new StringBuffer()
                    .append("setCursorName(\"").append(name)
                    .append("\")").toString(), this);
        }
    }

    public void setEscapeProcessing(boolean enable) throws SQLException
    {
        if (this.connection.getTraceLevel() >= 2)
        {
            this.connection.trace(new StringBuffer()
                    .append("setEscapeProcessing(").append(enable)
                    .append(")").append(this.currentResultSet).toString(), this);
        }

        this.escapeProcessing = enable;
    }

    public void setFetchDirection(int direction) throws SQLException
    {
    }

    /**
     * Affects only scrollable statements on newer servers: 0 or less restores 64 and anything
     * above 1000 is cut, so 5000 becomes 1000. The next open derives scrollFetchCount from it.
     */
    public void setFetchSize(int rows) throws SQLException
    {
        if (this.connection.getTraceLevel() >= 2)
        {
            this.connection.trace(new StringBuffer().append("setFetchSize(")
                    .append(rows).append(")").toString(), this);
        }

        if ((this.connection.db2v81) && (this.scrollable))
        {
            if (rows <= 0) rows = 64;

            this.scrollFetchSize = ((rows > 1000) ? 1000 : rows);
        }
    }

    public void setMaxFieldSize(int max) throws SQLException
    {
        if (this.connection.getTraceLevel() >= 2)
        {
            this.connection.trace(new StringBuffer()
                    .append("setMaxFieldSize(").append(max).append(")")
                    .toString(), this);
        }

        this.maxFieldSize = max;
    }

    /**
     * Zero or a negative value disables every cap, since each use here checks maxRows > 0.
     */
    public void setMaxRows(int max) throws SQLException
    {
        if (this.connection.getTraceLevel() >= 2)
        {
            this.connection.trace(new StringBuffer()
                    .append("setMaxRows(").append(max).append(")")
                    .toString(), this);
        }

        this.maxRows = max;
    }

    /**
     * Negative values become 0; the value is set on the connection at once and stored for
     * openStreams to reapply on each operation.
     */
    public void setQueryTimeout(int seconds) throws SQLException
    {
        if (this.connection.getTraceLevel() >= 2)
        {
            this.connection.trace(new StringBuffer().append("setQueryTimeout(")
                    .append(seconds).append(")").toString(), this);
        }

        if (seconds < 0)
        {
            seconds = 0;
        }

        this.connection.setTimeout(this.queryTimeout = seconds);
    }

    /**
     * Moves the scroll cursor to the given row, reusing scrollFetchCount from the last open.
     */
    protected synchronized void positionRow(int row) throws SQLException
    {
        if (this.connection.getTraceLevel() >= 5)
            this.connection.traceInfo(new StringBuffer()
                    .append("SETROWPOSITION(").append(row).append(")")
                    .toString());
        try
        {
            openStreams();
            this.requestWriter.reset();

            int i = this.requestWriter.beginDss(208, 1, 1);

            int j = this.requestWriter.beginCodePoint(8198);

            sendSectionName(this.section);

            if (this.fetchBufferSize == 0)
                computeBlockSize();
            this.requestWriter.writeIntCodePoint(8468, this.fetchBufferSize);

            this.requestWriter.writeCodePoint(8513, 65535);
            this.requestWriter.writeByteCodePoint(8532, 241);
            this.requestWriter.writeByteCodePoint(8533, 240);

            this.requestWriter.writeIntCodePoint(8534, this.scrollFetchCount);
            this.requestWriter.writeBytesCodePoint(8539, this.continuationToken);

            this.requestWriter.writeByteCodePoint(8530, 2);

            this.requestWriter.writeLongCodePoint(8509, row);

            this.requestWriter.end(j);

            this.requestWriter.end(i);

            flushRequest();
            this.responseReader.setExpectSqlCard(false);
            this.responseReader.readReply();

            // Errors are tagged [EXECUTEPOSITIONUPDATE]; nothing from the reply is returned to the
            // caller.
            if (this.responseReader.sqlCode < 0)
                throw new SQLException(new StringBuffer()
                        .append("[EXECUTEPOSITIONUPDATE] ")
                        .append(this.responseReader.getSqlMessage())
                        .toString(), this.responseReader.getSqlState(),
                        this.responseReader.getSqlCode());
        }
        catch (IOException e) {
            throw new Db2Exception(e);
        } finally {
            try {
                closeStreams();
            } catch (IOException e) {
                throw new SQLException(e.getMessage());
            }
        }
    }

    /**
     * Newer servers get the text encoded in the connection CCSID, framed by a 0 byte, an int byte
     * length and a trailing 255; older servers get a plain string code point. The encoded byte
     * count is written, so multi-byte encodings keep the length right.
     */
    protected synchronized void sendSqlText(String sql) throws IOException
    {
        if (this.connection.getTraceLevel() >= 5)
        {
            this.connection.traceInfo(new StringBuffer()
                    .append("SQLSTT(\"").append(sql).append("\")")
                    .toString());
        }

        if (this.connection.db2v81)
        {
            int i = this.requestWriter.beginCodePoint(9236);

            this.requestWriter.writeByte(0);

            byte[] bytes = CharConverter.encode(
                    this.connection.ccsid, sql.toCharArray());

            this.requestWriter.writeInt(bytes.length);
            this.requestWriter.writeBytes(bytes);
            this.requestWriter.writeByte(255);

            this.requestWriter.end(i);
        }
        else
        {
            this.requestWriter.writeStringCodePoint(9236, sql);
        }
    }

    /**
     * With keepOpen set nothing happens: the section stays on this statement and is not returned
     * to the connection.
     */
    protected synchronized void releaseStatement(int section)
    {
        if (!this.keepOpen)
        {
            this.connection.releaseCursor(section);

            this.section = 0;
        }
    }

    /**
     * Nothing sets flushPending, so no request is ever left queued: there is nothing to send.
     */
    protected void flushPendingRequest()
    {
    }

    /**
     * EXCSQLIMM: writes and flushes the text for immediate execution in section 1. The reply is
     * left for the caller, whose streams are open.
     */
    protected synchronized void executeImmediate(String sql) throws IOException
    {
        if (this.connection.getTraceLevel() >= 5)
        {
            this.connection.traceInfo("SEND EXCSQLIMM");
        }

        this.requestWriter.reset();

        int i = this.requestWriter.beginDss(208, 81, 1);
        int j = this.requestWriter.beginCodePoint(8202);
        sendSectionName(1);
        this.requestWriter.end(j);
        this.requestWriter.end(i);

        // Both DSS carry correlation 1; the text DSS uses 3, the value prepareSql uses when
        // nothing follows the text.
        i = this.requestWriter.beginDss(208, 3, 1);
        sendSqlText(sql);
        this.requestWriter.end(i);

        flushRequest();
    }

    /**
     * Writes and flushes a commit (true) or a rollback; the caller reads the reply.
     */
    protected synchronized void endUnitOfWork(boolean commit) throws IOException
    {
        this.requestWriter.reset();

        int i = this.requestWriter.beginDss(208, 1, 1);

        if (commit)
        {
            sendCommit();
        }
        else
        {
            sendRollback();
        }

        this.requestWriter.end(i);

        flushRequest();
    }

    /**
     * The package was found on the server: it is recorded as loaded on the connection, so later
     * checks of the same connection skip it. Nothing is sent.
     */
    protected synchronized void loadPackage() throws SQLException
    {
        this.connection.packageLoaded = true;
    }

    /**
     * Appends a warning to this statement's chain.
     */
    void addWarning(String reason)
    {
        SQLWarning warning = new SQLWarning(reason);

        if (this.warnings == null)
        {
            this.warnings = warning;
        }
        else
        {
            // setNextWarning on the head appends at the end of the chain, so warnings keep their
            // order.
            this.warnings.setNextWarning(warning);
        }
    }

    public SQLWarning getWarnings() throws SQLException
    {
        return this.warnings;
    }

    public void clearWarnings() throws SQLException
    {
        this.warnings = null;
    }

    /**
     * close sets closed directly only on its section-0 return, and clearResults clears it at each
     * execute.
     */
    public boolean isClosed() throws SQLException
    {
        return this.closed;
    }

    public void setPoolable(boolean poolable) throws SQLException
    {
        this.poolable = poolable;
    }

    public boolean isPoolable() throws SQLException
    {
        return this.poolable;
    }

    /**
     * The statement then closes when its current result set is closed.
     */
    public void closeOnCompletion() throws SQLException
    {
        this.closeOnCompletion = true;
    }

    public boolean isCloseOnCompletion() throws SQLException
    {
        return this.closeOnCompletion;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        return Db2SqlUtil.unwrap(this, iface);
    }

    /**
     * True for any class or interface this object is an instance of, including Statement itself.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return iface.isInstance(this);
    }

}
