/*
 * Drives the connect path against the server that LicensedConnection.url() names: binding the
 * package on the first connect, refusing bad credentials and database names, failing over to an
 * alternate server, taking settings from configuration classes, and qualifying names by
 * current_sqlid. Relay puts a loopback proxy between driver and server, so tests can count the
 * driver sockets it holds open and split replies. start runs each relay loop on a daemon thread,
 * which ends quietly on any exception. Tests of refused connects check that
 * BaseConnection.connectionCount() comes back to its earlier value.
 */
package hit.db2sql;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** The connect path against the DB2 server stand-in, behind the licence check. */
class ConnectTest {
    @Test
    void firstConnectBindsThePackageAndTheSecondFindsIt() throws Exception {
        // A collection id different from run to run, CT plus up to six digits, so the first
        // connect finds no package to reuse.
        String settings = ";trace_level=1;package_collection_id=CT" + (System.nanoTime() % 1000000);
        StringWriter log = new StringWriter();
        // Trace level 1 writes to the DriverManager log writer; it is reset in finally so other
        // tests log nothing.
        DriverManager.setLogWriter(new PrintWriter(log, true));
        try {
            LicensedConnection.open(settings).close();
            assertTrue(log.toString().contains("PACKAGE CREATED"), log.toString());
            // Cleared, so the next check sees only the second connect's log.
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
        // Taken before the refused connects so the count afterwards can be compared with it.
        int before = BaseConnection.connectionCount();
        assertEquals("Invalid Password", assertThrows(SQLException.class,
                () -> LicensedConnection.open("", "db2inst1", "wrong")).getMessage());
        assertEquals("Invalid Userid", assertThrows(SQLException.class,
                () -> LicensedConnection.open("", "nobody", "db2inst1")).getMessage());
        assertEquals("[CONNECT] \"user\" must be specified", assertThrows(SQLException.class,
                () -> LicensedConnection.open("", null, "db2inst1")).getMessage());
        assertTrue(assertThrows(SQLException.class,
                () -> LicensedConnection.open(";rdbname=NOSUCHDB")).getMessage().contains("\"NOSUCHDB\" not found"));
        // None of the refused connects leaves a connection counted.
        assertEquals(before, BaseConnection.connectionCount());
    }

    @Test
    void unreachablePrimaryFallsOverToAlternate() throws Exception {
        String standIn = LicensedConnection.url();
        int port = Integer.parseInt(standIn.replaceAll(".*:(\\d+);.*", "$1"));
        int closed;
        // Opens and closes a server socket to get a loopback port with nothing listening on it.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        // The closed port becomes the primary and the real port the only alternate, with a
        // connection_timeout of 5.
        String url = standIn.replace(":" + port + ";", ":" + closed + ";")
                + ";connection_timeout=5;alternate_servers=(127.0.0.1:" + port + ")";
        try (Connection c = LicensedConnection.connect(url, "db2inst1", "db2inst1")) {
            assertFalse(c.isClosed());
        }
    }

    /** A configuration class named by rdbname=@Class: it supplies the rdbname, the user and the sqlid. */
    public static class Config extends hit.db2.Db2DefaultConfig {
        /**
         * The fields are set in the constructor, so they hold whenever the driver creates the
         * class.
         */
        public Config() {
            rdbName = "SAMPLE";
            user = "db2inst1";
            password = "db2inst1";
            currentSQLID = "CTCONFIG";
        }
    }

    @Test
    void configClassNamedByRdbnameSuppliesTheSettings() throws Exception {
        // User and password are null here, so the credentials come from the class named after @.
        // The table is created under its sqlid CTCONFIG.
        try (Connection c = LicensedConnection.open(";rdbname=@" + Config.class.getName(), null, null);
                Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE CT_CONFIG (X INT)");
        }
        // config_class names the same class; the query qualified by CTCONFIG finds the table
        // created above.
        try (Connection c = LicensedConnection.open(";config_class=" + Config.class.getName(), null, null);
                Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM CTCONFIG.CT_CONFIG")) {
            assertTrue(rs.next());
        }
        // A class name that cannot be loaded gives a message starting with Failed to load config
        // class.
        assertTrue(assertThrows(SQLException.class, () -> LicensedConnection.open(";rdbname=@no.such.Config"))
                .getMessage().startsWith("Failed to load config class"));
    }

    @Test
    void currentSqlidQualifiesUnqualifiedNames() throws Exception {
        // Unqualified names in this connection go to schema CTSQLID; a plain connection then reads
        // the row back by qualifying the name with CTSQLID.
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

    /** Work for a relay thread; its end, normal or not, ends the thread. */
    interface Pump {
        void run() throws Exception;
    }

    /**
     * Runs the pump on a daemon thread that swallows whatever ends it, so a loop of a relay still
     * running never keeps the JVM alive.
     */
    static void start(Pump pump) {
        Thread t = new Thread(() -> {
            try {
                pump.run();
            } catch (Exception end) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * A loopback relay to the stand-in that counts the driver's sockets it holds open. With split,
     * each chunk the stand-in sends goes on as its first byte and, 50 ms later, the rest.
     */
    static class Relay implements AutoCloseable {
        /**
         * Loopback only, with a backlog of 5.
         */
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        /**
         * Goes up when a driver socket is accepted and down when the copy from that socket ends.
         */
        final AtomicInteger open = new AtomicInteger();
        final String url;

        Relay(boolean split) throws Exception {
            String standIn = LicensedConnection.url();
            String port = standIn.replaceAll(".*:(\\d+);.*", "$1");
            // The server URL with its port replaced by the relay's port.
            url = standIn.replace(":" + port + ";", ":" + server.getLocalPort() + ";");
            start(() -> {
                while (true) {
                    Socket driver = server.accept();
                    Socket db = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(port));
                    open.incrementAndGet();
                    start(() -> {
                        try {
                            // Copies driver to server until the driver closes its side; closing
                            // the server socket afterwards also stops the loop copying the other
                            // way.
                            driver.getInputStream().transferTo(db.getOutputStream());
                        } finally {
                            open.decrementAndGet();
                            db.close();
                        }
                    });
                    start(() -> {
                        byte[] b = new byte[65536];
                        // With split, a chunk of n bytes goes out as 1 byte, then after 50 ms the
                        // other n - 1; a 1-byte chunk sends an empty write the second time.
                        for (int n; (n = db.getInputStream().read(b)) > 0;) {
                            driver.getOutputStream().write(b, 0, split ? 1 : n);
                            if (split) {
                                Thread.sleep(50);
                                driver.getOutputStream().write(b, 1, n - 1);
                            }
                        }
                    });
                }
            });
        }

        public void close() throws Exception {
            // Closing the listener makes accept throw, which ends the accept loop.
            server.close();
        }
    }

    /** A configuration class whose set-up of the opened connection refuses it. */
    public static class Refusing extends hit.db2.Db2DefaultConfig {
        /**
         * Static so the test can read the connection id after the connect has thrown.
         */
        static long id;

        public void initializeConnection(Connection c) throws SQLException {
            id = ((Db2Connection) c).connectionId;
            throw new SQLException("refused by the config class");
        }
    }

    @Test
    void refusedConnectLeavesNothingOpenAndNothingUnannounced() throws Exception {
        // The monitor socket only receives; the URL below sends monitor events to its port.
        try (Relay relay = new Relay(false); DatagramSocket monitor = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            String url = relay.url + ";remote_monitor_address=127.0.0.1:" + monitor.getLocalPort();
            int before = BaseConnection.connectionCount();
            assertEquals("Invalid Password", assertThrows(SQLException.class,
                    () -> LicensedConnection.connect(url, "db2inst1", "wrong")).getMessage());
            assertEquals("refused by the config class", assertThrows(SQLException.class,
                    () -> LicensedConnection.connect(url + ";config_class=" + Refusing.class.getName(), "db2inst1", "db2inst1"))
                    .getMessage());
            // an XA log under a plain file cannot be opened
            assertEquals("58031", assertThrows(SQLException.class, () -> XaTest.open(url, "pom.xml/xa.log")).getSQLState());
            assertEquals(before, BaseConnection.connectionCount());
            // Waits up to 100 x 50 ms = 5 s for the relay to see the driver's sockets closed.
            for (int i = 0; i < 100 && relay.open.get() > 0; i++) Thread.sleep(50);
            assertEquals(0, relay.open.get(), "driver sockets left open");
            // the monitor hears of the config class's connection, opened and closed, and of nothing else
            List<String> events = new ArrayList<>();
            DatagramPacket p = new DatagramPacket(new byte[512], 512);
            // Reading stops at the first 500 ms gap without a packet.
            monitor.setSoTimeout(500);
            try {
                while (true) {
                    monitor.receive(p);
                    ByteBuffer event = ByteBuffer.wrap(p.getData());
                    // Keeps the int at offset 20, compared below with Db2Monitor.OPEN and CLOSE,
                    // and the long at offset 28, compared with the connection id.
                    events.add(event.getInt(20) + " #" + event.getLong(28));
                }
            } catch (SocketTimeoutException end) {
            }
            // Only the connection refused by its configuration class was reported, once opened and
            // once closed; the refused password and the XA log failure send nothing.
            assertEquals(List.of(Db2Monitor.OPEN + " #" + Refusing.id, Db2Monitor.CLOSE + " #" + Refusing.id), events);
        }
    }

    @Test
    void replyArrivingAfterItsFirstByteReadsWhole() throws Exception {
        // The split relay makes each reply arrive as its first byte and, 50 ms later, the rest,
        // and the query must still read the whole reply.
        try (Relay relay = new Relay(true); Connection c = LicensedConnection.connect(relay.url, "db2inst1", "db2inst1");
                Statement s = c.createStatement(); ResultSet rs = s.executeQuery("VALUES 'x'")) {
            assertTrue(rs.next());
            assertEquals("x", rs.getString(1));
        }
    }
}
