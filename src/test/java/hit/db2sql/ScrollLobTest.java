/*
 * Exercises scrollable result sets and large-object reads through the driver, each connection
 * opened by LicensedConnection with a settings string such as ";db2v81=yes" or none. A static
 * setup builds one 1,000-row table before any test, and the helper at checks that the cursor's row
 * number, integer column and trimmed text all agree on one n. The tests compare behaviour with and
 * without db2v81: moving in every direction, asked-for types and concurrencies replaced with
 * warnings, LOBs read through locators that stop working at commit, and LOBs that arrive whole
 * after their row and stay tied to that row when scrolling back.
 */
package hit.db2sql;

import static org.junit.jupiter.api.Assertions.*;

import java.io.Reader;
import java.io.StringWriter;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Scrollable cursors and LOB locators through the driver, against the DB2 server stand-in. */
class ScrollLobTest {
    @BeforeAll
    static void rows() throws Exception {
        // CHAR(100) rows: 1,000 of them take several query blocks.
        StringBuilder sql = new StringBuilder("INSERT INTO SCROLL_ROWS VALUES ");
        // Builds one multi-row INSERT: for three rows the text would be
        // "(1,'r1'),(2,'r2'),(3,'r3')", with a comma only before each tuple after the first.
        for (int i = 1; i <= 1000; i++) sql.append(i > 1 ? "," : "").append("(").append(i).append(",'r").append(i).append("')");
        // Runs once before every test in the class, so each test can read SCROLL_ROWS; the other
        // tests create their own tables under other names.
        LicensedConnection.execute("CREATE TABLE SCROLL_ROWS (N INTEGER, T CHAR(100))", sql.toString());
    }

    /**
     * Works because each row was inserted with N equal to its position under ORDER BY N, so getRow
     * and column 1 both equal n; CHAR(100) pads with blanks, so column 2 is trimmed before it is
     * compared with "r" + n.
     */
    private static void at(ResultSet rs, int n) throws SQLException {
        assertEquals(n, rs.getRow());
        assertEquals(n, rs.getInt(1));
        assertEquals("r" + n, rs.getString(2).trim());
    }

    /** db2v81 scrolls the server's cursor by windows; below it the forward-only blocks are kept. */
    @ParameterizedTest
    @ValueSource(strings = {";db2v81=yes", ""})
    void scrollableCursorReachesEveryRowAskedFor(String settings) throws Exception {
        // Runs once with db2v81 and once with no settings, so both ways of scrolling must give the
        // same positions for the same moves.
        try (Connection c = LicensedConnection.open(settings);
                Statement s = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
            try (ResultSet rs = s.executeQuery("SELECT N, T FROM SCROLL_ROWS ORDER BY N")) {
                assertTrue(rs.isBeforeFirst());
                for (int i = 1; i <= 1000; i++) {
                    assertTrue(rs.next());
                    at(rs, i);
                }
                assertFalse(rs.next());
                assertTrue(rs.isAfterLast());
                // After the last row the cursor is on no row, so getRow reports 0.
                assertEquals(0, rs.getRow());
                for (int i = 1000; i >= 1; i--) {
                    assertTrue(rs.previous());
                    at(rs, i);
                }
                assertFalse(rs.previous());
                assertTrue(rs.isBeforeFirst());
                // The fixed seed 7 repeats the same 200 jumps on every run, so a failing position
                // can be reproduced.
                Random random = new Random(7);
                for (int k = 0; k < 200; k++) {
                    // nextInt(1000) gives 0 to 999, so n always lies in 1 to 1000, a row that
                    // exists.
                    int n = 1 + random.nextInt(1000);
                    assertTrue(rs.absolute(n));
                    at(rs, n);
                }
                // Negative positions count from the end: -1 is row 1000 and -1000 is row 1.
                assertTrue(rs.absolute(-1));
                assertTrue(rs.isLast());
                at(rs, 1000);
                assertTrue(rs.absolute(-1000));
                assertTrue(rs.isFirst());
                at(rs, 1);
                // From row 1, relative(100) lands on 101, relative(-40) then gives 61, and
                // relative(-61) would reach position 0, before the first row, so it returns false.
                assertTrue(rs.relative(100));
                at(rs, 101);
                assertTrue(rs.relative(-40));
                at(rs, 61);
                assertFalse(rs.relative(-61));
                assertTrue(rs.isBeforeFirst());
                // 1001 is one past the last row, so absolute returns false and leaves the cursor
                // after the last row.
                assertFalse(rs.absolute(1001));
                assertTrue(rs.isAfterLast());
                assertTrue(rs.last());
                at(rs, 1000);
                assertTrue(rs.first());
                at(rs, 1);
                rs.afterLast();
                assertTrue(rs.previous());
                at(rs, 1000);
                rs.beforeFirst();
                assertTrue(rs.next());
                at(rs, 1);
            }
            // The cap applies to the next query, so that result holds ten rows: last() is row 10
            // and absolute(11) lies outside it.
            s.setMaxRows(10);
            try (ResultSet rs = s.executeQuery("SELECT N, T FROM SCROLL_ROWS ORDER BY N")) {
                assertTrue(rs.last());
                at(rs, 10);
                assertFalse(rs.absolute(11));
            }
        }
    }

