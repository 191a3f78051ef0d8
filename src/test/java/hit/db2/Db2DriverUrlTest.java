/*
 * Checks Db2Driver without a server. main prints the version banner built from its three version
 * fields. acceptsURL takes the db2 and hit-db2 subprotocols with a // address, db2 also in upper
 * case, and refuses other drivers' URLs, a db2 URL without // and null. connect returns null for a
 * foreign URL and throws SQLException for a non-numeric port or for a setting without a value.
 */
package hit.db2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class Db2DriverUrlTest {
    private final Db2Driver driver = new Db2Driver();

    @Test
    void mainPrintsTheVersionBanner() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Captures standard output and restores it in finally, even if main throws.
        System.setOut(new PrintStream(out, true));
        try {
            Db2Driver.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        assertEquals("Example JDBC/DB2 - Version " + Db2Driver.majorVersion + "." + Db2Driver.minorVersion + " build "
                + Db2Driver.buildVersion, out.toString().trim());
    }

    @Test
    void acceptsBothSubprotocols() throws SQLException {
        assertTrue(driver.acceptsURL("jdbc:db2://localhost:50000;rdbname=SAMPLE"));
        assertTrue(driver.acceptsURL("jdbc:hit-db2://localhost"));
        assertTrue(driver.acceptsURL("jdbc:DB2://localhost"));
    }

    @Test
    void refusesOtherDrivers() throws SQLException {
        assertFalse(driver.acceptsURL("jdbc:derby:memory:sample;create=true"));
        // Same subprotocol but no // before the host, so it is refused.
        assertFalse(driver.acceptsURL("jdbc:db2:sample"));
        assertFalse(driver.acceptsURL(null));
        // A URL the driver does not accept yields null rather than an exception.
        assertNull(driver.connect("jdbc:derby:memory:sample;create=true", new Properties()));
    }

    @Test
    void malformedUrls() throws SQLException {
        assertThrows(SQLException.class, () -> driver.connect("jdbc:db2://localhost:port;rdbname=SAMPLE", new Properties()));
        assertThrows(SQLException.class, () -> driver.connect("jdbc:db2://localhost;rdbname", new Properties()));
    }
}
