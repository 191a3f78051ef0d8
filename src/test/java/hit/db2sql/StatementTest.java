/*
 * Checks plain Statements and forward-only result sets through the driver, each test opening its
 * own connection with LicensedConnection and creating its own tables. The tests read every column
 * type back through typed getters, getString and getObject, slice and search LOBs, fetch across
 * blocks with a row cap and an error part way, and check update counts and execute results. Others
 * cover the generated-keys overloads and CALL counts, batches with and without
 * continue_execute_batch, the server's error state and code, query metadata, two CCSIDs, JDBC
 * escapes, nativeSQL and a query timeout.
 */
package hit.db2sql;

import static hit.db2sql.LicensedConnection.queryInt;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Statement and forward-only ResultSet through the driver, against the DB2 server stand-in. */
class StatementTest {
    /**
     * One column per type, used by the first test only; the order fixes the indexes 1 to 17 that
     * its getters read.
     */
    private static final String COLS = "SM SMALLINT, I INTEGER, BI BIGINT, DE DECIMAL(9,2), NU NUMERIC(15,4), RE REAL, DO DOUBLE,"
            + " CH CHAR(6), VC VARCHAR(20), LV LONG VARCHAR, DA DATE, TI TIME, TS TIMESTAMP,"
            + " BN CHAR(4) FOR BIT DATA, VB VARCHAR(8) FOR BIT DATA, BL BLOB(1K), CL CLOB(1K)";

