package hit.db2sql;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** The connect path against the DB2 server stand-in, behind the licence check. */
class ConnectTest {
    @Test
    void firstConnectBindsThePackageAndTheSecondFindsIt() throws Exception {
        String settings = ";trace_level=1;package_collection_id=CT" + (System.nanoTime() % 1000000);
        StringWriter log = new StringWriter();
        DriverManager.setLogWriter(new PrintWriter(log, true));
        try {
            LicensedConnection.open(settings).close();
            assertTrue(log.toString().contains("PACKAGE CREATED"), log.toString());
            log.getBuffer().setLength(0);
            LicensedConnection.open(settings).close();
            assertTrue(log.toString().contains("FOUND PACKGAGE"), log.toString());
            assertFalse(log.toString().contains("PACKAGE CREATED"));
        } finally {
            DriverManager.setLogWriter(null);
        }
    }

    @Test
    void wrongCredentialsAndRdbnameRefused() throws Exception {
        int before = BaseConnection.connectionCount();
        assertEquals("Invalid Password", assertThrows(SQLException.class,
                () -> LicensedConnection.open("", "db2inst1", "wrong")).getMessage());
        assertEquals("Invalid Userid", assertThrows(SQLException.class,
                () -> LicensedConnection.open("", "nobody", "db2inst1")).getMessage());
        assertEquals("[CONNECT] \"user\" must be specified", assertThrows(SQLException.class,
                () -> LicensedConnection.open("", null, "db2inst1")).getMessage());
        assertTrue(assertThrows(SQLException.class,
                () -> LicensedConnection.open(";rdbname=NOSUCHDB")).getMessage().contains("\"NOSUCHDB\" not found"));
        assertEquals(before, BaseConnection.connectionCount());
    }

    @Test
    void unreachablePrimaryFallsOverToAlternate() throws Exception {
        String standIn = LicensedConnection.url();
        int port = Integer.parseInt(standIn.replaceAll(".*:(\\d+);.*", "$1"));
        int closed;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        String url = standIn.replace(":" + port + ";", ":" + closed + ";")
                + ";connection_timeout=5;alternate_servers=(127.0.0.1:" + port + ")";
        try (Connection c = LicensedConnection.connect(url, "db2inst1", "db2inst1")) {
            assertFalse(c.isClosed());
        }
    }

    /** A configuration class named by rdbname=@Class: it supplies the rdbname, the user and the sqlid. */
    public static class Config extends hit.db2.Db2DefaultConfig {
        public Config() {
            rdbName = "SAMPLE";
            user = "db2inst1";
            password = "db2inst1";
            currentSQLID = "CTCONFIG";
        }
    }

    @Test
    void configClassNamedByRdbnameSuppliesTheSettings() throws Exception {
        try (Connection c = LicensedConnection.open(";rdbname=@" + Config.class.getName(), null, null);
                Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE CT_CONFIG (X INT)");
        }
        try (Connection c = LicensedConnection.open(";config_class=" + Config.class.getName(), null, null);
                Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM CTCONFIG.CT_CONFIG")) {
            assertTrue(rs.next());
        }
        assertTrue(assertThrows(SQLException.class, () -> LicensedConnection.open(";rdbname=@no.such.Config"))
                .getMessage().startsWith("Failed to load config class"));
    }

    @Test
    void currentSqlidQualifiesUnqualifiedNames() throws Exception {
        try (Connection c = LicensedConnection.open(";current_sqlid=CTSQLID"); Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE CT_SQLID (X INT)");
            s.executeUpdate("INSERT INTO CT_SQLID VALUES (7)");
        }
        try (Connection c = LicensedConnection.open(""); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("SELECT X FROM CTSQLID.CT_SQLID")) {
            assertTrue(rs.next());
            assertEquals(7, rs.getInt(1));
        }
    }
}
