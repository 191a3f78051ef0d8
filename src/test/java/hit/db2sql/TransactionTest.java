/*
 * Tests transaction control: commit and rollback as seen from a second connection, the package a
 * switch of isolation level binds, cursor holdability across a commit, and savepoints. The ids
 * helper turns a table's ID column into an ascending comma list, which each test compares against
 * expected states. Tables are created through LicensedConnection.execute before the connections
 * under test open them.
 */
package hit.db2sql;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** Commit, rollback, isolation packages, holdability and savepoints against the DB2 server stand-in. */
class TransactionTest {
    /**
     * Reads on the caller's connection, so it sees that connection's uncommitted rows; a comma
     * goes before every value but the first, so rows 2 and 3 give "2,3" and an empty table gives
     * "".
     */
    private static String ids(Connection con, String table) throws SQLException {
        StringBuilder b = new StringBuilder();
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT ID FROM " + table + " ORDER BY ID")) {
            while (rs.next()) {
                b.append(b.length() == 0 ? "" : ",").append(rs.getInt(1));
            }
        }
        return b.toString();
    }

    @Test
    void rollbackUndoesAndCommitKeepsAsSeenFromAnotherConnection() throws Exception {
        LicensedConnection.execute("CREATE TABLE TXN_UOW (ID INT)");
        try (Connection con = LicensedConnection.open(""); Connection other = LicensedConnection.open("")) {
            // With autocommit off the insert stays in an open unit of work, so con first sees its
            // own row "1" and the rollback then removes it.
            con.setAutoCommit(false);
            try (Statement st = con.createStatement()) {
                st.executeUpdate("INSERT INTO TXN_UOW VALUES (1)");
                assertEquals("1", ids(con, "TXN_UOW"));
                con.rollback();
                assertEquals("", ids(con, "TXN_UOW"));
                st.executeUpdate("INSERT INTO TXN_UOW VALUES (2)");
                con.commit();
            }
            // The second connection sees only row 2; row 1 was rolled back before anything was
            // committed.
            assertEquals("2", ids(other, "TXN_UOW"));
            // Autocommit on: each statement is committed as it runs.
            other.setAutoCommit(true);
            try (PreparedStatement ps = other.prepareStatement("INSERT INTO TXN_UOW VALUES (?)")) {
                ps.setInt(1, 3);
                ps.executeUpdate();
            }
            // This rollback has nothing of con's to undo, and row 3 was committed by other under
            // autocommit, so con still reads "2,3".
            con.rollback();
            assertEquals("2,3", ids(con, "TXN_UOW"));
        }
    }

    @Test
    void anIsolationLevelNamesItsPackageBoundAtTheFirstSwitch() throws Exception {
        StringWriter log = new StringWriter();
        DriverManager.setLogWriter(new PrintWriter(log, true));
        // The random package collection id means no package exists yet for the new level, so the
        // switch has to create one; trace_level=1 sends that event to the log writer.
        try (Db2Connection con = LicensedConnection.open(";trace_level=1;package_collection_id=TXN" + (System.nanoTime() % 1000000))) {
            // The connect bound the package of the default level, READ_COMMITTED; a switch binds its own.
            log.getBuffer().setLength(0);
            // Because the buffer was emptied after the connect, a PACKAGE CREATED entry can only
            // come from this switch.
            con.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
            assertTrue(log.toString().contains("PACKAGE CREATED"), log.toString());
            assertEquals(Connection.TRANSACTION_SERIALIZABLE, con.getTransactionIsolation());
            // The two names for the current level differ only in the C or H selected by the
            // boolean; trim drops surrounding blanks before comparing.
            assertEquals("HITJ25C4", con.packageNameFor(false).trim());
            assertEquals("HITJ25H4", con.packageNameFor(true).trim());
            try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("VALUES CURRENT ISOLATION")) {
                assertTrue(rs.next());
                // DB2 reports SERIALIZABLE as RR, so this shows the statement ran at the new
                // level.
                assertEquals("RR", rs.getString(1).trim());
            }
        } finally {
            DriverManager.setLogWriter(null);
        }
    }

    @Test
    void heldCursorStillReadsAfterCommit() throws Exception {
        LicensedConnection.execute("CREATE TABLE TXN_HOLD (ID INT, V VARCHAR(1000))");
        try (Connection con = LicensedConnection.open("")) {
            con.setAutoCommit(false);
            // 200 rows of 1000 characters: several query blocks, so the cursor is still open after the first.
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO TXN_HOLD VALUES (?, ?)")) {
                // Each row carries 1000 characters, so 200 rows give about 200 KB, more than one
                // query block holds.
                for (int i = 0; i < 200; i++) {
                    ps.setInt(1, i);
                    ps.setString(2, "x".repeat(1000));
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            con.commit();
            // Holdability set on the connection applies to statements created after it, which
            // getResultSetHoldability then confirms.
            con.setHoldability(ResultSet.HOLD_CURSORS_OVER_COMMIT);
            try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM TXN_HOLD ORDER BY ID")) {
                assertEquals(ResultSet.HOLD_CURSORS_OVER_COMMIT, st.getResultSetHoldability());
                assertTrue(rs.next());
                // Committing after the first fetch must leave the held cursor open, so the loop
                // counts the first row plus 199 more, 200 in all.
                con.commit();
                int n = 1;
                while (rs.next()) {
                    n++;
                }
                assertEquals(200, n);
            }
            con.setHoldability(ResultSet.CLOSE_CURSORS_AT_COMMIT);
            try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM TXN_HOLD ORDER BY ID")) {
                assertTrue(rs.next());
                // Under CLOSE_CURSORS_AT_COMMIT the same commit ends the cursor.
                con.commit();
                // The loop lets next return rows already received, as long as one call finally
                // throws.
                assertThrows(SQLException.class, () -> {
                    while (rs.next()) {
                        // the cursor closed at commit
                    }
                });
            }
        }
    }

    @Test
    void rollbackToSavepointKeepsWhatCameBefore() throws Exception {
        LicensedConnection.execute("CREATE TABLE TXN_SP (ID INT)");
        try (Connection con = LicensedConnection.open("")) {
            con.setAutoCommit(false);
            try (Statement st = con.createStatement()) {
                st.executeUpdate("INSERT INTO TXN_SP VALUES (1)");
                // Savepoint trace: row 1, then first, row 2, second, another unnamed one, row 3.
                Savepoint first = con.setSavepoint("TXN_FIRST");
                st.executeUpdate("INSERT INTO TXN_SP VALUES (2)");
                Savepoint second = con.setSavepoint();
                con.setSavepoint(); // an unnamed savepoint gets a name of its own
                st.executeUpdate("INSERT INTO TXN_SP VALUES (3)");
                // Rolling back to second removes row 3 only, so "1,2" is left; rolling back to
                // first then also removes row 2.
                con.rollback(second);
                assertEquals("1,2", ids(con, "TXN_SP"));
                con.rollback(first);
                assertEquals("1", ids(con, "TXN_SP"));
                // After that rollback, a second rollback to first is expected to fail.
                assertThrows(SQLException.class, () -> con.rollback(first));
                Savepoint third = con.setSavepoint("TXN_THIRD");
                st.executeUpdate("INSERT INTO TXN_SP VALUES (4)");
                // Releasing third keeps row 4 in the transaction, but third can then be neither
                // rolled back to nor released again.
                con.releaseSavepoint(third);
                assertThrows(SQLException.class, () -> con.rollback(third));
                assertThrows(SQLException.class, () -> con.releaseSavepoint(third));
                // A null savepoint name is rejected rather than treated as unnamed.
                assertThrows(SQLException.class, () -> con.setSavepoint(null));
                assertEquals("TXN_FIRST", first.getSavepointName());
                // second was created without a name, so asking for its name throws, as JDBC
                // requires for unnamed savepoints.
                assertThrows(SQLException.class, second::getSavepointName);
                con.commit();
                // The commit keeps 1 and 4: rows 2 and 3 were undone by the rollbacks, and row 4
                // survived the release.
                assertEquals("1,4", ids(con, "TXN_SP"));
            }
        }
    }
}
