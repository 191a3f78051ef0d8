/*
 * Exercises Db2DataSource and Db2ConnectionPoolDataSource end to end. Data sources are bound,
 * looked up, listed, renamed and unbound through the file-based naming context, and each test
 * names its own binding file under a temporary directory through the
 * hit.jndi.jdbccontext.binding_file system property. table() runs once before the tests: it reads
 * the server port from LicensedConnection.url() and creates PDJ.PDJ_T with the one row X = 5,
 * which the queries read and count. standIn gives every data source the same host, port, database
 * and credentials, and the two nested subclasses put the connections they make behind the licence
 * check.
 */
package hit.db2;

import static hit.db2sql.LicensedConnection.queryInt;
import static org.junit.jupiter.api.Assertions.*;

import hit.db2sql.ConnectionInfo;
import hit.db2sql.Db2PooledConnection;
import hit.db2sql.LicensedConnection;
import hit.db2sql.PooledPreparedStatement;
import hit.jndi.jdbccontext.JDBCNameContextFactory;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Db2DataSource through the binding file, and the pooled connection with its statement cache. */
class DataSourcePoolTest {
    /**
     * Shared by every test in the class, so each test picks its own binding file name under it.
     */
    @TempDir
    static File dir;
    /**
     * Read once in table() and set on every data source by standIn.
     */
    static int port;

    /** Test-only: the driver's connections begin behind the licence check. */
    static class LicensedDriver extends Db2Driver {
        /**
         * Overrides the driver's connection factory, so connections this driver makes are
         * LicensedConnection objects.
         */
        public Connection newConnection(ConnectionInfo info) throws SQLException {
            return new LicensedConnection(this, info);
        }
    }

    /** Test-only: the pooled connection's physical connection begins behind the licence check. */
    static class LicensedPoolSource extends Db2ConnectionPoolDataSource {
        LicensedConnection physical;

        public PooledConnection getPooledConnection(String user, String password) throws SQLException {
            // Builds the URL from the settings that standIn made before getURL() reads it.
            constructURL();
            // Opens a new physical connection on every call and keeps the latest in physical, so a
            // test can later drop its socket. The pooled connection is given getMaxStmt() as the
            // size of its statement cache.
            physical = new LicensedConnection(driver, getURL(), new Properties(), null);
            return new Db2PooledConnection(physical, getMaxStmt());
        }

        /**
         * Sets the cache size that the next getPooledConnection passes to Db2PooledConnection.
         */
        void cacheStatements(int n) {
            setMaxStmt(n);
        }
    }

    @BeforeAll
    static void table() throws Exception {
        port = Integer.parseInt(LicensedConnection.url().replaceAll(".*:(\\d+);.*", "$1"));
        LicensedConnection.execute("CREATE TABLE PDJ.PDJ_T (X INT)", "INSERT INTO PDJ.PDJ_T VALUES (5)");
    }

    /**
     * Generic, so the caller gets back its own subclass type and can still reach that subclass's
     * own methods after set-up.
     */
    static <T extends Db2DataSource> T standIn(T ds) {
        ds.setServerName("127.0.0.1");
        ds.setPortNumber(port);
        ds.setDatabaseName("SAMPLE");
        ds.setUser("db2inst1");
        ds.setPassword("db2inst1");
        return ds;
    }

