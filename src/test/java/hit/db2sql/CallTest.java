/*
 * Calls Java stored procedures through CallableStatement, each test on its own connection opened
 * with db2v81=yes. Before the tests, CALL_INOUT is created over CallProcedures.inOut, which sets
 * the OUT label and multiplies the INOUT amount by N, and CALL_TWO is created over
 * CallProcedures.twoResults, which returns two result sets. The tests cover IN, OUT and INOUT
 * values across repeated executions, walking two result sets in turn, and the SQLSTATEs for
 * reading an OUT value too early or reading a parameter not registered as output.
 */
package hit.db2sql;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** CallableStatement against Java procedures in the stand-in's Derby database. */
class CallTest {
    @BeforeAll
    static void createProcedures() throws Exception {
        LicensedConnection.execute("CREATE PROCEDURE CALL_INOUT(IN N INT, OUT LABEL VARCHAR(20), INOUT AMOUNT DECIMAL(9,2))"
                + " LANGUAGE JAVA PARAMETER STYLE JAVA NO SQL EXTERNAL NAME 'hit.db2sql.CallProcedures.inOut'",
                "CREATE PROCEDURE CALL_TWO(IN N INT, IN T VARCHAR(20)) LANGUAGE JAVA PARAMETER STYLE JAVA"
                + " READS SQL DATA DYNAMIC RESULT SETS 2 EXTERNAL NAME 'hit.db2sql.CallProcedures.twoResults'");
    }

    @Test
    void inOutAndInoutParameters() throws Exception {
        try (Connection c = LicensedConnection.open(";db2v81=yes")) {
            // The escape syntax and the plain CALL text must behave the same.
            for (String sql : new String[] {"{call CALL_INOUT(?,?,?)}", "CALL CALL_INOUT(?,?,?)"}) {
                try (CallableStatement cs = c.prepareCall(sql)) {
                    cs.setInt(1, 3);
                    cs.registerOutParameter(2, Types.VARCHAR);
                    cs.setBigDecimal(3, new BigDecimal("2.50"));
                    // Scale 2 matches DECIMAL(9,2): with N = 3 the INOUT 2.50 comes back as 3 *
                    // 2.50 = 7.50, equal to BigDecimal 7.50 including its scale.
                    cs.registerOutParameter(3, Types.DECIMAL, 2);
                    assertFalse(cs.execute());
                    assertEquals("n=3", cs.getString(2));
                    assertFalse(cs.wasNull());
                    assertEquals(new BigDecimal("7.50"), cs.getBigDecimal(3));
                    // The same statement runs again with new inputs and keeps its OUT
                    // registrations: N = 2 and -1.25 give label n=2 and amount -2.50, read as the
                    // double -2.5.
                    cs.setInt(1, 2);
                    cs.setBigDecimal(3, new BigDecimal("-1.25"));
                    cs.execute();
                    assertEquals("n=2", cs.getString(2));
                    assertEquals(-2.5, cs.getDouble(3));
                }
            }
        }
    }

    @Test
    void twoResultSetsOneAfterTheOther() throws Exception {
        try (Connection c = LicensedConnection.open(";db2v81=yes");
                CallableStatement cs = c.prepareCall("{call CALL_TWO(?, ?)}")) {
            cs.setInt(1, 10);
            cs.setString(2, "second");
            // true because the first result is a result set, not an update count.
            assertTrue(cs.execute());
            ResultSet rs = cs.getResultSet();
            assertTrue(rs.next());
            // The first set holds the rows (10, one) and (11, two), from n and n + 1.
            assertEquals(10, rs.getInt(1));
            assertEquals("one", rs.getString(2));
            assertTrue(rs.next());
            assertEquals(11, rs.getInt(1));
            assertFalse(rs.next());
            // Moves to the second set, which holds the one text row.
            assertTrue(cs.getMoreResults());
            rs = cs.getResultSet();
            assertTrue(rs.next());
            assertEquals("second", rs.getString(1));
            assertFalse(rs.next());
            // After the last set there are no more results, and the update count of -1 marks the
            // end.
            assertFalse(cs.getMoreResults());
            assertEquals(-1, cs.getUpdateCount());
        }
    }

    @Test
    void outParameterReadBeforeExecuteOrNotRegisteredRefused() throws Exception {
        try (Connection c = LicensedConnection.open(";db2v81=yes");
                CallableStatement cs = c.prepareCall("CALL CALL_INOUT(?,?,?)")) {
            cs.registerOutParameter(2, Types.VARCHAR);
            // An OUT value read before any execute gives HY010.
            assertEquals("HY010", assertThrows(SQLException.class, () -> cs.getString(2)).getSQLState());
            // Parameter 1 is IN only, so reading it as output gives 07009.
            assertEquals("07009", assertThrows(SQLException.class, () -> cs.getInt(1)).getSQLState());
        }
    }
}
