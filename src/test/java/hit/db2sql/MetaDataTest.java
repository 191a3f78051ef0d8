/*
 * Checks the driver's DatabaseMetaData against a fixed set of catalog objects, all made once
 * before the tests on a connection of their own: tables with composite and foreign keys, a second
 * schema holding a same-named table, a view, a Java procedure and a Java function. Every test
 * reads one shared connection and its metadata object and turns each result set into a list of
 * strings through column or fks, so a test compares whole row sequences, including their order, in
 * one assertion.
 */
package hit.db2sql;

import static org.junit.jupiter.api.Assertions.*;

import hit.db2stub.Db2ServerStub;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** DatabaseMetaData: the catalog queries on the SYSIBM tables the stand-in serves as views over Derby's catalog. */
class MetaDataTest {
    /**
     * Unquoted names are stored upper case, so the objects made without a schema land in the
     * user's name upper-cased, and every catalog lookup uses that form.
     */
    private static final String SCHEMA = Db2ServerStub.DEFAULT_USER.toUpperCase();
    private static Connection con;
    private static DatabaseMetaData md;

    @BeforeAll
    static void create() throws Exception {
        // MDXCHILD matches MD_CHI% only because _ is a wildcard, and MDOTHER.MD_CHILD gives
        // MD_CHILD a twin in another schema; the pattern and schema tests rely on both.
        LicensedConnection.execute("CREATE TABLE MD_PARENT (ID INTEGER NOT NULL, CODE CHAR(4) NOT NULL, NAME VARCHAR(30),"
                + " AMOUNT DECIMAL(9,2), CREATED TIMESTAMP, PRIMARY KEY (ID, CODE))", "CREATE TABLE MDXCHILD (ID INTEGER)",
                "CREATE TABLE MD_CHILD (ID INTEGER NOT NULL PRIMARY KEY, PCODE CHAR(4), PID INTEGER,"
                + " FOREIGN KEY (PID, PCODE) REFERENCES MD_PARENT ON DELETE CASCADE)", "CREATE TABLE MDOTHER.MD_CHILD (ID INTEGER)",
                "CREATE VIEW MD_VIEW AS SELECT ID, NAME FROM MD_PARENT",
                "CREATE PROCEDURE MD_PROC (IN A INTEGER, OUT B VARCHAR(20), INOUT C DECIMAL(5,2))"
                + " LANGUAGE JAVA PARAMETER STYLE JAVA EXTERNAL NAME 'hit.db2sql.CallProcedures.inOut'",
                "CREATE FUNCTION MD_FUNC (X INTEGER) RETURNS INTEGER LANGUAGE JAVA PARAMETER STYLE JAVA NO SQL"
                + " EXTERNAL NAME 'java.lang.Math.abs'");
        con = LicensedConnection.open("");
        md = con.getMetaData();
    }

    @AfterAll
    static void close() throws SQLException {
        con.close();
    }

