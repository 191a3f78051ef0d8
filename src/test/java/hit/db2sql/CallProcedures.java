package hit.db2sql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/** Test-only: Java stored procedures and functions that the tests create in the stand-in's Derby database. */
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

    /** DB2's DAYS of an ISO date or a yyyyddd text: 0001-01-01 is day 1. */
    public static int days(String d) {
        LocalDate x = d.length() == 7 ? LocalDate.ofYearDay(Integer.parseInt(d.substring(0, 4)), Integer.parseInt(d.substring(4))) : LocalDate.parse(d);
        return (int) ChronoUnit.DAYS.between(LocalDate.of(1, 1, 1), x) + 1;
    }

    /** DB2's DIGITS of an INTEGER: ten digits with leading zeros. */
    public static String digits(int n) {
        return String.format("%010d", n);
    }

    /** DB2's STRIP(s, L, c): s without its leading c's. */
    public static String strip(String s, String how, String c) {
        return s.replaceFirst("^" + c + "+", "");
    }
}
