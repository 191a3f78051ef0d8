/*
 * A stand-in for a DB2 server, for tests and trials of the driver where no DB2 server can be had.
 * It speaks DRDA over TCP the way the driver writes and parses it and hands
 * the SQL itself to embedded Apache Derby through JDBC: every answer is computed from the request
 * and from Derby's results. It listens on loopback only.
 *
 * Command line (Derby's jars next to this one on the class path):
 *   java -cp hit-db2-stubs.jar:derby-10.16.1.1.jar:derbyshared-10.16.1.1.jar:derbytools-10.16.1.1.jar \
 *        hit.db2stub.Db2ServerStub <port> <dbdir> [user password [rdbname [tlsport]]]
 * In-process:
 *   Db2ServerStub s = new Db2ServerStub(new File("target/db"));   int port = s.start(0);  ...  s.stop();
 *   int tlsPort = s.startTls(0);   // the same server behind TLS, for ssl=yes; certificate() is its certificate
 *
 * Its own settings: user db2inst1, password db2inst1, rdbname SAMPLE (the defaults below), one
 * Derby database in <dbdir> (created when missing), the package store in memory. The server
 * announces itself as DB2 V7 on Linux (SRVCLSNM QDB2/LINUX, PRDID SQL07020, SQLAM 6) and answers
 * the db2v81 formats when the client asks for them (db2v81=yes). The http preamble and the
 * compressed framing of the driver's options are recognised on any port. The TLS port uses the
 * self-signed certificate in standin.p12 (password "standin") next to this class. XA (SYNCCTL)
 * runs on Derby's XA data source; a prepared branch outlives its session until commit, rollback
 * or a resync (SYNCRSY, Resync.java) finishes it. CALL runs Derby procedures (Calls). db2v81
 * clients get LOB columns as locators, answered by the package's LOB helper sections (Lobs). The
 * SYSIBM catalog tables are views (Catalog) created at the first connect.
 * -Dhit.db2stub.trace=true prints each command's code point and the session's errors on stderr.
 */
package hit.db2stub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.sql.XAConnection;
import org.apache.derby.jdbc.EmbeddedXADataSource;

public final class Db2ServerStub {
  public static final String DEFAULT_USER = "db2inst1";
  public static final String DEFAULT_PASSWORD = "db2inst1";
  public static final String DEFAULT_RDBNAME = "SAMPLE";
  /** Product id and release level the stand-in announces (serverVersion 7020 in the driver). */
  static final String PRDID = "SQL07020";
  static final boolean TRACE = Boolean.getBoolean("hit.db2stub.trace");

  final String rdbName;
  final String user;
  volatile String password;
  private final File dbDir;
  private final List<ServerSocket> listeners = new CopyOnWriteArrayList<>();
  private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

  /** A bound package: consistency token, PKGISOLVL and the text bound per section. */
  static final class Pkg {
    final String token;
    final int isolation;
    final Map<Integer, String> sections = new ConcurrentHashMap<>();

    Pkg(String token, int isolation) {
      this.token = token;
      this.isolation = isolation;
    }
  }

  /** Bound packages by "collection.package" (trimmed), shared by all connections. */
  final Map<String, Pkg> packages = new ConcurrentHashMap<>();

  public Db2ServerStub(File dbDir) {
    this(dbDir, DEFAULT_RDBNAME, DEFAULT_USER, DEFAULT_PASSWORD);
  }

  public Db2ServerStub(File dbDir, String rdbName, String user, String password) {
    this.dbDir = dbDir.getAbsoluteFile();
    this.rdbName = rdbName.trim().toUpperCase();
    this.user = user;
    this.password = password;
    if (System.getProperty("derby.stream.error.file") == null && this.dbDir.getParentFile() != null) {
      System.setProperty("derby.stream.error.file", new File(this.dbDir.getParentFile(), "derby.log").getPath());
    }
  }

