package hit.db2sql;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.Test;

/** PreparedStatement parameters through the driver against the DB2 server stand-in. */
class PreparedTest {
    /**
     * Column order fixes the parameter indexes the tests use: ID 1, S 2, L 3, R 4, F 5, D 6, V 7,
     * C 8, DT 9, TM 10, TS 11, B 12.
     */
    private static final String COLS = "ID INT, S SMALLINT, L BIGINT, R REAL, F DOUBLE, D DECIMAL(9,3), "
            + "V VARCHAR(40), C CHAR(5), DT DATE, TM TIME, TS TIMESTAMP, B VARCHAR(8) FOR BIT DATA";

    /**
     * Fails if the table already exists, so each test passes its own table name.
     */
    private static Connection open(String table) throws Exception {
        LicensedConnection.execute("CREATE TABLE " + table + " (" + COLS + ")");
        return LicensedConnection.open("");
    }

    @Test
    void everyTypeInsertedReadsBackEqualAndWhereIdFindsOneRow() throws Exception {
        try (Connection con = open("PREP_TYPES")) {
            Timestamp ts = Timestamp.valueOf("2024-02-29 13:14:15.123456");
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO PREP_TYPES VALUES (?,?,?,?,?,?,?,?,?,?,?,?)")) {
                for (int id = 1; id <= 2; id++) {
                    ps.setInt(1, id);
                    ps.setShort(2, (short) -7);
                    ps.setLong(3, 1234567890123L * id);
                    ps.setFloat(4, 1.5f);
                    ps.setDouble(5, -2.25e10);
                    ps.setBigDecimal(6, new BigDecimal("-123.450"));
                    // Row 1 sends V and B as values and row 2 as streams; the query below reads
                    // row 2, so it checks the stream path.
                    if (id == 1) {
                        ps.setString(7, "h\u00e9llo " + id);
                        ps.setBytes(12, new byte[] {0, 1, (byte) 0xFF});
                    } else {
                        ps.setCharacterStream(7, new StringReader("h\u00e9llo " + id));
                        ps.setBinaryStream(12, new ByteArrayInputStream(new byte[] {0, 1, (byte) 0xFF}));
                    }
                    // CHAR(5) pads on storage, so "abc" reads back as "abc" plus two spaces.
                    ps.setObject(8, "abc", Types.CHAR);
                    ps.setDate(9, Date.valueOf("2024-02-29"));
                    ps.setTime(10, Time.valueOf("23:59:58"));
                    ps.setTimestamp(11, ts);
                    assertEquals(1, ps.executeUpdate());
                }
            }
            try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM PREP_TYPES WHERE ID = 2")) {
                assertTrue(rs.next());
                assertEquals(-7, rs.getShort(2));
                // L was set to 1234567890123 * 2 for row 2, which is 2469135780246.
                assertEquals(2469135780246L, rs.getLong(3));
                assertEquals(1.5f, rs.getFloat(4));
                assertEquals(-2.25e10, rs.getDouble(5));
                assertEquals(new BigDecimal("-123.450"), rs.getBigDecimal(6));
                assertEquals("h\u00e9llo 2", rs.getString(7));
                assertEquals("abc  ", rs.getString(8));
                assertEquals(Date.valueOf("2024-02-29"), rs.getDate(9));
                assertEquals("23:59:58", rs.getTime(10).toString());
                assertEquals(ts, rs.getTimestamp(11));
                assertArrayEquals(new byte[] {0, 1, (byte) 0xFF}, rs.getBytes(12));
                assertFalse(rs.next());
            }
            // Re-execution with new values: each execute finds the row asked for.
            try (PreparedStatement q = con.prepareStatement("SELECT V FROM PREP_TYPES WHERE ID = ?")) {
                // Runs in descending order, so a driver that kept the first value would return the
                // wrong row on the second pass.
                for (int id = 2; id >= 1; id--) {
                    q.setInt(1, id);
                    try (ResultSet rs = q.executeQuery()) {
                        assertTrue(rs.next());
                        assertEquals("h\u00e9llo " + id, rs.getString(1));
                        assertFalse(rs.next());
                    }
                }
            }
        }
    }

    /** Doubles past the hex float range, and values a double cannot hold, arrive as near as their form holds them. */
    @Test
    void valuesKeepSignAndPrecision() throws Exception {
        try (Connection con = open("PREP_VALUES");
             PreparedStatement ps = con.prepareStatement("INSERT INTO PREP_VALUES (ID, F, L) VALUES (?, ?, ?)")) {
            // 1e300 and -7.3e75 lie past the largest magnitude a hex float holds, and both arrive
            // as the same largest magnitude, 7.237005577332262E75, with their sign kept; 1e-78
            // lies inside the range and arrives near unchanged.
            double[] sent = {1e300, -7.3e75, 1e-78};
            for (int i = 0; i < sent.length; i++) {
                ps.setInt(1, i);
                ps.setDouble(2, sent[i]);
                // Above 2^53, so a trip through a double would lose its last digit.
                ps.setLong(3, 9000000000000000001L);
                ps.executeUpdate();
            }
            try (Statement st = con.createStatement();
                 ResultSet rs = st.executeQuery("SELECT F, L, CAST(9007199254740993 AS DECIMAL(16, 0)),"
                         + " CAST(12345678901234567890123 AS DECIMAL(31, 0)) FROM PREP_VALUES ORDER BY ID")) {
                double[] arrives = {7.237005577332262E75, -7.237005577332262E75, 1e-78};
                for (double d : arrives) {
                    assertTrue(rs.next());
                    // Allows a relative error of 1e-14 for each expected value, because the value
                    // arrives rounded.
                    assertEquals(d, rs.getDouble(1), Math.abs(d) * 1e-14);
                }
                // Only the first row is read for these columns; BigDecimal shows the BIGINT value
                // exact.
                assertEquals(new BigDecimal("9000000000000000001"), rs.getBigDecimal(2));
                // 9007199254740993 is 2^53 + 1, which a double cannot hold, so a right result
                // shows the decimal is read without a double.
                assertEquals(9007199254740993L, rs.getLong(3));
                // 12345678901234567890123 exceeds any long, and the test expects Long.MAX_VALUE
                // rather than an error.
                assertEquals(Long.MAX_VALUE, rs.getLong(4));
            }
            try (PreparedStatement v = con.prepareStatement("INSERT INTO PREP_VALUES (V) VALUES (?)")) {
                v.setString(1, "abc");
                // Without a server description, precision comes from the value set: "abc" gives 3,
                // not the column's 40.
                assertEquals(3, v.getParameterMetaData().getPrecision(1));
            }
        }
    }

    @Test
    void nullParametersAndUnsetOrWrongIndexRefused() throws Exception {
        try (Connection con = open("PREP_NULLS");
             PreparedStatement ps = con.prepareStatement("INSERT INTO PREP_NULLS (ID, L, V, D, TS, B) VALUES (?,?,?,?,?,?)")) {
            ps.setInt(1, 1);
            ps.setNull(2, Types.BIGINT);
            ps.setString(3, null);
            ps.setBigDecimal(4, null);
            ps.setObject(5, null, Types.TIMESTAMP);
            ps.setNull(6, Types.VARBINARY);
            assertEquals(1, ps.executeUpdate());
            // The statement has six parameters, so 7 and 0 are both outside 1..6; 07009 is the
            // SQLSTATE for an invalid descriptor index.
            assertEquals("07009", assertThrows(SQLException.class, () -> ps.setInt(7, 1)).getSQLState());
            assertEquals("07009", assertThrows(SQLException.class, () -> ps.setString(0, "x")).getSQLState());
            ps.clearParameters();
            ps.setInt(1, 2);
            // clearParameters drops all six values and only the first is set again, so execution
            // fails with 07001 for a wrong parameter count, and no row 2 is inserted.
            assertEquals("07001", assertThrows(SQLException.class, ps::executeUpdate).getSQLState());
            try (Statement st = con.createStatement();
                 ResultSet rs = st.executeQuery("SELECT L, V, D, TS, B, ID FROM PREP_NULLS")) {
                assertTrue(rs.next());
                // Columns 1 to 5 were each made NULL a different way: setNull, a null String, a
                // null BigDecimal, setObject with null and setNull on a binary type.
                for (int i = 1; i <= 5; i++) {
                    assertNull(rs.getObject(i), "column " + i);
                }
                assertEquals(1, rs.getInt(6));
                assertFalse(rs.next());
            }
            // An empty value is not NULL.
            try (PreparedStatement empty = con.prepareStatement("INSERT INTO PREP_NULLS (ID, B) VALUES (3, ?)")) {
                // A zero-length array must be stored as an empty value; wasNull below proves it
                // does not turn into NULL.
                empty.setBytes(1, new byte[0]);
                empty.executeUpdate();
            }
            try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT B FROM PREP_NULLS WHERE ID = 3")) {
                assertTrue(rs.next());
                assertArrayEquals(new byte[0], rs.getBytes(1));
                assertFalse(rs.wasNull());
            }
        }
    }

    @Test
    void batchOfHundredRows() throws Exception {
        try (Connection con = open("PREP_BATCH");
             PreparedStatement ps = con.prepareStatement("INSERT INTO PREP_BATCH (ID, V) VALUES (?, ?)")) {
            for (int i = 0; i < 100; i++) {
                ps.setInt(1, i);
                ps.setString(2, "row" + i);
                ps.addBatch();
            }
            int[] counts = ps.executeBatch();
            assertEquals(100, counts.length);
            for (int c : counts) {
                assertEquals(1, c);
            }
            try (Statement st = con.createStatement();
                 ResultSet rs = st.executeQuery("SELECT COUNT(*), SUM(ID) FROM PREP_BATCH WHERE V = 'row' || RTRIM(CHAR(ID))")) {
                assertTrue(rs.next());
                assertEquals(100, rs.getInt(1));
                assertEquals(4950, rs.getInt(2));
            }
        }
    }

    @Test
    void failingBatchEntryStopsOrIsMarkedWithContinueExecuteBatch() throws Exception {
        // Creates the table and closes that connection at once; both loop passes share the table.
        open("PREP_BFAIL").close();
        for (String settings : new String[] {"", ";continue_execute_batch=yes"}) {
            try (Connection con = LicensedConnection.open(settings);
                 PreparedStatement ps = con.prepareStatement("INSERT INTO PREP_BFAIL (ID, V) VALUES (?, ?)")) {
                // IDs become the value lengths 2, 41, 2; the 41-character value is too long for
                // VARCHAR(40), so the second entry fails.
                for (String v : new String[] {"ok", "x".repeat(41), "ok"}) {
                    ps.setInt(1, v.length());
                    ps.setString(2, v);
                    ps.addBatch();
                }
                BatchUpdateException e = assertThrows(BatchUpdateException.class, ps::executeBatch);
                // By default the batch stops at the failure, so only the first count (1) is
                // reported; with continue_execute_batch the failure is marked -3
                // (Statement.EXECUTE_FAILED) and the third row still inserts.
                assertArrayEquals(settings.isEmpty() ? new int[] {1} : new int[] {1, -3, 1}, e.getUpdateCounts());
            }
        }
    }

    @Test
    void clobAndBlobOver32767BytesRoundTripWithAVarcharAfterThem() throws Exception {
        LicensedConnection.execute("CREATE TABLE PREP_LOBS (ID INT, C CLOB(1M), B BLOB(1M), V VARCHAR(20))");
        // Carried over both passes so each insert gets a new ID in the shared table.
        int id = 0;
        // Read back through locators (db2v81), and without them as EXTDTA.
        for (String settings : new String[] {";db2v81=yes;package_collection_id=PREPLOBS", ""}) {
            try (Connection con = LicensedConnection.open(settings);
                 PreparedStatement ps = con.prepareStatement("INSERT INTO PREP_LOBS (ID, C, B, V) VALUES (?, ?, ?, ?)");
                 PreparedStatement q = con.prepareStatement("SELECT LENGTH(C), LENGTH(B), V, C, B FROM PREP_LOBS WHERE ID = ?")) {
                // All three sizes exceed 32767 bytes; 70000 is sent as streams of unknown length,
                // the others as whole values.
                for (int n : new int[] {40000, 70000, 250000}) {
                    StringBuilder text = new StringBuilder();
                    // Builds text like "0;1;2;" until it reaches n characters, then cuts to
                    // exactly n, so lengths and content are both checkable.
                    for (int i = 0; text.length() < n; i++) text.append(i).append(';');
                    String t = text.substring(0, n);
                    byte[] b = new byte[n];
                    // Byte values run through 0..250, a pattern that does not realign on powers of
                    // two, so a shifted or dropped block changes the data.
                    for (int i = 0; i < n; i++) b[i] = (byte) (i % 251);
                    ps.setInt(1, ++id);
                    if (n == 70000) {
                        ps.setCharacterStream(2, new StringReader(t));
                        ps.setBinaryStream(3, new ByteArrayInputStream(b));
                    } else {
                        ps.setString(2, t);
                        ps.setBytes(3, b);
                    }
                    ps.setString(4, "after " + n);
                    assertEquals(1, ps.executeUpdate(), settings + " " + n);
                    q.setInt(1, id);
                    try (ResultSet rs = q.executeQuery()) {
                        assertTrue(rs.next());
                        assertEquals(n, rs.getInt(1), settings + " " + n);
                        assertEquals(n, rs.getInt(2), settings + " " + n);
                        // V follows the LOBs in the row, so reading it right shows the LOB data
                        // did not shift the columns after it.
                        assertEquals("after " + n, rs.getString(3));
                        assertEquals(t, rs.getString(4));
                        assertArrayEquals(b, rs.getBytes(5));
                    }
                }
            }
        }
    }

    @Test
    void parameterMetaDataOfAnInsertAndDeferredPrepare() throws Exception {
        String insert = "INSERT INTO PREP_META (ID, V) VALUES (?, ?)";
        open("PREP_META").close();
        // Described by the server before any value is set.
        try (Connection con = LicensedConnection.open(";auto_type_conversion=yes;db2v81=yes");
             PreparedStatement ps = con.prepareStatement(insert)) {
            // With auto_type_conversion and db2v81 the parameters are described by the server, so
            // the types and VARCHAR(40) precision come from the table before anything is set.
            ParameterMetaData md = ps.getParameterMetaData();
            assertEquals(2, md.getParameterCount());
            assertEquals(Types.INTEGER, md.getParameterType(1));
            assertEquals(Types.VARCHAR, md.getParameterType(2));
            assertEquals(40, md.getPrecision(2));
        }
        // Otherwise from the values set so far.
        try (Connection con = LicensedConnection.open(""); PreparedStatement ps = con.prepareStatement(insert)) {
            ps.setString(2, "x");
            ParameterMetaData md = ps.getParameterMetaData();
            assertEquals(2, md.getParameterCount());
            // Parameter 1 has no value yet, so its type is reported as Types.OTHER.
            assertEquals(Types.OTHER, md.getParameterType(1));
            assertEquals(Types.VARCHAR, md.getParameterType(2));
            // defer_pps (the default) leaves a bad text to the first execute.
            PreparedStatement bad = con.prepareStatement("SELECT * FROM PREP_NOSUCH WHERE ID = ?");
            bad.setInt(1, 1);
            assertThrows(SQLException.class, bad::executeQuery);
        }
        try (Connection con = LicensedConnection.open(";defer_pps=no")) {
            // With defer_pps=no the text is sent when prepared, so the unknown table fails
            // prepareStatement itself.
            assertThrows(SQLException.class, () -> con.prepareStatement("SELECT * FROM PREP_NOSUCH WHERE ID = ?"));
        }
    }
}
