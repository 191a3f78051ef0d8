package hit.db2sql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** Test-only: Java stored procedures that CallTest creates in the stand-in's Derby database. */
public class CallProcedures {
    /** IN n, OUT label = "n=" + n, INOUT amount = amount * n */
    public static void inOut(int n, String[] label, BigDecimal[] amount) {
        label[0] = "n=" + n;
        amount[0] = amount[0].multiply(BigDecimal.valueOf(n));
    }

    /** Two result sets: (n, 'one'), (n + 1, 'two'); then the one row (text). */
    public static void twoResults(int n, String text, ResultSet[] first, ResultSet[] second) throws SQLException {
        Connection c = DriverManager.getConnection("jdbc:default:connection");
        PreparedStatement p = c.prepareStatement("VALUES (CAST(? AS INT), 'one'), (CAST(? AS INT), 'two')");
        p.setInt(1, n);
        p.setInt(2, n + 1);
        first[0] = p.executeQuery();
        PreparedStatement q = c.prepareStatement("VALUES CAST(? AS VARCHAR(20))");
        q.setString(1, text);
        second[0] = q.executeQuery();
    }
}
