/*
 * Drives XA branches through Db2XAConnection and checks two things: table contents, read over
 * separate ordinary connections, and the line each branch leaves in the XA log file. Every branch
 * comes from xid, with a fixed format id and a one-byte qualifier, so branches differ only by
 * their global id text. The log path is shared static state that table() sets before any test
 * runs. The recover test runs this class's main in a child JVM that prepares a branch and exits; a
 * fresh XA connection then recovers and resolves that branch.
 */
package hit.db2sql;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** XA branches against the stand-in, and the XA log they leave. */
class XaTest {
    @TempDir
    static File dir;
    static String log;

    @BeforeAll
    static void table() throws Exception {
        // One log file serves all tests, so earlier entries stay in it; the distinct global ids
        // keep each test's lines apart.
        log = new File(dir, "xa.log").getPath();
        LicensedConnection.execute("CREATE TABLE XA_T (ID INT)", "CREATE TABLE XA_R (ID INT)");
    }

    /** An XA connection as a transaction manager gets it: XA=YES through the four-argument constructor. */
    static Db2XAConnection open(String url, String logFile) throws Exception {
        Properties p = new Properties();
        p.put("user", "db2inst1");
        p.put("password", "db2inst1");
        Properties xa = new Properties();
        xa.put("XA", "YES");
        url += ";xa_log_file=" + logFile;
        // The registered driver is cast to DriverSettings, the fourth argument carries XA=YES, and
        // the xa_log_file setting added to the URL chooses the log.
        return new Db2XAConnection(new LicensedConnection((DriverSettings) DriverManager.getDriver(url), url, p, xa));
    }

    static Xid xid(String gtrid) {
        // The global id is the ASCII bytes of the given text, and the branch qualifier is always
        // the single byte 1.
        return new XidData(0x58415431, gtrid.getBytes(StandardCharsets.US_ASCII), new byte[] { 1 });
    }

    static void insert(Db2XAConnection xc, XAResource res, Xid x, String table, int id) throws Exception {
        // TMNOFLAGS opens a new branch, and TMSUCCESS at the end marks its work complete, ready
        // for prepare or a one-phase commit.
        res.start(x, XAResource.TMNOFLAGS);
        try (Statement s = xc.getConnection().createStatement()) {
            s.executeUpdate("INSERT INTO " + table + " VALUES (" + id + ")");
        }
        res.end(x, XAResource.TMSUCCESS);
    }

    static int count(String table, int id) throws Exception {
        try (Connection c = LicensedConnection.open("")) {
            // A fresh ordinary connection sees only committed rows.
            return LicensedConnection.queryInt(c, "SELECT COUNT(*) FROM " + table + " WHERE ID = " + id);
        }
    }

    /** The log line of an XID (its status is the second field), or null. */
    static String logLine(Xid x) throws Exception {
        // The key is a space, the decimal format id, a colon, the global id in hex and a colon;
        // format id 1 with global id bytes {0x41} gives " 1:41:". The leading space keeps format
        // id 1 from matching 11, and upper-casing both sides ignores hex case.
        String key = " " + x.getFormatId() + ":" + Db2SqlUtil.bytesToHexString(x.getGlobalTransactionId()) + ":";
        // The whole file is read on every call, so the result reflects writes made since the last
        // call; the first matching line wins.
        for (String line : Files.readAllLines(new File(log).toPath()))
            if (line.toUpperCase().contains(key.toUpperCase()))
                return line;
        return null;
    }