  /** Starts listening on 127.0.0.1:port (0 picks a free port) and returns the port. */
  public synchronized int start(int port) throws IOException {
    return listen(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
  }

  /** Starts a TLS port on 127.0.0.1:port as well (0 picks a free port) and returns the port. */
  public synchronized int startTls(int port) throws IOException, GeneralSecurityException {
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keyStore(), KEYSTORE_PASSWORD);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(kmf.getKeyManagers(), null, null);
    return listen(context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress()));
  }

  /** The certificate the TLS port presents (self-signed: it is its own CA). */
  public static X509Certificate certificate() throws IOException, GeneralSecurityException {
    return (X509Certificate) keyStore().getCertificate("standin");
  }

  private static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();

  private static KeyStore keyStore() throws IOException, GeneralSecurityException {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = Db2ServerStub.class.getResourceAsStream("standin.p12")) {
      ks.load(in, KEYSTORE_PASSWORD);
    }
    return ks;
  }

  /** The first port started, or -1. */
  public int getPort() {
    return listeners.isEmpty() ? -1 : listeners.get(0).getLocalPort();
  }

  private int listen(ServerSocket serverSocket) {
    listeners.add(serverSocket);
    Thread t = new Thread(() -> acceptLoop(serverSocket), "db2stub-accept-" + serverSocket.getLocalPort());
    t.setDaemon(true);
    t.start();
    return serverSocket.getLocalPort();
  }

  /** Stops listening, drops the open connections and shuts the Derby database down. */
  public synchronized void stop() {
    for (ServerSocket s : listeners) {
      try {
        s.close();
      }
      catch (IOException e) {
        // closing anyway
      }
    }
    listeners.clear();
    for (Socket s : clients) {
      try {
        s.close();
      }
      catch (IOException e) {
        // closing anyway
      }
    }
    try {
      DriverManager.getConnection("jdbc:derby:" + dbDir.getPath() + ";shutdown=true");
    }
    catch (SQLException e) {
      // 08006 is the normal answer to a shutdown
    }
  }

  private void acceptLoop(ServerSocket serverSocket) {
    while (!serverSocket.isClosed()) {
      try {
        Socket s = serverSocket.accept();
        clients.add(s);
        Thread t = new Thread(() -> {
          try {
            new Session(this, s).run();
          }
          finally {
            clients.remove(s);
          }
        }, "db2stub-session-" + s.getPort());
        t.setDaemon(true);
        t.start();
      }
      catch (IOException e) {
        // the server socket was closed
      }
    }
  }

  /** An XA connection to the Derby database, for SYNCCTL and SYNCRSY. */
  XAConnection openXa(String userName) throws SQLException {
    EmbeddedXADataSource ds = new EmbeddedXADataSource();
    ds.setDatabaseName(dbDir.getPath());
    return ds.getXAConnection(userName, "");
  }

  /** A new Derby connection for a client connection, with autocommit off; the user is Derby's default schema. */
  Connection openDerby(String userName) throws SQLException {
    Properties p = new Properties();
    p.setProperty("user", userName);
    Connection c = DriverManager.getConnection("jdbc:derby:" + dbDir.getPath() + ";create=true", p);
    c.setAutoCommit(false);
    Catalog.create(c);
    return c;
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("usage: java hit.db2stub.Db2ServerStub <port> <dbdir> [user password [rdbname [tlsport]]]");
      System.exit(2);
    }
    Db2ServerStub s = new Db2ServerStub(new File(args[1]), args.length > 4 ? args[4] : DEFAULT_RDBNAME,
        args.length > 2 ? args[2] : DEFAULT_USER, args.length > 3 ? args[3] : DEFAULT_PASSWORD);
    int port = s.start(Integer.parseInt(args[0]));
    Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
    System.out.println("DB2 stand-in on 127.0.0.1:" + port + ", rdbname " + s.rdbName + ", user " + s.user
        + ", database " + s.dbDir);
    if (args.length > 5) System.out.println("TLS port 127.0.0.1:" + s.startTls(Integer.parseInt(args[5])));
    Thread.currentThread().join();
  }
}
