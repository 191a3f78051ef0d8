/*
 * Checks the driver's static SQL cycle from end to end. A connection opened with record_static_sql
 * writes Java source for the statements it prepares. The test fills that source's placeholders,
 * compiles it into the test class directory, binds it with bind_static_sql, and reruns the same
 * SQL on a traced use_static_sql connection, whose log must show section numbers instead of SQL
 * text. A second test runs the BindStaticSql command-line tool, first with too few arguments and
 * then with full ones, capturing standard output and error.
 */
package hit.db2sql;

import static org.junit.jupiter.api.Assertions.*;

import hit.db2.BindStaticSql;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Static SQL: record_static_sql writes a class, bind_static_sql binds it, use_static_sql runs it. */
class StaticSqlTest {
    private static final String INSERT = "INSERT INTO STATICSQL_T VALUES (?, ?)";
    /**
     * The literal holds a question mark and an escaped quote inside quotes, so only the ID marker
     * is a parameter; the use_static_sql connection later prepares this exact text with one
     * parameter bound.
     */
    private static final String SELECT = "SELECT NAME FROM STATICSQL_T WHERE ID = ? AND NAME <> 'it''s ?'";

    @Test
    void recordedClassIsBoundAndItsStatementsRunInTheirSections(@TempDir Path dir) throws Exception {
        LicensedConnection.execute("CREATE TABLE STATICSQL_T (ID INT, NAME VARCHAR(20))");
        Path recorded = dir.resolve("recorded.java");
        try (Connection c = LicensedConnection.open(";record_static_sql=" + recorded)) {
            PreparedStatement ins = c.prepareStatement(INSERT);
            for (int id = 1; id <= 2; id++) {
                ins.setInt(1, id);
                ins.setString(2, "name" + id);
                assertEquals(1, ins.executeUpdate());
            }
            PreparedStatement sel = c.prepareStatement(SELECT);
            sel.setInt(1, 2);
            ResultSet rs = sel.executeQuery();
            assertTrue(rs.next());
            assertEquals("name2", rs.getString(1));
        }
        String source = Files.readString(recorded);
        // Splitting on "addStatement(" gives one more piece than there are calls, hence the minus
        // one; two are expected although the INSERT ran twice, and passing the source as the
        // message prints the whole file on failure.
        assertEquals(2, source.split("addStatement\\(").length - 1, source);
        // Only the exact literal text of this constructor call in the recorded source is checked.
        assertTrue(source.contains("new hit.db2sql.SocketStream(1, null, new int[] {497, 4, 0, 0, 0, 449, 5, 37, 0, 0})"), source);

        // The class compiles once its placeholders are filled in, into the test class path.
        String name = "StaticSqlRec" + (System.nanoTime() % 1000000);
        // The nanoTime suffix (0 to 999999) keeps the class name distinct between runs, because
        // the compiled class goes into the shared test output directory.
        Path java = dir.resolve(name + ".java");
        Files.writeString(java, source.replace("<CLASS NAME>", name).replace("<PACKAGE NAME>", "SSPKG")
                .replace("<PACKAGE COLLECTION ID>", "SSCOLL"));
        // The directory the test classes were loaded from is already on the class path, so the
        // bind and use connections can load the new class by name.
        File classes = new File(LicensedConnection.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // The system compiler returns 0 on success; the null streams leave it on the default
        // console streams, and -cp gives the generated source the driver classes it refers to.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(),
                "-cp", System.getProperty("java.class.path"), java.toString()));
        try {
            // Opening the connection performs the bind, so it is closed at once without being
            // used.
            LicensedConnection.open(";bind_static_sql=" + name).close();

            StringWriter log = new StringWriter();
            // The trace from trace_level=5 is gathered as text for the checks below; the writer is
            // unset in finally so later tests do not log into it.
            DriverManager.setLogWriter(new PrintWriter(log, true));
            try (Connection c = LicensedConnection.open(";trace_level=5;use_static_sql=" + name)) {
                PreparedStatement ins = c.prepareStatement(INSERT);
                ins.setInt(1, 3);
                ins.setString(2, "name3");
                assertEquals(1, ins.executeUpdate());
                PreparedStatement sel = c.prepareStatement(SELECT);
                // Rows 1 and 2 came from the recording run and row 3 from the static INSERT just
                // above, so each id must give exactly one row, along with its column metadata.
                for (int id = 1; id <= 3; id++) {
                    sel.setInt(1, id);
                    ResultSet rs = sel.executeQuery();
                    assertTrue(rs.next());
                    assertEquals("name" + id, rs.getString(1));
                    assertEquals("NAME", rs.getMetaData().getColumnName(1));
                    assertFalse(rs.next());
                }
                sel.close();
                ins.close();
            } finally {
                DriverManager.setLogWriter(null);
            }
            // Both ran in sections 1 and 2 of the bound package, never prepared from their text.
            assertFalse(log.toString().contains("SQLSTT(\"INSERT") || log.toString().contains("SQLSTT(\"SELECT"), log.toString());
            // The section numbers follow the order in which the two statements were recorded: the
            // INSERT first, the SELECT second.
            assertTrue(log.toString().contains("EXCSQLSTT(1)") && log.toString().contains("OPNQRY(2)"), log.toString());
        } finally {
            // The class file is removed even when binding or running fails, so generated classes
            // do not pile up in the test output directory.
            new File(classes, name + ".class").delete();
        }
    }

    @Test
    void bindStaticSqlPrintsUsageOnWrongArgumentsAndTheLicenceMessageWithoutKey() throws Exception {
        String address = LicensedConnection.url().replaceAll("jdbc:db2://([^;]*);.*", "$1");
        ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
        PrintStream stdout = System.out, stderr = System.err;
        // Both console streams are redirected into buffers and restored in finally, even if main
        // throws.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        try {
            // Two arguments are too few, so only usage is printed; out is then cleared so the next
            // checks see only the second run.
            BindStaticSql.main(new String[] {address, "SAMPLE"});
            assertTrue(out.toString().contains("Usage: java hit.db2.BindStaticSql"), out.toString());
            out.reset();
            // With all five arguments the tool gets past usage and prints "Connecting..."; the
            // checks below expect it to stop with the licence message on stderr before "Done.".
            BindStaticSql.main(new String[] {address, "SAMPLE", "db2inst1", "db2inst1", "hit.db2.Db2StaticSql"});
        } finally {
            System.setOut(stdout);
            System.setErr(stderr);
        }
        assertTrue(out.toString().contains("Connecting..."), out.toString());
        assertFalse(out.toString().contains("Done."), out.toString());
        assertTrue(err.toString().startsWith("Exception: Couldn't find a valid software license."), err.toString());
    }
}