    @Test
    void substitutedTypesAreWarnedAndStillScroll() throws Exception {
        try (Connection c = LicensedConnection.open(";db2v81=yes")) {
            // Clearing first makes sure the warning read below comes from createStatement and not
            // from opening the connection.
            c.clearWarnings();
            Statement s = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            assertEquals("Scroll insensitive updatable result set is not supported by database, SENSITIVE will be used",
                    c.getWarnings().getMessage());
            try (ResultSet rs = s.executeQuery("SELECT N, T FROM SCROLL_ROWS WHERE N <= 300")) {
                // The result set reports the substituted type, and still scrolls: absolute(250)
                // then previous reaches 249.
                assertEquals(ResultSet.TYPE_SCROLL_SENSITIVE, rs.getType());
                assertEquals(ResultSet.CONCUR_UPDATABLE, rs.getConcurrency());
                assertTrue(rs.absolute(250));
                assertEquals(250, rs.getInt(1));
                assertTrue(rs.previous());
                assertEquals(249, rs.getInt(1));
            }
        }
        // Without db2v81 both requests are refused, giving two chained warnings, the concurrency
        // one first and the type one next, and an insensitive read-only result set.
        try (Connection c = LicensedConnection.open("")) {
            c.clearWarnings();
            Statement s = c.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
            SQLWarning w = c.getWarnings();
            assertEquals("Updatable result set is not supported by database, READONLY will be used", w.getMessage());
            assertEquals("Scroll sensitive result set is not supported by database, INSENSITIVE will be used",
                    w.getNextWarning().getMessage());
            // The statement carries the same first warning as the connection; clearing it on the
            // statement leaves its getWarnings null.
            assertEquals(w.getMessage(), s.getWarnings().getMessage());
            s.clearWarnings();
            assertNull(s.getWarnings());
            try (ResultSet rs = s.executeQuery("SELECT N FROM SCROLL_ROWS WHERE N <= 3 ORDER BY N")) {
                assertEquals(ResultSet.TYPE_SCROLL_INSENSITIVE, rs.getType());
                assertEquals(ResultSet.CONCUR_READ_ONLY, rs.getConcurrency());
                assertTrue(rs.last());
                assertEquals(3, rs.getInt(1));
            }
        }
    }