    @Test
    void everyTypeWrittenThroughStatementReadsBackEqual() throws Exception {
        try (Connection c = LicensedConnection.open(""); Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE ST_TYPES (" + COLS + ")");
            // CH is CHAR(6), so 'ab' comes back padded as "ab    "; 2024-02-29 is a leap day.
            assertEquals(1, s.executeUpdate("INSERT INTO ST_TYPES VALUES (-7, 123456, 9876543210123, 1234567.89, -12345678901.2345,"
                    + " 1.5, -2.25e100, 'ab', 'Grüße, world', 'long text', '2024-02-29', '13:45:59', '2024-02-29 13:45:59.123456',"
                    + " X'01FF7F80', X'00C1', CAST(X'DEADBEEF' AS BLOB(1K)), 'clob text')"));
            // Every column of this row is NULL; the reads below expect it after the 123456 row
            // under ORDER BY I.
            assertEquals(1, s.executeUpdate("INSERT INTO ST_TYPES (SM) VALUES (NULL)"));
            // The driver keeps one EXTDTA per reply (DdmReplyParser): one LOB column per query.
            try (ResultSet rs = s.executeQuery("SELECT SM, I, BI, DE, NU, RE, DO, CH, VC, LV, DA, TI, TS, BN, VB, BL FROM ST_TYPES ORDER BY I")) {
                assertTrue(rs.next());
                assertEquals(-7, rs.getShort("SM"));
                assertEquals(123456, rs.getInt(2));
                assertEquals(9876543210123L, rs.getLong(3));
                assertEquals(new BigDecimal("1234567.89"), rs.getBigDecimal(4));
                assertEquals(new BigDecimal("-12345678901.2345"), rs.getBigDecimal(5));
                assertEquals(1.5f, rs.getFloat(6));
                assertEquals(-2.25e100, rs.getDouble(7));
                assertEquals("ab    ", rs.getString(8));
                assertEquals("Grüße, world", rs.getString(9));
                assertEquals("long text", rs.getString(10));
                assertEquals(Date.valueOf("2024-02-29"), rs.getDate(11));
                // A DATE column cannot be read as a long, so the driver refuses the conversion
                // with SQLException.
                assertThrows(SQLException.class, () -> rs.getLong(11));
                assertEquals(Time.valueOf("13:45:59"), rs.getTime(12));
                assertEquals(Timestamp.valueOf("2024-02-29 13:45:59.123456"), rs.getTimestamp(13));
                // Java bytes are signed: X'FF' reads as -1 and X'80' as -128.
                assertArrayEquals(new byte[] {1, -1, 127, -128}, rs.getBytes(14));
                assertArrayEquals(new byte[] {0, (byte) 0xC1}, rs.getBytes(15));
                Blob b = rs.getBlob(16);
                assertArrayEquals(new byte[] {(byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF}, b.getBytes(1, (int) b.length()));
                // positions count from 1; a length past the end is cut; position starts its search at start
                assertArrayEquals(new byte[] {(byte) 0xBE, (byte) 0xEF}, b.getBytes(3, 10));
                // The search starts at position 2 and finds 0xAD there; starting at 3 it finds
                // nothing and returns -1.
                assertEquals(2, b.position(new byte[] {(byte) 0xAD}, 2));
                assertEquals(-1, b.position(new byte[] {(byte) 0xAD}, 3));
                // Position 0 is refused because positions start at 1.
                assertThrows(SQLException.class, () -> b.getBytes(0, 1));
                // getString and getObject of the same columns
                Object[] objects = {-7, 123456, 9876543210123L, new BigDecimal("1234567.89"), new BigDecimal("-12345678901.2345"),
                    1.5f, -2.25e100, "ab    ", "Grüße, world", "long text", Date.valueOf("2024-02-29"), Time.valueOf("13:45:59"),
                    Timestamp.valueOf("2024-02-29 13:45:59.123456")};
                // The DOUBLE reads as "-2.25E100", the form Double.toString gives, and the REAL as
                // "1.5".
                String[] strings = {"-7", "123456", "9876543210123", "1234567.89", "-12345678901.2345", "1.5", "-2.25E100", "ab    ",
                    "Grüße, world", "long text", "2024-02-29", "13:45:59", "2024-02-29 13:45:59.123456"};
                // Covers only the first 13 columns; the binary columns give byte arrays, which
                // assertEquals would compare by identity, so they are checked apart.
                for (int i = 0; i < objects.length; i++) {
                    assertEquals(strings[i], rs.getString(i + 1), "column " + (i + 1));
                    assertEquals(objects[i], rs.getObject(i + 1), "column " + (i + 1));
                }
                assertArrayEquals(new byte[] {1, -1, 127, -128}, (byte[]) rs.getObject(14));
                // getString of a binary column gives uppercase hex, two characters per byte.
                assertEquals("01FF7F80", rs.getString(14));
                assertFalse(rs.wasNull());
                assertTrue(rs.next());
                // getInt on NULL returns 0, so only wasNull tells it from a real 0.
                assertEquals(0, rs.getInt(2));
                assertTrue(rs.wasNull());
                for (int i = 2; i <= 16; i++) {
                    assertNull(rs.getObject(i), "column " + i);
                    assertNull(rs.getString(i), "column " + i);
                    assertTrue(rs.wasNull());
                }
                assertFalse(rs.next());
            }
            // number text: getLong truncates as getInt does, getBigDecimal keeps the digits
            try (ResultSet rs = s.executeQuery("SELECT '3.7', '0.1' FROM SYSIBM.SYSDUMMY1")) {
                assertTrue(rs.next());
                // '3.7' read as a long gives 3: the fraction is dropped, not rounded.
                assertEquals(3, rs.getLong(1));
                assertEquals(new BigDecimal("0.1"), rs.getBigDecimal(2));
            }
            // CL is read in its own query, keeping to one LOB column per query.
            try (ResultSet rs = s.executeQuery("SELECT CL FROM ST_TYPES ORDER BY I")) {
                assertTrue(rs.next());
                Clob cl = rs.getClob(1);
                assertEquals("clob text", cl.getSubString(1, (int) cl.length()));
                // Asking for 10 characters from position 6 of the 9-character value is cut at the
                // end, giving "text".
                assertEquals("text", cl.getSubString(6, 10));
                assertEquals(6, cl.position("text", 6));
                // "clob" occurs only at position 1, so a search from 2 returns -1.
                assertEquals(-1, cl.position("clob", 2));
                // Position 11 lies beyond the 9-character value, so getSubString throws.
                assertThrows(SQLException.class, () -> cl.getSubString(11, 1));
                assertEquals("clob text", rs.getString(1));
                assertTrue(rs.next());
                assertNull(rs.getClob(1));
                assertFalse(rs.next());
            }
        }
    }

    @Test
    void rowsAcrossBlocksMaxRowsAndAnErrorMidFetch() throws Exception {
        try (Connection c = LicensedConnection.open(""); Statement s = c.createStatement()) {
            // FILLER is 40 characters per row, so 3,000 rows fill several query blocks.
            s.executeUpdate("CREATE TABLE ST_MANY (X INT, FILLER VARCHAR(40))");
            s.executeUpdate("INSERT INTO ST_MANY VALUES (1, 'row padding to fill several query blocks')");
            int n = 1;
            while (n < 3000) n += s.executeUpdate("INSERT INTO ST_MANY SELECT X + " + n + ", FILLER FROM ST_MANY WHERE X + " + n + " <= 3000");
            assertEquals(3000, n);
            try (ResultSet rs = s.executeQuery("SELECT X, FILLER FROM ST_MANY ORDER BY X")) {
                int i = 0;
                while (rs.next()) assertEquals(++i, rs.getInt(1));
                assertEquals(3000, i);
            }
            s.setMaxRows(10);
            try (ResultSet rs = s.executeQuery("SELECT X FROM ST_MANY")) {
                int i = 0;
                while (rs.next()) i++;
                assertEquals(10, i);
            }
            // Zero removes the cap set above for the following queries.
            s.setMaxRows(0);
            // Row 2999 divides by zero in a later block: the rows before it arrive, then the error.
            try (ResultSet rs = s.executeQuery("SELECT X, 1 / (2999 - X) FROM ST_MANY")) {
                int[] read = {0};
                // The error comes from next, after the rows already received, not from
                // executeQuery.
                SQLException e = assertThrows(SQLException.class, () -> {
                    while (rs.next()) read[0]++;
                });
                assertEquals(2998, read[0]);
                // The server's SQLSTATE and error code reach the SQLException unchanged.
                assertEquals("22012", e.getSQLState());
                assertEquals(-802, e.getErrorCode());
            }
        }
    }

    @Test
    void updateCountsExecuteAndMoreResults() throws Exception {
        try (Connection c = LicensedConnection.open(""); Statement s = c.createStatement()) {
            // execute returns false for statements that give no result set.
            assertFalse(s.execute("CREATE TABLE ST_UPD (X INT)"));
            assertEquals(3, s.executeUpdate("INSERT INTO ST_UPD VALUES (1), (2), (3)"));
            // X > 1 matches 2 and 3, so 2 rows change; the values become 1, 3, 4, which is why SUM
            // gives 8 below.
            assertFalse(s.execute("UPDATE ST_UPD SET X = X + 1 WHERE X > 1"));
            assertEquals(2, s.getUpdateCount());
            assertNull(s.getResultSet());
            assertTrue(s.execute("SELECT SUM(X) FROM ST_UPD"));
            assertEquals(-1, s.getUpdateCount());
            ResultSet rs = s.getResultSet();
            // The result set points back at the statement that produced it.
            assertSame(s, rs.getStatement());
            assertTrue(rs.next());
            assertEquals(8, rs.getInt(1));
            // false together with an update count of -1 means no further results remain.
            assertFalse(s.getMoreResults());
            assertEquals(-1, s.getUpdateCount());
            // A DELETE that matches nothing gives a count of 0, not an error.
            assertEquals(0, s.executeUpdate("DELETE FROM ST_UPD WHERE X > 100"));
        }
    }

    @Test
    void generatedKeysOverloadsRunTheStatementACallUpdatesNothingAndTypesAreNamedAsTypeInfo() throws Exception {
        try (Connection c = LicensedConnection.open(";db2v81=yes"); Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE ST_KEYS (X INT)");
            // A procedure that does nothing: its external name is a static no-argument void
            // method.
            s.executeUpdate("CREATE PROCEDURE ST_NOTHING() LANGUAGE JAVA PARAMETER STYLE JAVA NO SQL"
                    + " EXTERNAL NAME 'java.lang.Thread.yield'");
            // Each generated-keys overload still runs its insert; the five inserts give COUNT 5
            // below.
            assertEquals(1, s.executeUpdate("INSERT INTO ST_KEYS VALUES (1)", Statement.NO_GENERATED_KEYS));
            assertEquals(1, s.executeUpdate("INSERT INTO ST_KEYS VALUES (2)", new int[] {1}));
            assertEquals(1, s.executeUpdate("INSERT INTO ST_KEYS VALUES (3)", new String[] {"X"}));
            assertFalse(s.execute("INSERT INTO ST_KEYS VALUES (4)", Statement.NO_GENERATED_KEYS));
            assertFalse(s.execute("INSERT INTO ST_KEYS VALUES (5)", new int[] {1}));
            // With column names on a SELECT, execute still reports a result set.
            assertTrue(s.execute("SELECT X FROM ST_KEYS", new String[] {"X"}));
            assertEquals(5, queryInt(c, "SELECT COUNT(*) FROM ST_KEYS"));
            // a CALL without result sets counts 0, not the statement's count before it
            assertEquals(2, s.executeUpdate("DELETE FROM ST_KEYS WHERE X > 3"));
            // The DELETE just before sets a count of 2, so a CALL that reused the previous count
            // would return 2 rather than 0.
            assertEquals(0, s.executeUpdate("CALL ST_NOTHING()"));
            // The same CALL must count 0 through prepareStatement and through the call escape in
            // prepareCall.
            assertEquals(0, c.prepareStatement("CALL ST_NOTHING()").executeUpdate());
            assertEquals(0, c.prepareCall("{call ST_NOTHING()}").executeUpdate());
            // column type names as getTypeInfo gives them
            s.executeUpdate("CREATE TABLE ST_TYPENAMES (L LONG VARCHAR, B CHAR(4) FOR BIT DATA, V VARCHAR(5) FOR BIT DATA)");
            ResultSetMetaData md = s.executeQuery("SELECT L, B, V FROM ST_TYPENAMES").getMetaData();
            // The type names show "()" where the lengths would stand.
            assertArrayEquals(new String[] {"LONG VARCHAR", "CHAR () FOR BIT DATA", "VARCHAR () FOR BIT DATA"},
                    new String[] {md.getColumnTypeName(1), md.getColumnTypeName(2), md.getColumnTypeName(3)});
        }
    }

    @Test
    void batchStopsAtTheFailingStatementUnlessToldToContinue() throws Exception {
        // The second statement puts 'x' into an INT column and fails; the third inserts two rows.
        String[] batch = {"INSERT INTO ST_BATCH VALUES (1)", "INSERT INTO ST_BATCH VALUES ('x')", "INSERT INTO ST_BATCH VALUES (2), (3)"};
        try (Connection c = LicensedConnection.open(""); Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE ST_BATCH (X INT)");
            for (String sql : batch) s.addBatch(sql);
            // By default the batch stops at the failure: the counts hold only the first
            // statement's 1, and the third never runs, leaving one row.
            BatchUpdateException e = assertThrows(BatchUpdateException.class, s::executeBatch);
            assertArrayEquals(new int[] {1}, e.getUpdateCounts());
            assertEquals(1, queryInt(c, "SELECT COUNT(*) FROM ST_BATCH"));
        }
        // A new connection sees the one row already in ST_BATCH; with continue_execute_batch the
        // failure is marked EXECUTE_FAILED and the third still runs, giving 1 + 1 + 2 = 4 rows.
        try (Connection c = LicensedConnection.open(";continue_execute_batch=yes"); Statement s = c.createStatement()) {
            for (String sql : batch) s.addBatch(sql);
            BatchUpdateException e = assertThrows(BatchUpdateException.class, s::executeBatch);
            assertArrayEquals(new int[] {1, Statement.EXECUTE_FAILED, 2}, e.getUpdateCounts());
            assertEquals(4, queryInt(c, "SELECT COUNT(*) FROM ST_BATCH"));
            // Only the DELETE's count comes back, so the earlier failing batch did not stay in the
            // list; two rows have X = 1, hence 2.
            s.addBatch("DELETE FROM ST_BATCH WHERE X = 1");
            assertArrayEquals(new int[] {2}, s.executeBatch());
        }
    }

    @Test
    void sqlErrorsCarryTheServersStateAndCode() throws Exception {
        try (Connection c = LicensedConnection.open(""); Statement s = c.createStatement()) {
            // A query ending in WHERE is a syntax error, reported with the server's state and
            // code.
            SQLException e = assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM SYSIBM.SYSDUMMY1 WHERE"));
            assertEquals("42X01", e.getSQLState());
            assertEquals(-104, e.getErrorCode());
            // the statement is still usable
            assertTrue(s.executeQuery("SELECT COUNT(*) FROM SYSIBM.SYSDUMMY1").next());
        }
    }

    @Test
    void metaDataDescribesTheQuery() throws Exception {
        try (Connection c = LicensedConnection.open(""); Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE ST_META (ID INT NOT NULL, AMOUNT DECIMAL(9,2), NAME VARCHAR(30), WHEN TIMESTAMP)");
            // TOTAL is an alias, so getColumnLabel gives it for column 2.
            ResultSetMetaData md = s.executeQuery("SELECT ID, AMOUNT AS TOTAL, NAME, WHEN FROM ST_META").getMetaData();
            assertEquals(4, md.getColumnCount());
            assertEquals("ID", md.getColumnName(1));
            assertEquals("TOTAL", md.getColumnLabel(2));
            assertEquals(Types.INTEGER, md.getColumnType(1));
            assertEquals(Types.DECIMAL, md.getColumnType(2));
            assertEquals(9, md.getPrecision(2));
            assertEquals(2, md.getScale(2));
            assertEquals(Types.VARCHAR, md.getColumnType(3));
            assertEquals(30, md.getPrecision(3));
            assertEquals(Types.TIMESTAMP, md.getColumnType(4));
            // ID is declared NOT NULL and so reports columnNoNulls; NAME has no constraint and
            // reports columnNullable.
            assertEquals(ResultSetMetaData.columnNoNulls, md.isNullable(1));
            assertEquals(ResultSetMetaData.columnNullable, md.isNullable(3));
            assertEquals(String.class.getName(), md.getColumnClassName(3));
        }
    }

    @Test
    void ccsid500And1252GiveTheSameStrings() throws Exception {
        // Holds accented letters, quotes and arithmetic signs, so both CCSIDs must convert more
        // than plain letters.
        String text = "Caf\u00e9 \u00c4rger, na\u00efve; 'A-Z' (1+2)*3/4 = x_y";
        // The quotes in the text are doubled to make valid SQL string literals.
        LicensedConnection.execute("CREATE TABLE ST_CCSID (C CHAR(50), V VARCHAR(50))",
                "INSERT INTO ST_CCSID VALUES ('" + text.replace("'", "''") + "', '" + text.replace("'", "''") + "')");
        List<String> seen = new ArrayList<>();
        for (String ccsid : new String[] {"500", "1252"}) {
            // remove_trailing_blanks lets the CHAR(50) value equal text without trimming; the
            // WHERE literal also passes through the CCSID, so the row is found only if both
            // directions convert.
            try (Connection c = LicensedConnection.open(";remove_trailing_blanks=yes;ccsid=" + ccsid); Statement s = c.createStatement();
                    ResultSet rs = s.executeQuery("SELECT C, V FROM ST_CCSID WHERE V = '" + text.replace("'", "''") + "'")) {
                assertTrue(rs.next(), ccsid);
                assertEquals(text, rs.getString(1), ccsid);
                seen.add(rs.getString(1) + rs.getString(2));
            }
        }
        // Both CCSIDs must give identical C plus V strings.
        assertEquals(seen.get(0), seen.get(1));
    }

    @Test
    void escapesAndQueryTimeout() throws Exception {
        try (Connection c = LicensedConnection.open(""); Connection other = LicensedConnection.open("")) {
            Statement s = c.createStatement();
            // The scalar-function and date escapes are translated before the statement reaches the
            // server.
            try (ResultSet rs = s.executeQuery("SELECT {fn UCASE('abc')}, {d '2024-01-31'} FROM SYSIBM.SYSDUMMY1")) {
                assertTrue(rs.next());
                assertEquals("ABC", rs.getString(1));
                assertEquals(Date.valueOf("2024-01-31"), rs.getDate(2));
            }
            // an argument holding its own marker stays as written
            assertEquals("VALUES TRANSLATE('a%1b')", assertTimeoutPreemptively(Duration.ofSeconds(10), () -> c.nativeSQL("VALUES {fn UCASE('a%1b')}")));
            // QUARTER, and WEEK counted from Sunday with January 1st in week 1. Derby lacks DAYS, DIGITS and
            // STRIP(x,L,'0'): Java functions stand for them, and column L for STRIP's L.
            for (String f : new String[] {"DAYS(D VARCHAR(10)) RETURNS INT", "DIGITS(N INT) RETURNS VARCHAR(10)",
                    "STRIP(S VARCHAR(10), HOW CHAR(1), C CHAR(1)) RETURNS VARCHAR(10)"}) {
                // The lowercased function name gives the Java method, for example DAYS becomes
                // CallProcedures.days.
                s.executeUpdate("CREATE FUNCTION " + f + " LANGUAGE JAVA PARAMETER STYLE JAVA NO SQL EXTERNAL NAME 'hit.db2sql.CallProcedures."
                        + f.substring(0, f.indexOf('(')).toLowerCase() + "'");
            }
            s.executeUpdate("CREATE TABLE ST_WEEK (D VARCHAR(10), L CHAR(1))");
            // 2024-01-06 is a Saturday still in week 1 and 2024-01-07 the Sunday that opens week
            // 2; rows come back ordered by D as text.
            s.executeUpdate("INSERT INTO ST_WEEK VALUES ('2023-01-01', 'L'), ('2024-01-06', 'L'), ('2024-01-07', 'L'), ('2024-08-15', 'L'), ('2024-12-31', 'L')");
            List<String> weeks = new ArrayList<>();
            try (ResultSet rs = s.executeQuery("SELECT {fn QUARTER(D)}, {fn WEEK(D)} FROM ST_WEEK ORDER BY D")) {
                while (rs.next()) weeks.add(rs.getInt(1) + "/" + rs.getInt(2));
            }
            assertEquals(List.of("1/1", "1/1", "1/2", "3/33", "4/53"), weeks);
            // A row locked by another connection's open unit of work: the query waits for the lock.
            s.executeUpdate("CREATE TABLE ST_LOCK (X INT)");
            s.executeUpdate("INSERT INTO ST_LOCK VALUES (1)");
            // With autocommit off, the update on other holds its lock on the row until the
            // rollback below.
            other.setAutoCommit(false);
            other.createStatement().executeUpdate("UPDATE ST_LOCK SET X = 2");
            // One second of timeout: the blocked query must fail rather than wait for the lock.
            s.setQueryTimeout(1);
            long t = System.nanoTime();
            assertThrows(SQLException.class, () -> s.executeQuery("SELECT X FROM ST_LOCK").next());
            // Elapsed time is checked in nanoseconds; 10_000_000_000 is ten seconds.
            assertTrue(System.nanoTime() - t < 10_000_000_000L);
            // Rolling back releases the lock before both connections close.
            other.rollback();
            s.close();
            assertTrue(s.isClosed());
        }
    }
}