    @Test
    void twoPhaseCommitAndRollbackAfterPrepare() throws Exception {
        Db2XAConnection xc = open(LicensedConnection.url(), log);
        try {
            XAResource res = xc.getXAResource();
            Xid c = xid("commit"), r = xid("rollback");
            insert(xc, res, c, "XA_T", 1);
            assertEquals(XAResource.XA_OK, res.prepare(c));
            // The second space-separated field is the status: 04 after prepare, then 00 after
            // commit.
            assertEquals("04", logLine(c).split(" ")[1]);
            res.commit(c, false);
            assertEquals("00", logLine(c).split(" ")[1]);
            assertEquals(1, count("XA_T", 1));

            insert(xc, res, r, "XA_T", 2);
            assertEquals(XAResource.XA_OK, res.prepare(r));
            res.rollback(r);
            assertEquals("00", logLine(r).split(" ")[1]);
            assertEquals(0, count("XA_T", 2));
            // Once rolled back, the branch is unknown, so a second rollback reports XAER_NOTA.
            assertEquals(XAException.XAER_NOTA, assertThrows(XAException.class, () -> res.rollback(r)).errorCode);
        } finally {
            xc.close();
        }
    }

    @Test
    void readOnlyAndOnePhaseBranches() throws Exception {
        Db2XAConnection xc = open(LicensedConnection.url(), log);
        try {
            XAResource res = xc.getXAResource();
            Xid ro = xid("readonly"), one = xid("onephase");
            res.start(ro, XAResource.TMNOFLAGS);
            LicensedConnection.queryInt(xc.getConnection(), "SELECT COUNT(*) FROM XA_T");
            res.end(ro, XAResource.TMSUCCESS);
            // A branch that only read ends at prepare with XA_RDONLY: its log status is already
            // 00, and a later commit finds no branch.
            assertEquals(XAResource.XA_RDONLY, res.prepare(ro));
            assertEquals("00", logLine(ro).split(" ")[1]);
            assertEquals(XAException.XAER_NOTA, assertThrows(XAException.class, () -> res.commit(ro, false)).errorCode);

            insert(xc, res, one, "XA_T", 3);
            // onePhase true commits without a prepare, and no log line is written for the branch.
            res.commit(one, true);
            assertNull(logLine(one));
            assertEquals(1, count("XA_T", 3));
        } finally {
            xc.close();
        }
    }

    @Test
    void recoverAfterRestartListsThePreparedBranch() throws Exception {
        Xid x = xid("crashed");
        // The branch is prepared by another process, which then closes its XA connection and ends.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), XaTest.class.getName(), LicensedConnection.url(), log)
                .inheritIO().start();
        // The child runs main in a JVM from the same java.home and class path, with the URL and
        // log path as arguments, and must exit with 0.
        assertEquals(0, p.waitFor());
        assertEquals("04", logLine(x).split(" ")[1]);

        Db2XAConnection xc = open(LicensedConnection.url(), log);
        try {
            XAResource res = xc.getXAResource();
            // The start-scan call is expected to return null; the list comes back on the
            // TMENDRSCAN call.
            assertNull(res.recover(XAResource.TMSTARTRSCAN));
            Xid[] found = res.recover(XAResource.TMENDRSCAN);
            assertEquals(1, found.length);
            assertTrue(Db2XAResource.sameXid(x, found[0]));
            // resynced as not committed: rolled back at the server, a heuristic rollback here
            assertEquals("30", logLine(x).split(" ")[1]);
            // Recovery marked the branch heuristically rolled back (status 30), so commit fails
            // with XA_HEURRB until forget sets the status back to 00.
            assertEquals(XAException.XA_HEURRB, assertThrows(XAException.class, () -> res.commit(x, false)).errorCode);
            res.forget(x);
            assertEquals("00", logLine(x).split(" ")[1]);
            // After forget, a new scan finds no branch in doubt.
            assertNull(res.recover(XAResource.TMNOFLAGS));
        } finally {
            xc.close();
        }
        // Row 4 was never committed, so it is absent from XA_R.
        assertEquals(0, count("XA_R", 4));
    }

    /** The other process of the recover test: prepares a branch and leaves it in doubt. */
    public static void main(String[] args) throws Exception {
        log = args[1];
        Db2XAConnection xc = open(args[0], args[1]);
        XAResource res = xc.getXAResource();
        Xid x = xid("crashed");
        insert(xc, res, x, "XA_R", 4);
        // The branch is prepared, then the connection closes without commit or rollback, leaving
        // status 04 in the log for the parent to check.
        res.prepare(x);
        xc.close();
    }
}
