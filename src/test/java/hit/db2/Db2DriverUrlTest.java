package hit.db2;

import static org.junit.jupiter.api.Assertions.*;

import hit.db2sql.ConnectionInfo;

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
        assertFalse(driver.acceptsURL("jdbc:db2:sample"));
        assertFalse(driver.acceptsURL(null));
        assertNull(driver.connect("jdbc:derby:memory:sample;create=true", new Properties()));
    }

    @Test
    void hostPortAndKeys() throws SQLException {
        ConnectionInfo info = driver.createConnectionInfo(
                "jdbc:db2://db.example:50000;rdbname=SAMPLE;trace_level=0;options=compress,http", null);
        assertEquals("db.example", info.getHost());
        assertEquals(50000, info.getPort());
        assertEquals("SAMPLE", info.getDatabaseName());
        assertEquals("0", info.getProperties().getProperty("trace_level"));
        assertEquals("compress,http", info.getProperties().getProperty("options"));
        assertEquals("jdbc:db2://db.example:50000;rdbname=SAMPLE;trace_level=0;options=compress,http", info.getUrl());
    }

    @Test
    void missingPortAndRdbname() throws SQLException {
        ConnectionInfo info = driver.createConnectionInfo("jdbc:hit-db2://203.0.113.1", null);
        assertEquals("203.0.113.1", info.getHost());
        assertEquals(-1, info.getPort());
        assertNull(info.getDatabaseName());
    }

    @Test
    void connectPropertiesMerged() throws SQLException {
        Properties props = new Properties();
        props.setProperty("user", "dbusr");
        props.setProperty("password", "dbpwd");
        ConnectionInfo info = driver.createConnectionInfo("jdbc:db2://localhost:446;rdbname=SAMPLE;user=other", props);
        assertEquals("dbusr", info.getProperties().getProperty("user"));
        assertEquals("dbpwd", info.getProperties().getProperty("password"));
        assertEquals("SAMPLE", info.getProperties().getProperty("rdbname"));
    }

    @Test
    void malformedUrls() throws SQLException {
        assertNull(driver.createConnectionInfo("jdbc:db2://localhost:port;rdbname=SAMPLE", null));
        assertNull(driver.createConnectionInfo("jdbc:db2://localhost;rdbname", null));
        assertThrows(SQLException.class, () -> driver.connect("jdbc:db2://localhost:port", new Properties()));
    }
}