    /** On db2v81 LOB columns come as locators, read through the package's LOB helper sections. */
    @Test
    void largeClobAndBlobReadThroughLocators() throws Exception {
        try (Connection c = LicensedConnection.open(";db2v81=yes;package_collection_id=SCROLLLOB"); Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE SCROLL_LOBS (ID INTEGER, C CLOB(1M), B BLOB(1M))");
            StringBuilder base = new StringBuilder();
            // The base text is 100 pieces of "line i;", 790 characters; each doubling below turns
            // a length L into 2L + 3.
            for (int i = 0; i < 100; i++) base.append("line ").append(i).append(';');
            StringBuilder hex = new StringBuilder();
            byte[] bytes = new byte[256];
            // Filling bytes with 0 to 255 and hex with "%02X" of the same values makes the local
            // array equal the X'' literal sent to the server.
            for (int i = 0; i < 256; i++) {
                bytes[i] = (byte) i;
                hex.append(String.format("%02X", i));
            }
            s.executeUpdate("INSERT INTO SCROLL_LOBS VALUES (1, CAST('" + base + "' AS CLOB(1M)), CAST(X'" + hex + "' AS BLOB(1M)))");
            // The second row holds NULL in both LOB columns, to check that a NULL gives no
            // locator.
            s.executeUpdate("INSERT INTO SCROLL_LOBS VALUES (2, NULL, NULL)");
            // Each doubling puts a different marker in the middle, so no stretch repeats: 265 KB, 131 KB.
            String text = base.toString();
            for (int k = 0; k < 9; k++) {
                // The server builds C || '<k>' || C and B || X'0k' || B; the local text and bytes
                // are grown the same way so they stay the expected values. X'0k' is one byte
                // because k stays below 10.
                s.executeUpdate("UPDATE SCROLL_LOBS SET C = C || '<" + k + ">' || C, B = B || X'0" + k + "' || B WHERE ID = 1");
                text = text + "<" + k + ">" + text;
                // copyOf to 2n + 1 keeps the old bytes at the front; index n gets the marker and
                // the old bytes are copied again after it, so 256 bytes become 513 and, after nine
                // rounds, 131,583.
                byte[] t = Arrays.copyOf(bytes, bytes.length * 2 + 1);
                t[bytes.length] = (byte) k;
                System.arraycopy(bytes, 0, t, bytes.length + 1, bytes.length);
                bytes = t;
            }
            // With autocommit off the unit of work stays open across both queries, and the
            // locators read below depend on it; the commit further down ends it.
            c.setAutoCommit(false);
            try (ResultSet rs = s.executeQuery("SELECT C, B FROM SCROLL_LOBS ORDER BY ID")) {
                assertTrue(rs.next());
                Clob clob = rs.getClob(1);
                assertInstanceOf(LobLocator.class, clob);
                // Positions are 1-based, so getSubString(150001, 1500) matches
                // text.substring(150000, 151500); the same holds for the BLOB at 65001.
                assertEquals(text.length(), clob.length());
                assertEquals(text.substring(150000, 151500), clob.getSubString(150001, 1500));
                Blob blob = rs.getBlob(2);
                assertEquals(bytes.length, blob.length());
                assertArrayEquals(Arrays.copyOfRange(bytes, 65000, 65700), blob.getBytes(65001, 700));
                // After the partial reads through the locators, getString and getBytes on the same
                // row still return the whole values.
                assertEquals(text, rs.getString(1));
                assertArrayEquals(bytes, rs.getBytes(2));
                assertTrue(rs.next());
                // Row 2's NULL comes back as null with wasNull true, not as a locator.
                assertNull(rs.getClob(1));
                assertTrue(rs.wasNull());
                assertNull(rs.getBytes(2));
            }
            // Locators last as long as the unit of work.
            Clob clob;
            try (ResultSet rs = s.executeQuery("SELECT C FROM SCROLL_LOBS WHERE ID = 1")) {
                assertTrue(rs.next());
                // The result set is closed right after, so the clob outlives its query while the
                // unit of work is still open.
                clob = rs.getClob(1);
            }
            c.commit();
            // Once commit ends the unit of work, the kept locator no longer works and length
            // throws with the server's code -423.
            assertEquals(-423, assertThrows(SQLException.class, clob::length).getErrorCode());
        }
    }

