package hit.db2sql;

import static org.junit.jupiter.api.Assertions.assertTrue;

import hit.db2.Db2Driver;
import hit.db2stub.Db2ServerStub;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Test-only: a connection that begins behind the licence check (it overrides checkLicense alone), and the
 * DB2 server stand-in it talks to, started once for the test run.
 */
public class LicensedConnection extends Db2Connection {
    private static Db2ServerStub server;
    private static int tlsPort;

    public LicensedConnection(DriverSettings driver, ConnectionInfo info) throws SQLException {
        super(driver, info);
    }

    /** The constructor that reads XA=YES / XAMGR=YES from connProps. */
    public LicensedConnection(DriverSettings driver, String url, Properties info, Properties connProps)
            throws SQLException {
        super(driver, url, info, connProps);
    }

    @Override
    protected void checkLicense() {
    }

    /** Cuts the connection's socket, as a network failure would. */
    public void dropSocket() throws java.io.IOException {
        socketExtras.getSocket().close();
    }

    /** The URL of the stand-in, started on a free loopback port at the first call. */
    public static synchronized String url() throws Exception {
        if (server == null) {
            File dir = Files.createTempDirectory(new File("target").toPath(), "standin").toFile();
            server = new Db2ServerStub(new File(dir, "db"));
            server.start(0);
            Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        }
        return "jdbc:db2://127.0.0.1:" + server.getPort() + ";rdbname=" + Db2ServerStub.DEFAULT_RDBNAME;
    }

    /** The stand-in's TLS port (for ssl=yes), started at the first call. */
    public static synchronized int tlsPort() throws Exception {
        url();
        if (tlsPort == 0) tlsPort = server.startTls(0);
        return tlsPort;
    }

    /** A connection to the stand-in as the driver opens it, with ";key=value" settings added. */
    public static Db2Connection open(String settings) throws Exception {
        return open(settings, Db2ServerStub.DEFAULT_USER, Db2ServerStub.DEFAULT_PASSWORD);
    }

    public static Db2Connection open(String settings, String user, String password) throws Exception {
        return connect(url() + settings, user, password);
    }

    public static Db2Connection connect(String url, String user, String password) throws Exception {
        Db2Driver driver = (Db2Driver) DriverManager.getDriver(url);
        Properties props = new Properties();
        if (user != null) props.put("user", user);
        if (password != null) props.put("password", password);
        return new LicensedConnection(driver, driver.createConnectionInfo(url, props));
    }

    /** Runs the statements on a connection of their own. */
    public static void execute(String... sql) throws Exception {
        try (Connection c = open(""); Statement s = c.createStatement()) {
            for (String q : sql) s.execute(q);
        }
    }

    /** The int in the first column of the query's first row. */
    public static int queryInt(Connection c, String sql) throws SQLException {
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            assertTrue(rs.next(), sql);
            return rs.getInt(1);
        }
    }
}