    /**
     * Each call builds a new InitialContext whose factory is JDBCNameContextFactory. The tests use
     * fresh contexts to check what a later lookup finds after a bind, rename or unbind.
     */
    static Context context() throws NamingException {
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, JDBCNameContextFactory.class.getName());
        return new InitialContext(env);
    }

    @Test
    void dataSourceBoundInTheBindingFileConnectsAfterLookup() throws Exception {
        Db2DataSource ds = standIn(new Db2DataSource());
        ds.setConnectionOptions("trace_level=0");
        // The quoted description, with blanks around the quotes, ends up as the last setting of
        // the URL: the expected URL ends in ;current_sqlid=PDJ, after the connection options.
        ds.setDescription(" \"current_sqlid=PDJ\" ");
        ds.constructURL();
        String url = "jdbc:db2://127.0.0.1:" + port + ";rdbname=SAMPLE;user=db2inst1;password=db2inst1;trace_level=0;current_sqlid=PDJ";
        assertEquals(url, ds.getURL());
        // An empty quoted description adds nothing: the URL is the one above minus its last
        // ;current_sqlid=PDJ part. The next line restores the description that the binding is
        // meant to keep.
        ds.setDescription("\"\"");
        ds.constructURL();
        assertEquals(url.substring(0, url.lastIndexOf(';')), ds.getURL());
        ds.setDescription(" \"current_sqlid=PDJ\" ");

        // Set before this test creates any context, so every context below works on the same file.
        System.setProperty("hit.jndi.jdbccontext.binding_file", new File(dir, "bindings").getPath());
        context().bind("jdbc/pdj", ds);
        context().bind("jdbc/pdjpool", standIn(new Db2ConnectionPoolDataSource()));
        Context ctx = context();
        // The looked-up object has the bound class and rebuilds the same URL, description
        // included.
        Object found = ctx.lookup("jdbc/pdj");
        assertEquals(Db2DataSource.class, found.getClass());
        assertEquals(url, ((Db2DataSource) found).getURL());
        assertEquals(Db2ConnectionPoolDataSource.class, ctx.lookup("jdbc/pdjpool").getClass());
        List<String> names = new ArrayList<>();
        // Listing the root must return both names in the order they were bound.
        for (NamingEnumeration<NameClassPair> e = ctx.list(""); e.hasMore();)
            names.add(e.next().getName());
        assertEquals(List.of("jdbc/pdj", "jdbc/pdjpool"), names);
        // Binding a name that is already bound is refused and leaves the old binding in place.
        assertThrows(NameAlreadyBoundException.class, () -> ctx.bind("jdbc/pdj", ds));
        ctx.rename("jdbc/pdj", "jdbc/renamed");
        // After the rename, a fresh context no longer finds the old name.
        assertThrows(NamingException.class, () -> context().lookup("jdbc/pdj"));

        // DriverManager tries registered drivers in registration order. Deregistering the real
        // driver and registering it again after LicensedDriver puts LicensedDriver first for this
        // URL, while the real driver stays registered.
        Driver real = DriverManager.getDriver(url), licensed = new LicensedDriver();
        DriverManager.deregisterDriver(real);
        DriverManager.registerDriver(licensed);
        DriverManager.registerDriver(real);
        try (Connection c = ((Db2DataSource) context().lookup("jdbc/renamed")).getConnection()) {
            // the quoted description's current_sqlid qualifies the table
            assertEquals(5, queryInt(c, "SELECT X FROM PDJ_T"));
        } finally {
            // Runs even when the query fails, so later tests see only the real driver.
            DriverManager.deregisterDriver(licensed);
        }
        // After the unbind, no fresh context can find the renamed binding either.
        ctx.unbind("jdbc/renamed");
        assertThrows(NamingException.class, () -> context().lookup("jdbc/renamed"));
    }

    @Test
    void failedBindingChangesKeepTheOldBindings() throws Exception {
        // A separate binding file, so the bindings made in this test do not meet the other test's
        // bindings.
        System.setProperty("hit.jndi.jdbccontext.binding_file", new File(dir, "kept").getPath());
        Context ctx = context();
        ctx.bind("jdbc/a", standIn(new Db2DataSource()));
        ctx.bind("jdbc/b", standIn(new Db2DataSource()));
        // A plain String is neither a Reference nor Referenceable: the bind throws exactly
        // NamingException, not a subclass, as the class comparison checks.
        assertEquals(NamingException.class, assertThrows(NamingException.class, () -> ctx.bind("jdbc/c", "text")).getClass());
        // Renaming onto a bound name is refused with NameAlreadyBoundException.
        assertThrows(NameAlreadyBoundException.class, () -> ctx.rename("jdbc/a", "jdbc/b"));
        // rebind refuses the String as bind does.
        assertThrows(NamingException.class, () -> ctx.rebind("jdbc/b", "text"));
        // Both bindings made before the refused calls still look up as Db2DataSource.
        assertEquals(Db2DataSource.class, ctx.lookup("jdbc/a").getClass());
        assertEquals(Db2DataSource.class, ctx.lookup("jdbc/b").getClass());
        // a Reference without a factory comes back without one
        ctx.bind("jdbc/plain", (Referenceable) () -> new Reference("java.lang.String", new StringRefAddr("ref", "x")));
        assertNull(((Reference) ctx.lookup("jdbc/plain")).getFactoryClassName());
    }

    @Test
    void pooledConnectionOutlivesItsProxiesAndCachesStatements() throws Exception {
        LicensedPoolSource ps = standIn(new LicensedPoolSource());
        // The pooled connection created next caches up to two statements.
        ps.cacheStatements(2);
        PooledConnection pc = ps.getPooledConnection();
        List<String> events = new ArrayList<>();
        // Records "closed by true" for each close event whose source is pc, and "error" when the
        // error event carries an EMessages exception, so the list shows both the order and the
        // kind of each event.
        ConnectionEventListener listener = new ConnectionEventListener() {
            public void connectionClosed(ConnectionEvent e) {
                events.add("closed by " + (e.getSource() == pc));
            }

            public void connectionErrorOccurred(ConnectionEvent e) {
                events.add(e.getSQLException() instanceof hit.db2sql.EMessages ? "error" : "?");
            }
        };
        pc.addConnectionEventListener(listener);

        Connection first = pc.getConnection();
        PreparedStatement p = first.prepareStatement("SELECT X FROM PDJ.PDJ_T");
        // getStatement exposes the physical statement behind the proxy, so the test can tell
        // whether the cache reused it.
        PreparedStatement real = ((PooledPreparedStatement) p).getStatement();
        try (ResultSet rs = p.executeQuery()) {
            assertTrue(rs.next());
        }
        // Closing the proxy makes it unusable; the physical statement is looked for again below.
        p.close();
        assertThrows(SQLException.class, p::executeQuery);
        // Closing the logical connection closes only the proxy: it is unusable afterwards, and
        // exactly one close event reaches the listener.
        first.close();
        assertTrue(first.isClosed());
        assertThrows(SQLException.class, first::createStatement);
        assertEquals(List.of("closed by true"), events);

        Connection second = pc.getConnection();
        PreparedStatement again = second.prepareStatement("SELECT X FROM PDJ.PDJ_T");
        // The same SQL text on the next logical connection gets the very same physical statement
        // back from the cache.
        assertSame(real, ((PooledPreparedStatement) again).getStatement());
        try (ResultSet rs = again.executeQuery()) {
            assertTrue(rs.next());
            assertEquals(5, rs.getInt(1));
        }
        // The cache matches SQL texts exactly: these two differ only in case, and count differently.
        for (String v : new String[] {"a", "A"}) {
            try (PreparedStatement q = second.prepareStatement("SELECT COUNT(*) FROM PDJ.PDJ_T WHERE 'a' = '" + v + "'");
                 ResultSet rs = q.executeQuery()) {
                assertTrue(rs.next());
                assertEquals(v.equals("a") ? 1 : 0, rs.getInt(1));
            }
        }
        // A different text gets a different physical statement.
        PreparedStatement other = second.prepareStatement("SELECT COUNT(*) FROM PDJ.PDJ_T");
        assertNotSame(real, ((PooledPreparedStatement) other).getStatement());
        second.close();
        // Each logical close adds one event; the second close made it two.
        assertEquals(List.of("closed by true", "closed by true"), events);

        Connection third = pc.getConnection();
        assertEquals(1, queryInt(third, "SELECT COUNT(*) FROM PDJ.PDJ_T"));
        // Closing the pooled connection also closes the logical connection still open on it and
        // the cached physical statement.
        pc.close();
        assertTrue(third.isClosed());
        assertTrue(real.isClosed());

        // A fatal I/O error: closing the proxy tells the listeners the connection is broken.
        PooledConnection failing = ps.getPooledConnection();
        failing.addConnectionEventListener(listener);
        Connection broken = failing.getConnection();
        // Drops the socket under the physical connection, so the next query fails with an I/O
        // error.
        ps.physical.dropSocket();
        assertThrows(SQLException.class, () -> queryInt(broken, "SELECT COUNT(*) FROM PDJ.PDJ_T"));
        // The close of the broken proxy adds an "error" event, not another "closed by true".
        broken.close();
        assertEquals(List.of("closed by true", "closed by true", "error"), events);
        failing.close();
    }
}