    /** Below db2v81 each LOB value comes whole after its row, as EXTDTA, and each column reads its own. */
    @Test
    void largeClobAndBlobReadWithoutLocators() throws Exception {
        try (Connection c = LicensedConnection.open(""); Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE SCROLL_EXTDTA (C CLOB(1M), B BLOB(1M))");
            StringBuilder text = new StringBuilder();
            // Appends "line i;" pieces until there are at least 40,000 characters, then cuts to
            // exactly 40,000, so the text splits into four whole 10,000-character pieces.
            for (int i = 0; text.length() < 40000; i++) text.append("line ").append(i).append(';');
            text.setLength(40000);
            byte[] bytes = new byte[250000];
            // i % 251 repeats every 251 bytes, which does not divide 10,000, so consecutive pieces
            // differ and a piece put in the wrong place would show.
            for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i % 251);
            // Appended in pieces of 10,000, each well within one request.
            try (PreparedStatement p = c.prepareStatement("INSERT INTO SCROLL_EXTDTA VALUES "
                    + "(CAST(? AS VARCHAR(10000)), CAST(CAST(? AS VARCHAR(10000) FOR BIT DATA) AS BLOB(1M)))");
                    PreparedStatement q = c.prepareStatement("UPDATE SCROLL_EXTDTA SET "
                    + "C = C || CAST(? AS VARCHAR(10000)), B = B || CAST(? AS VARCHAR(10000) FOR BIT DATA)")) {
                // 250,000 bytes give 25 pieces; the first is inserted through p and the rest
                // appended through q. The text runs out after four pieces, so later updates append
                // "" to C while B keeps growing.
                for (int i = 0; i < bytes.length; i += 10000) {
                    PreparedStatement u = i == 0 ? p : q;
                    u.setString(1, i < text.length() ? text.substring(i, i + 10000) : "");
                    u.setBytes(2, Arrays.copyOfRange(bytes, i, i + 10000));
                    u.executeUpdate();
                }
            }
            // Both LOB columns come in one query, so each column has to read its own value after
            // the row.
            try (ResultSet rs = s.executeQuery("SELECT C, B FROM SCROLL_EXTDTA")) {
                assertTrue(rs.next());
                Clob clob = rs.getClob(1);
                assertEquals(40000, clob.length());
                // Position 39901 is index 39900, so this compares the last 100 characters; the
                // BLOB read likewise takes its last 100 bytes.
                assertEquals(text.substring(39900), clob.getSubString(39901, 100));
                Blob blob = rs.getBlob(2);
                assertEquals(bytes.length, blob.length());
                assertArrayEquals(Arrays.copyOfRange(bytes, 249900, 250000), blob.getBytes(249901, 100));
                // The character stream is read after getClob on the same column and must still
                // give all 40,000 characters.
                StringWriter w = new StringWriter();
                try (Reader r = rs.getCharacterStream(1)) {
                    r.transferTo(w);
                }
                assertEquals(text.toString(), w.toString());
                assertFalse(rs.next());
            }
        }
    }

    /** Below db2v81 a scrollable cursor keeps every row's EXTDTA values, so a row read again reads its own. */
    @Test
    void scrollingBackReadsEachRowsOwnLobs() throws Exception {
        try (Connection c = LicensedConnection.open("");
                Statement s = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
            s.executeUpdate("CREATE TABLE SCROLL_BACK (ID INT, C CLOB(1M), B BLOB(1M))");
            s.executeUpdate("INSERT INTO SCROLL_BACK VALUES (1, CAST('one' AS CLOB(1M)), CAST(X'01' AS BLOB(1M))),"
                    + " (2, CAST('two' AS CLOB(1M)), CAST(X'0202' AS BLOB(1M))), (3, CAST('three' AS CLOB(1M)), CAST(X'030303' AS BLOB(1M)))");
            try (ResultSet rs = s.executeQuery("SELECT ID, C, B FROM SCROLL_BACK ORDER BY ID")) {
                String[] texts = {"one", "two", "three"};
                // Reads forward through all three rows first, so the later moves go back to rows
                // the cursor already passed.
                for (int i = 1; i <= 3; i++) {
                    assertTrue(rs.next());
                    assertEquals(texts[i - 1], rs.getString(2));
                }
                // Visits rows 3, 1, 2 through last, first and absolute(2), out of order, so each
                // row must give back its own LOB values and not those read last.
                for (int i : new int[] {3, 1, 2}) {
                    assertTrue(i == 3 ? rs.last() : i == 1 ? rs.first() : rs.absolute(2));
                    assertEquals(i, rs.getInt(1));
                    // Asks for 5 characters; "one" and "two" are shorter, so the length is cut at
                    // the end and the whole value comes back.
                    assertEquals(texts[i - 1], rs.getClob(2).getSubString(1, 5));
                    // Row i's BLOB holds i bytes each equal to i, for example X'0202' for row 2.
                    byte[] b = new byte[i];
                    Arrays.fill(b, (byte) i);
                    assertArrayEquals(b, rs.getBytes(3));
                }
            }
        }
    }
}