    /** What a tool does first: schemas, then the tables of one, then the columns and keys of one table. */
    @Test
    void toolStyleWalk() throws Exception {
        assertTrue(column(md.getSchemas(), "TABLE_SCHEM").contains(SCHEMA));
        List<String> tables = column(md.getTables(null, SCHEMA, "%", new String[] {"TABLE"}), "TABLE_NAME");
        assertTrue(tables.containsAll(List.of("MD_CHILD", "MD_PARENT")) && !tables.contains("MD_VIEW"), tables.toString());
        try (ResultSet rs = md.getColumns(null, SCHEMA, "MD_PARENT", null)) {
            // Each row is name, java.sql.Types code (4 INTEGER, 1 CHAR, 12 VARCHAR, 3 DECIMAL, 93
            // TIMESTAMP), type name, size, scale, and NULLABLE (0 no nulls, 1 nullable); TIMESTAMP
            // reports 26, the width of its text form with microseconds.
            String[][] want = {{"ID", "4", "INTEGER", "10", "0", "0"}, {"CODE", "1", "CHAR", "4", "0", "0"},
                {"NAME", "12", "VARCHAR", "30", "0", "1"}, {"AMOUNT", "3", "DECIMAL", "9", "2", "1"},
                {"CREATED", "93", "TIMESTAMP", "26", "0", "1"}};
            for (int i = 0; i < want.length; i++) {
                assertTrue(rs.next());
                assertArrayEquals(want[i], new String[] {rs.getString("COLUMN_NAME"), rs.getString("DATA_TYPE"),
                    rs.getString("TYPE_NAME"), rs.getString("COLUMN_SIZE"), rs.getString("DECIMAL_DIGITS"),
                    rs.getString("NULLABLE")}, want[i][0]);
                assertEquals(SCHEMA, rs.getString("TABLE_SCHEM"));
                assertEquals(i + 1, rs.getInt("ORDINAL_POSITION"));
                // IS_NULLABLE must agree with NULLABLE: "NO" for 0, "YES" otherwise.
                assertEquals(want[i][5].equals("0") ? "NO" : "YES", rs.getString("IS_NULLABLE"));
            }
            assertFalse(rs.next());
        }
        // Primary key rows come sorted by column name, so CODE precedes ID even though KEY_SEQ,
        // its place in the key, is 2.
        assertEquals(List.of("CODE:2", "ID:1"), column(md.getPrimaryKeys(null, SCHEMA, "MD_PARENT"), "COLUMN_NAME", "KEY_SEQ"));
        assertEquals(List.of("ID:1"), column(md.getPrimaryKeys(null, SCHEMA, "MD_CHILD"), "COLUMN_NAME", "KEY_SEQ"));
    }

    @Test
    void importedAndExportedKeysPairTheColumnsInOrder() throws Exception {
        // The two-column key pairs PID with ID and PCODE with CODE in key order; the last field,
        // DELETE_RULE 0, is importedKeyCascade from ON DELETE CASCADE.
        List<String> want = List.of("MD_PARENT.ID>MD_CHILD.PID:1:0", "MD_PARENT.CODE>MD_CHILD.PCODE:2:0");
        assertEquals(want, fks(md.getImportedKeys(null, SCHEMA, "MD_CHILD")));
        assertEquals(want, fks(md.getExportedKeys(null, SCHEMA, "MD_PARENT")));
        assertEquals(want, fks(md.getCrossReference(null, SCHEMA, "MD_PARENT", null, SCHEMA, "MD_CHILD")));
        // MD_PARENT references nothing, so its imported keys are empty.
        assertEquals(List.of(), fks(md.getImportedKeys(null, SCHEMA, "MD_PARENT")));
    }

    @Test
    void patternsEscapesAndTableTypes() throws Exception {
        // _ matches any one character unless escaped with the search string escape; a name is no pattern.
        assertEquals(List.of("MDXCHILD", "MD_CHILD"), column(md.getTables(null, SCHEMA, "MD_CHI%", null), "TABLE_NAME"));
        // The escape is taken from the driver rather than written in, so this holds whatever
        // character it reports.
        String esc = md.getSearchStringEscape();
        assertEquals(List.of("MD_CHILD"), column(md.getTables(null, SCHEMA, "MD" + esc + "_CHI%", null), "TABLE_NAME"));
        // The schema argument is matched as a pattern as well, the trailing _ standing for any one
        // character.
        assertEquals(List.of("ID", "NAME"), column(md.getColumns(null, "DB2INST_", "MD_VIEW", "%"), "COLUMN_NAME"));
        assertEquals(List.of("VIEW"), column(md.getTables(null, SCHEMA, "MD_VIEW", null), "TABLE_TYPE"));
        assertEquals(List.of(), column(md.getTables(null, SCHEMA, "MD_VIEW", new String[] {"TABLE"}), "TABLE_NAME"));
        // A primary key lookup takes a name, not a pattern, so MD_PAR% finds no table.
        assertEquals(List.of(), column(md.getPrimaryKeys(null, SCHEMA, "MD_PAR%"), "COLUMN_NAME"));
        assertTrue(column(md.getTableTypes(), "TABLE_TYPE").containsAll(List.of("TABLE", "VIEW", "SYSTEM TABLE")));
    }

