package hit.db2sql;

import static hit.db2sql.LicensedConnection.queryInt;
import static org.junit.jupiter.api.Assertions.*;

import hit.db2.RemoteMonitor;
import hit.db2compression.LzCompressor;
import hit.db2io.CompressedOutputStream;
import hit.db2stub.Db2ServerStub;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HexFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The connection options: remote monitor, trace file, compression, http, SSL. */
class OptionsTest {
    /** A compressor named among the options by its class name; counts the blocks it is offered. */
    public static class CountingCompressor extends LzCompressor {
        static int blocks;

        /**
         * Counts each call before handing the block to LzCompressor unchanged, so a count above
         * zero shows the named class was loaded and used.
         */
        public byte[] compress(byte[] input, int offset, int length) {
            blocks++;
            return super.compress(input, offset, length);
        }
    }

    @Test
    void remoteMonitorPrintsOpenStatementsAndClose() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free UDP port; the socket is closed at once so the
        // monitor can bind it.
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        // Starts the monitor in a separate JVM on the classpath entry that holds RemoteMonitor,
        // merging stderr into stdout so one reader sees all output.
        Process monitor = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", Path.of(RemoteMonitor.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
                RemoteMonitor.class.getName(), String.valueOf(port))
                .redirectErrorStream(true).start();
        try {
            BlockingQueue<String> lines = new LinkedBlockingQueue<>();
            // A daemon thread moves the monitor's lines into a queue, so the test can wait on each
            // with a timeout instead of blocking on the stream.
            Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(monitor.getInputStream()))
                    .lines().forEach(lines::add));
            reader.setDaemon(true);
            reader.start();
            String line;
            // Nothing is opened until the monitor says it listens, or the first datagrams could be
            // lost.
            do {
                line = lines.poll(20, TimeUnit.SECONDS);
                assertNotNull(line, "the monitor did not start");
            } while (!line.startsWith("Monitoring on port " + port));

            long id;
            try (Connection c = LicensedConnection.open(";remote_monitor_address=127.0.0.1:" + port)) {
                id = ((Db2Connection) c).connectionId;
                assertEquals(1, queryInt(c, "VALUES 1"));
                assertEquals(2, queryInt(c, "VALUES 2"));
            }
            // The monitor counts statements per connection and in all: after the second VALUES the
            // line reads 1 stmnt, all 2.
            String[] expected = {"NEW connection #" + id + ", rdb=" + Db2ServerStub.DEFAULT_RDBNAME,
                    "conn #" + id + " executed 1 stmnt (all: 1)", "conn #" + id + " executed 1 stmnt (all: 2)",
                    "CLOSED connection #" + id};
            for (String e : expected) {
                // Other lines may come between the expected ones; each expected text is sought in
                // order, and 10 seconds without a line fails.
                do {
                    line = lines.poll(10, TimeUnit.SECONDS);
                    assertNotNull(line, "no \"" + e + "\" from the monitor");
                } while (!line.endsWith(e));
                assertTrue(line.matches("\\[drv-\\d+\\]\\[.*\\] .*"), line);
            }
        } finally {
            // Runs even on failure so the monitor process does not outlive the test.
            monitor.destroy();
        }
    }

    @Test
    void traceFileHoldsTheStatementText() throws Exception {
        File trace = Files.createTempFile(new File("target").toPath(), "optrace", ".log").toFile();
        // Clears any writer left by another test, so the getLogWriter below is the one the
        // trace_file setting installed.
        DriverManager.setLogWriter(null);
        try (Connection c = LicensedConnection.open(";trace_level=2;trace_file=" + trace)) {
            assertEquals(3, queryInt(c, "VALUES 3"));
        } finally {
            // Closing flushes the trace to disk before it is read, and clearing the writer keeps
            // later tests from logging into this file.
            DriverManager.getLogWriter().close();
            DriverManager.setLogWriter(null);
        }
        String text = Files.readString(trace.toPath());
        assertTrue(text.contains("executeQuery(\"VALUES 3\")"), text);
    }

    @Test
    void queriesOverCompressedAndHttpConnections() throws Exception {
        try (Connection c = LicensedConnection.open(";options=compress")) {
            // options=compress wraps the socket's output stream in CompressedOutputStream.
            assertInstanceOf(CompressedOutputStream.class, ((Db2Connection) c).socketExtras.getOutputStream());
            assertEquals(4, queryInt(c, "VALUES 4"));
        }
        // The counter is static, so it is reset before the connection that uses it.
        CountingCompressor.blocks = 0;
        try (Connection c = LicensedConnection.open(";options=HTTP, " + CountingCompressor.class.getName())) {
            assertEquals(5, queryInt(c, "VALUES 5"));
        }
        assertTrue(CountingCompressor.blocks > 0);
    }

    @Test
    void sslChecksBothFingerprints() throws Exception {
        String right = HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-1").digest(Db2ServerStub.certificate().getEncoded()));
        // Changes only the first two hex digits, so the value keeps the right length and form.
        String wrong = "00" + right.substring(2);
        // Swaps the plain port in the URL for the TLS port; %s twice leaves the server and CA
        // fingerprints to fill in per case.
        String url = LicensedConnection.url().replaceFirst(":\\d+;", ":" + LicensedConnection.tlsPort() + ";")
                + ";ssl=yes;server_cert_fingerprint=%s;ca_cert_fingerprint=%s";
        String user = Db2ServerStub.DEFAULT_USER, password = Db2ServerStub.DEFAULT_PASSWORD;
        try (Connection c = LicensedConnection.connect(url.formatted(right, right), user, password)) {
            assertEquals(6, queryInt(c, "VALUES 6"));
        }
        // Each fingerprint is checked on its own: a wrong CA value with a right server value fails
        // on the CA check, and the reverse on the server check.
        assertTrue(assertThrows(SQLException.class, () -> LicensedConnection.connect(url.formatted(right, wrong), user, password))
                .getMessage().contains("CA certificate's fingerprint does not match"));
        assertTrue(assertThrows(SQLException.class, () -> LicensedConnection.connect(url.formatted(wrong, right), user, password))
                .getMessage().contains("server certificate's fingerprint does not match"));
    }
}