    /** search_schema stands for a null schema; catalog_qualifier names the schema of the catalog tables. */
    @Test
    void searchSchemaAndCatalogQualifier() throws Exception {
        // A null schema searches every schema, so both MD_CHILD tables come back, the user's
        // first.
        assertEquals(List.of(SCHEMA, "MDOTHER"), column(md.getTables(null, null, "MD\\_CHILD", null), "TABLE_SCHEM"));
        try (Connection other = LicensedConnection.open(";search_schema=mdother;catalog_qualifier=DB2CAT")) {
            DatabaseMetaData omd = other.getMetaData();
            assertEquals(List.of("MDOTHER"), column(omd.getTables(null, null, "MD\\_CHILD", null), "TABLE_SCHEM"));
            assertEquals(List.of(SCHEMA), column(omd.getTables(null, SCHEMA, "MD\\_CHILD", null), "TABLE_SCHEM"));
        }
        // The qualifier is used only when a catalog query runs, so opening succeeds and the
        // metadata call fails on the missing catalog tables.
        try (Connection other = LicensedConnection.open(";catalog_qualifier=NOSUCHCAT")) {
            assertThrows(SQLException.class, () -> other.getMetaData().getTables(null, null, "MD\\_CHILD", null));
        }
    }

    @Test
    void proceduresAndTheirParameters() throws Exception {
        try (ResultSet rs = md.getProcedures(null, SCHEMA, "MD%")) {
            assertTrue(rs.next());
            assertEquals("MD_PROC", rs.getString("PROCEDURE_NAME"));
            assertEquals(SCHEMA, rs.getString("PROCEDURE_SCHEM"));
            // procedureNoResult: MD_PROC is declared with no result sets.
            assertEquals(DatabaseMetaData.procedureNoResult, rs.getInt("PROCEDURE_TYPE"));
            assertFalse(rs.next());
        }
        // The parameters of MD_FUNC, a function, are no procedure's.
        assertEquals(List.of("MD_PROC:A:1:4", "MD_PROC:B:4:12", "MD_PROC:C:2:3"), column(md.getProcedureColumns(null, SCHEMA,
                "MD%", "%"), "PROCEDURE_NAME", "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE"));
    }

    /**
     * Returns one string per row, the named columns' values joined by ":"; a SQL NULL shows as
     * "null". The result set is closed when all rows are read or a read fails.
     */
    private static List<String> column(ResultSet rs, String... names) throws SQLException {
        List<String> out = new ArrayList<>();
        try (rs) {
            while (rs.next()) {
                StringBuilder b = new StringBuilder();
                for (String n : names) b.append(b.length() == 0 ? "" : ":").append(rs.getString(n));
                out.add(b.toString());
            }
        }
        return out;
    }

    /**
     * Formats each row as PKTABLE.PKCOLUMN>FKTABLE.FKCOLUMN:KEY_SEQ:DELETE_RULE, and asserts that
     * both tables share a schema, since the schema is left out of the string.
     */
    private static List<String> fks(ResultSet rs) throws SQLException {
        List<String> out = new ArrayList<>();
        try (rs) {
            while (rs.next()) {
                assertEquals(rs.getString("PKTABLE_SCHEM"), rs.getString("FKTABLE_SCHEM"));
                out.add(rs.getString("PKTABLE_NAME") + "." + rs.getString("PKCOLUMN_NAME") + ">" + rs.getString("FKTABLE_NAME")
                        + "." + rs.getString("FKCOLUMN_NAME") + ":" + rs.getInt("KEY_SEQ") + ":" + rs.getInt("DELETE_RULE"));
            }
        }
        return out;
    }
}
