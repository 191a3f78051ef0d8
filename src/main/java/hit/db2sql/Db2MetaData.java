/*
 * Answers JDBC metadata questions for one Db2Connection in two ways. Catalog methods build a
 * SELECT in a StringBuffer. where() adds one condition per usable argument and collects the values
 * in the order of the ? markers, and query() binds them as strings and runs the text on the
 * connection's own prepared statement. The jdbcType, typeName and columnSize helpers produce CASE
 * expressions that turn catalog type names into JDBC codes, names and sizes, while getTypeInfo
 * builds an inline VALUES table from TYPES. Capability methods return constants or read fields of
 * the connection, chiefly db2v81.
 */
package hit.db2sql;

import hit.db2.Db2Driver;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

/**
 * DatabaseMetaData of a Db2Connection. Product facts come from what the server announced at
 * connect (SRVCLSNM, PRDID, SRVRLSLV), driver facts from Db2Driver. The catalog methods are
 * queries on the SYSIBM catalog tables (or the catalog_qualifier schema) run through the
 * driver's own PreparedStatement, names and patterns passed as parameters, and the JDBC column
 * names given as labels. A null schema pattern means search_schema when one is set.
 */
public class Db2MetaData implements DatabaseMetaData
{
    /**
     * A typed NULL gives each JDBC column that has no catalog source a definite type in the select
     * list: VARCHAR here, INTEGER below.
     */
    private static final String NULL_STRING = "CAST(NULL AS VARCHAR(128))";

    private static final String NULL_INT = "CAST(NULL AS INTEGER)";

    /**
     * TYPE_NAME, DATA_TYPE, PRECISION, LITERAL_PREFIX, LITERAL_SUFFIX, CREATE_PARAMS,
     * CASE_SENSITIVE, SEARCHABLE, FIXED_PREC_SCALE, MAXIMUM_SCALE, NUM_PREC_RADIX of the types
     * ColumnValue reads, for getTypeInfo.
     */
    static final Object[][] TYPES = {
        { "BIGINT", Types.BIGINT, 19, null, null, null, 0, 3, 0, 0, 10 },
        { "LONG VARCHAR FOR BIT DATA", Types.LONGVARBINARY, 32700, "X'", "'", null, 0, 0, 0, 0, null },
        { "VARCHAR () FOR BIT DATA", Types.VARBINARY, 32672, "X'", "'", "LENGTH", 0, 3, 0, 0, null },
        { "CHAR () FOR BIT DATA", Types.BINARY, 254, "X'", "'", "LENGTH", 0, 3, 0, 0, null },
        { "LONG VARCHAR", Types.LONGVARCHAR, 32700, "'", "'", null, 1, 0, 0, 0, null },
        { "CHAR", Types.CHAR, 254, "'", "'", "LENGTH", 1, 3, 0, 0, null },
        { "DECIMAL", Types.DECIMAL, 31, null, null, "PRECISION,SCALE", 0, 3, 0, 31, 10 },
        { "INTEGER", Types.INTEGER, 10, null, null, null, 0, 3, 0, 0, 10 },
        { "SMALLINT", Types.SMALLINT, 5, null, null, null, 0, 3, 0, 0, 10 },
        { "REAL", Types.REAL, 7, null, null, null, 0, 3, 0, 0, 10 },
        { "DOUBLE", Types.DOUBLE, 15, null, null, null, 0, 3, 0, 0, 10 },
        { "VARCHAR", Types.VARCHAR, 32672, "'", "'", "LENGTH", 1, 3, 0, 0, null },
        { "DATE", Types.DATE, 10, "'", "'", null, 0, 3, 0, 0, null },
        { "TIME", Types.TIME, 8, "'", "'", null, 0, 3, 0, 0, null },
        { "TIMESTAMP", Types.TIMESTAMP, 26, "'", "'", null, 0, 3, 0, 6, null },
        { "BLOB", Types.BLOB, Integer.MAX_VALUE, null, null, "LENGTH", 0, 0, 0, 0, null },
        { "CLOB", Types.CLOB, Integer.MAX_VALUE, "'", "'", "LENGTH", 1, 0, 0, 0, null } };

    /**
     * Supplies the server facts, catalog settings and flags that the methods read, and is the
     * connection every catalog query runs on.
     */
    protected Db2Connection connection;

    protected Db2Driver driver;

    public Db2MetaData(Db2Connection connection, Db2Driver driver)
    {
        this.connection = connection;
        this.driver = driver;
    }

    // ------------------------------------------------------------------ query helpers

    /**
     * A catalog table in SYSIBM, or in the catalog_qualifier schema when one is set.
     */
    private String table(String name)
    {
        // Null or empty falls back to SYSIBM, so table("SYSTABLES") gives SYSIBM.SYSTABLES, or
        // MYCAT.SYSTABLES with qualifier MYCAT. The qualifier goes into the SQL text as it is, not
        // as a parameter.
        String qualifier = this.connection.catalogQualifier;
        return ((qualifier == null) || (qualifier.length() == 0) ? "SYSIBM" : qualifier) + "." + name;
    }

    private String schema(String schemaPattern)
    {
        String searchSchema = this.connection.searchSchema;
        // Only a null pattern is replaced by search_schema; "%" or any other value passes through.
        // With no search schema set, null stays null, so where() adds no condition.
        return (schemaPattern == null) && (searchSchema != null) && (searchSchema.length() > 0) ? searchSchema : schemaPattern;
    }

    /**
     * Appends " AND column LIKE ?" (a pattern) or " AND column = ?" (a name) with its argument;
     * nothing for null or the pattern "%".
     */
    private static void where(StringBuffer sql, Vector arguments, String column,
            String value, boolean pattern)
    {
        // Null, and for patterns the match-all "%", add nothing, leaving that column unfiltered.
        // An exact name equal to "%" is still compared with =.
        if ((value == null) || ((pattern) && (value.equals("%"))))
        {
            return;
        }

        // The ESCAPE character is a single backslash in SQL, the one getSearchStringEscape
        // reports, so a caller can pass MY\_TAB to match the underscore literally instead of as a
        // wildcard.
        sql.append(" AND ").append(column)
                .append(pattern ? " LIKE ? ESCAPE '\\'" : " = ?");
        // Values are collected in the order their markers are appended, which is the order query()
        // binds them in.
        arguments.addElement(value);
    }

    /**
     * Runs the query through a prepared statement that closes with its result set.
     */
    private ResultSet query(String sql, Vector arguments) throws SQLException
    {
        PreparedStatement statement = this.connection.prepareStatement(sql);

        for (int i = 0; i < arguments.size(); i++)
        {
            // Every argument is bound as a string, the requested table types of getTables
            // included.
            statement.setString(i + 1, (String) arguments.elementAt(i));
        }

        // The statement closes when its result set does, so the caller only has to close the
        // result set.
        statement.closeOnCompletion();
        return statement.executeQuery();
    }

    /**
     * DATA_TYPE (java.sql.Types) of a catalog type name, short (SYSCOLUMNS.COLTYPE) or long
     * (SYSPARMS.TYPENAME).
     */
    private static String jdbcType(String column)
    {
        // Maps both catalog spellings to java.sql.Types codes. 'TIMESTMP' and 'TIMESTAMP' give 93,
        // 'LONGVAR' and 'LONG VARCHAR' give -1, FLOAT and DOUBLE both give 8, and any unlisted
        // name gives 1111 (OTHER). RTRIM strips the blank padding of the catalog value before the
        // comparison.
        return "CASE RTRIM(" + column + ") WHEN 'SMALLINT' THEN 5 WHEN 'INTEGER' THEN 4"
                + " WHEN 'BIGINT' THEN -5 WHEN 'REAL' THEN 7 WHEN 'FLOAT' THEN 8 WHEN 'DOUBLE' THEN 8"
                + " WHEN 'DECIMAL' THEN 3 WHEN 'CHAR' THEN 1 WHEN 'CHARACTER' THEN 1 WHEN 'VARCHAR' THEN 12"
                + " WHEN 'LONGVAR' THEN -1 WHEN 'LONG VARCHAR' THEN -1 WHEN 'DATE' THEN 91 WHEN 'TIME' THEN 92"
                + " WHEN 'TIMESTMP' THEN 93 WHEN 'TIMESTAMP' THEN 93 WHEN 'BLOB' THEN 2004 WHEN 'CLOB' THEN 2005"
                + " ELSE 1111 END";
    }

    private static String typeName(String column)
    {
        // Replaces the short catalog spellings with the names getTypeInfo lists, so 'TIMESTMP'
        // becomes TIMESTAMP and 'LONGVAR' becomes LONG VARCHAR. Any other name is returned
        // trimmed.
        return "CASE RTRIM(" + column + ") WHEN 'TIMESTMP' THEN 'TIMESTAMP' WHEN 'LONGVAR' THEN 'LONG VARCHAR'"
                + " ELSE RTRIM(" + column + ") END";
    }

    /**
     * COLUMN_SIZE: the precision of numbers and datetimes, else the catalog length.
     */
    private static String columnSize(String typeColumn, String lengthColumn)
    {
        // A VARCHAR with LENGTH 40 reports 40, while an INTEGER reports 10 whatever LENGTH holds.
        // DECIMAL is not listed, so it takes the length column.
        return "CASE RTRIM(" + typeColumn + ") WHEN 'SMALLINT' THEN 5 WHEN 'INTEGER' THEN 10"
                + " WHEN 'BIGINT' THEN 19 WHEN 'REAL' THEN 7 WHEN 'FLOAT' THEN 15 WHEN 'DOUBLE' THEN 15"
                + " WHEN 'DATE' THEN 10 WHEN 'TIME' THEN 8 WHEN 'TIMESTMP' THEN 26 WHEN 'TIMESTAMP' THEN 26"
                + " ELSE " + lengthColumn + " END";
    }

    // ------------------------------------------------------------------ catalog queries

    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern,
            String[] types) throws SQLException
    {
        // The same CASE is selected as TABLE_TYPE and compared with the requested types below.
        // Views and aliases are labelled before the SYS% test, so a view whose creator starts with
        // SYS still reports VIEW.
        String tableType = "CASE WHEN TYPE = 'V' THEN 'VIEW' WHEN TYPE = 'A' THEN 'ALIAS'"
                + " WHEN CREATOR LIKE 'SYS%' THEN 'SYSTEM TABLE' ELSE 'TABLE' END";
        Vector arguments = new Vector();
        StringBuffer sql = new StringBuffer("SELECT ").append(NULL_STRING)
                .append(" AS TABLE_CAT, RTRIM(CREATOR) AS TABLE_SCHEM, RTRIM(NAME) AS TABLE_NAME, ")
                .append("RTRIM(").append(tableType).append(") AS TABLE_TYPE, REMARKS, ").append(NULL_STRING).append(" AS TYPE_CAT, ")
                .append(NULL_STRING).append(" AS TYPE_SCHEM, ").append(NULL_STRING).append(" AS TYPE_NAME, ")
                .append(NULL_STRING).append(" AS SELF_REFERENCING_COL_NAME, ").append(NULL_STRING)
                .append(" AS REF_GENERATION FROM ").append(table("SYSTABLES")).append(" WHERE 1 = 1");
        where(sql, arguments, "CREATOR", schema(schemaPattern), true);
        where(sql, arguments, "NAME", tableNamePattern, true);

        // An empty types array matches nothing, while null applies no type filter at all.
        if ((types != null) && (types.length == 0))
        {
            sql.append(" AND 1 = 0");
        }
        else if (types != null)
        {
            // Each requested type gets its own marker, so {"TABLE", "VIEW"} appends IN (?, ?) with
            // the two names as arguments. A name outside the four labels matches no row.
            sql.append(" AND ").append(tableType).append(" IN (");

            for (int i = 0; i < types.length; i++)
            {
                sql.append(i == 0 ? "?" : ", ?");
                arguments.addElement(types[i]);
            }

            sql.append(")");
        }

        // The ORDER BY uses the select-list labels, so it sorts by the computed type and the
        // trimmed names.
        sql.append(" ORDER BY TABLE_TYPE, TABLE_SCHEM, TABLE_NAME");
        return query(sql.toString(), arguments);
    }

    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern,
            String columnNamePattern) throws SQLException
    {
        Vector arguments = new Vector();
        // ORDINAL_POSITION is COLNO + 1, so a COLNO of 0 reports position 1. NULLS 'N' gives
        // NULLABLE 0 and IS_NULLABLE NO, and any other value gives 1 and YES. The two IS_ columns
        // are empty strings for every row.
        StringBuffer sql = new StringBuffer("SELECT ").append(NULL_STRING)
                .append(" AS TABLE_CAT, RTRIM(TBCREATOR) AS TABLE_SCHEM, RTRIM(TBNAME) AS TABLE_NAME,")
                .append(" RTRIM(NAME) AS COLUMN_NAME, ").append(jdbcType("COLTYPE")).append(" AS DATA_TYPE, ")
                .append(typeName("COLTYPE")).append(" AS TYPE_NAME, ").append(columnSize("COLTYPE", "LENGTH"))
                .append(" AS COLUMN_SIZE, ").append(NULL_INT).append(" AS BUFFER_LENGTH, SCALE AS DECIMAL_DIGITS,")
                .append(" 10 AS NUM_PREC_RADIX, CASE NULLS WHEN 'N' THEN 0 ELSE 1 END AS NULLABLE, REMARKS, ")
                .append(NULL_STRING).append(" AS COLUMN_DEF, ").append(NULL_INT).append(" AS SQL_DATA_TYPE, ")
                .append(NULL_INT).append(" AS SQL_DATETIME_SUB, LENGTH AS CHAR_OCTET_LENGTH,")
                .append(" COLNO + 1 AS ORDINAL_POSITION, RTRIM(CASE NULLS WHEN 'N' THEN 'NO' ELSE 'YES' END) AS IS_NULLABLE, ")
                .append(NULL_STRING).append(" AS SCOPE_CATALOG, ").append(NULL_STRING).append(" AS SCOPE_SCHEMA, ")
                .append(NULL_STRING).append(" AS SCOPE_TABLE, CAST(NULL AS SMALLINT) AS SOURCE_DATA_TYPE,")
                .append(" '' AS IS_AUTOINCREMENT, '' AS IS_GENERATEDCOLUMN FROM ").append(table("SYSCOLUMNS"))
                .append(" WHERE 1 = 1");
        where(sql, arguments, "TBCREATOR", schema(schemaPattern), true);
        where(sql, arguments, "TBNAME", tableNamePattern, true);
        where(sql, arguments, "NAME", columnNamePattern, true);
        // The select-list labels again give the order of schema, table and then column position.
        sql.append(" ORDER BY TABLE_SCHEM, TABLE_NAME, ORDINAL_POSITION");
        return query(sql.toString(), arguments);
    }

    public ResultSet getPrimaryKeys(String catalog, String schema, String table)
            throws SQLException
    {
        Vector arguments = new Vector();
        // UNIQUERULE 'P' keeps only primary key indexes. SYSKEYS adds one row per key column, and
        // its COLSEQ becomes KEY_SEQ.
        StringBuffer sql = new StringBuffer("SELECT ").append(NULL_STRING)
                .append(" AS TABLE_CAT, RTRIM(I.TBCREATOR) AS TABLE_SCHEM, RTRIM(I.TBNAME) AS TABLE_NAME,")
                .append(" RTRIM(K.COLNAME) AS COLUMN_NAME, K.COLSEQ AS KEY_SEQ, RTRIM(I.NAME) AS PK_NAME FROM ")
                .append(table("SYSINDEXES")).append(" I, ").append(table("SYSKEYS"))
                .append(" K WHERE I.UNIQUERULE = 'P' AND K.IXCREATOR = I.CREATOR AND K.IXNAME = I.NAME");
        where(sql, arguments, "I.TBCREATOR", schema(schema), false);
        where(sql, arguments, "I.TBNAME", table, false);
        // Rows are sorted by column name, not by KEY_SEQ.
        sql.append(" ORDER BY COLUMN_NAME");
        return query(sql.toString(), arguments);
    }

    /**
     * The foreign keys between a parent table (the primary key whose index SYSRELS names) and a
     * dependent table, one row per column (SYSFOREIGNKEYS paired with SYSKEYS by COLSEQ).
     */
    private ResultSet keys(String parentSchema, String parentTable, String foreignSchema,
            String foreignTable, String orderBy) throws SQLException
    {
        Vector arguments = new Vector();
        // F.COLSEQ = K.COLSEQ pairs the n-th column of the foreign key with the n-th column of the
        // parent index. UPDATERULE 'R' gives importedKeyRestrict (1) and anything else
        // importedKeyNoAction (3). DELETERULE 'C', 'N' and 'R' give cascade (0), set null (2) and
        // restrict (1), else no action (3). DEFERRABILITY 7 is importedKeyNotDeferrable.
        StringBuffer sql = new StringBuffer("SELECT ").append(NULL_STRING)
                .append(" AS PKTABLE_CAT, RTRIM(R.REFTBCREATOR) AS PKTABLE_SCHEM, RTRIM(R.REFTBNAME) AS PKTABLE_NAME,")
                .append(" RTRIM(K.COLNAME) AS PKCOLUMN_NAME, ").append(NULL_STRING)
                .append(" AS FKTABLE_CAT, RTRIM(R.CREATOR) AS FKTABLE_SCHEM, RTRIM(R.TBNAME) AS FKTABLE_NAME,")
                .append(" RTRIM(F.COLNAME) AS FKCOLUMN_NAME, F.COLSEQ AS KEY_SEQ,")
                .append(" CASE R.UPDATERULE WHEN 'R' THEN 1 ELSE 3 END AS UPDATE_RULE,")
                .append(" CASE R.DELETERULE WHEN 'C' THEN 0 WHEN 'N' THEN 2 WHEN 'R' THEN 1 ELSE 3 END AS DELETE_RULE,")
                .append(" RTRIM(R.RELNAME) AS FK_NAME, RTRIM(R.IXNAME) AS PK_NAME, 7 AS DEFERRABILITY FROM ")
                .append(table("SYSRELS")).append(" R, ").append(table("SYSFOREIGNKEYS")).append(" F, ")
                .append(table("SYSKEYS")).append(" K WHERE F.CREATOR = R.CREATOR AND F.TBNAME = R.TBNAME")
                .append(" AND F.RELNAME = R.RELNAME AND K.IXCREATOR = R.IXOWNER AND K.IXNAME = R.IXNAME")
                .append(" AND K.COLSEQ = F.COLSEQ");
        where(sql, arguments, "R.REFTBCREATOR", schema(parentSchema), false);
        where(sql, arguments, "R.REFTBNAME", parentTable, false);
        where(sql, arguments, "R.CREATOR", schema(foreignSchema), false);
        where(sql, arguments, "R.TBNAME", foreignTable, false);
        // KEY_SEQ comes last, which keeps the columns of each key together and in key order.
        sql.append(" ORDER BY ").append(orderBy).append(", KEY_SEQ");
        return query(sql.toString(), arguments);
    }

    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException
    {
        // Fixes the dependent table and sorts by parent table.
        return keys(null, null, schema, table, "PKTABLE_SCHEM, PKTABLE_NAME");
    }

    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException
    {
        // Fixes the parent table and sorts by dependent table.
        return keys(schema, table, null, null, "FKTABLE_SCHEM, FKTABLE_NAME");
    }

    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable,
            String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException
    {
        // Both sides are fixed; rows are sorted by dependent table, as for exported keys.
        return keys(parentSchema, parentTable, foreignSchema, foreignTable, "FKTABLE_SCHEM, FKTABLE_NAME");
    }

    public ResultSet getIndexInfo(String catalog, String schema, String table,
            boolean unique, boolean approximate) throws SQLException
    {
        Vector arguments = new Vector();
        // NON_UNIQUE is 1 only for UNIQUERULE 'D', so primary and other unique indexes give 0.
        // TYPE is tableIndexOther (3) on every row, and CARDINALITY and PAGES are null, so the
        // approximate flag has no effect.
        StringBuffer sql = new StringBuffer("SELECT ").append(NULL_STRING)
                .append(" AS TABLE_CAT, RTRIM(I.TBCREATOR) AS TABLE_SCHEM, RTRIM(I.TBNAME) AS TABLE_NAME,")
                .append(" CASE I.UNIQUERULE WHEN 'D' THEN 1 ELSE 0 END AS NON_UNIQUE, RTRIM(I.CREATOR) AS INDEX_QUALIFIER,")
                .append(" RTRIM(I.NAME) AS INDEX_NAME, 3 AS TYPE, K.COLSEQ AS ORDINAL_POSITION, RTRIM(K.COLNAME) AS COLUMN_NAME,")
                .append(" K.ORDERING AS ASC_OR_DESC, ").append(NULL_INT).append(" AS CARDINALITY, ").append(NULL_INT)
                .append(" AS PAGES, ").append(NULL_STRING).append(" AS FILTER_CONDITION FROM ").append(table("SYSINDEXES"))
                .append(" I, ").append(table("SYSKEYS")).append(" K WHERE K.IXCREATOR = I.CREATOR AND K.IXNAME = I.NAME");
        where(sql, arguments, "I.TBCREATOR", schema(schema), false);
        where(sql, arguments, "I.TBNAME", table, false);

        if (unique)
        {
            // Removes the 'D' indexes, leaving only rows with NON_UNIQUE 0.
            sql.append(" AND I.UNIQUERULE <> 'D'");
        }

        sql.append(" ORDER BY NON_UNIQUE, INDEX_QUALIFIER, INDEX_NAME, ORDINAL_POSITION");
        return query(sql.toString(), arguments);
    }

    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern)
            throws SQLException
    {
        Vector arguments = new Vector();
        // SCHEMA is written as a delimited identifier, the same form where() receives below.
        // ROUTINETYPE 'P' leaves out functions, and PROCEDURE_TYPE 1 is procedureNoResult on every
        // row.
        StringBuffer sql = new StringBuffer("SELECT ").append(NULL_STRING)
                .append(" AS PROCEDURE_CAT, RTRIM(\"SCHEMA\") AS PROCEDURE_SCHEM, RTRIM(NAME) AS PROCEDURE_NAME, ")
                .append(NULL_STRING).append(" AS RESERVED1, ").append(NULL_STRING).append(" AS RESERVED2, ")
                .append(NULL_STRING).append(" AS RESERVED3, REMARKS, 1 AS PROCEDURE_TYPE,")
                .append(" RTRIM(SPECIFICNAME) AS SPECIFIC_NAME FROM ").append(table("SYSROUTINES"))
                .append(" WHERE ROUTINETYPE = 'P'");
        where(sql, arguments, "\"SCHEMA\"", schema(schemaPattern), true);
        where(sql, arguments, "NAME", procedureNamePattern, true);
        sql.append(" ORDER BY PROCEDURE_SCHEM, PROCEDURE_NAME");
        return query(sql.toString(), arguments);
    }

    public ResultSet getProcedureColumns(String catalog, String schemaPattern,
            String procedureNamePattern, String columnNamePattern) throws SQLException
    {
        Vector arguments = new Vector();
        // ROWTYPE 'P', 'B' and 'O' map to procedureColumnIn (1), procedureColumnInOut (2) and
        // procedureColumnOut (4), and anything else to procedureColumnUnknown (0). The type CASE
        // expressions read the long names in SYSPARMS.TYPENAME, and NULLABLE is procedureNullable
        // (1) for all parameters.
        StringBuffer sql = new StringBuffer("SELECT ").append(NULL_STRING)
                .append(" AS PROCEDURE_CAT, RTRIM(\"SCHEMA\") AS PROCEDURE_SCHEM, RTRIM(NAME) AS PROCEDURE_NAME,")
                .append(" RTRIM(PARMNAME) AS COLUMN_NAME,")
                .append(" CASE ROWTYPE WHEN 'P' THEN 1 WHEN 'B' THEN 2 WHEN 'O' THEN 4 ELSE 0 END AS COLUMN_TYPE, ")
                .append(jdbcType("TYPENAME")).append(" AS DATA_TYPE, ").append(typeName("TYPENAME"))
                .append(" AS TYPE_NAME, ").append(columnSize("TYPENAME", "LENGTH")).append(" AS \"PRECISION\",")
                .append(" LENGTH AS \"LENGTH\", SCALE AS SCALE, 10 AS RADIX, 1 AS NULLABLE, ").append(NULL_STRING)
                .append(" AS REMARKS, ").append(NULL_STRING).append(" AS COLUMN_DEF, ").append(NULL_INT)
                .append(" AS SQL_DATA_TYPE, ").append(NULL_INT).append(" AS SQL_DATETIME_SUB, LENGTH AS CHAR_OCTET_LENGTH,")
                .append(" ORDINAL AS ORDINAL_POSITION, 'YES' AS IS_NULLABLE, RTRIM(SPECIFICNAME) AS SPECIFIC_NAME FROM ")
                .append(table("SYSPARMS")).append(" WHERE ROUTINETYPE = 'P'");
        where(sql, arguments, "\"SCHEMA\"", schema(schemaPattern), true);
        where(sql, arguments, "NAME", procedureNamePattern, true);
        where(sql, arguments, "PARMNAME", columnNamePattern, true);
        // SPECIFIC_NAME sorts before ORDINAL_POSITION, so the parameters of procedures sharing one
        // name stay grouped by routine.
        sql.append(" ORDER BY PROCEDURE_SCHEM, PROCEDURE_NAME, SPECIFIC_NAME, ORDINAL_POSITION");
        return query(sql.toString(), arguments);
    }

    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException
    {
        Vector arguments = new Vector();
        // The schemas are the distinct creators in SYSTABLES, so a schema appears only when it
        // owns at least one table, view or alias there.
        StringBuffer sql = new StringBuffer(
                "SELECT DISTINCT RTRIM(CREATOR) AS TABLE_SCHEM, ").append(NULL_STRING)
                .append(" AS TABLE_CATALOG FROM ").append(table("SYSTABLES")).append(" WHERE 1 = 1");
        where(sql, arguments, "CREATOR", schemaPattern, true);
        sql.append(" ORDER BY TABLE_SCHEM");
        return query(sql.toString(), arguments);
    }

    public ResultSet getSchemas() throws SQLException
    {
        // No catalog and no pattern, so every schema is listed.
        return getSchemas(null, null);
    }

    /**
     * DB2 has no catalogs: an empty result.
     */
    public ResultSet getCatalogs() throws SQLException
    {
        // A query still runs, WHERE 1 = 0 over SYSDUMMY1, so the caller gets a real result set
        // with a TABLE_CAT column and no rows.
        return query("SELECT " + NULL_STRING + " AS TABLE_CAT FROM " + table("SYSDUMMY1")
                + " WHERE 1 = 0", new Vector());
    }

    public ResultSet getTableTypes() throws SQLException
    {
        // The four labels are exactly the ones the TABLE_TYPE CASE in getTables can produce, in
        // alphabetical order.
        return query("SELECT RTRIM(T) AS TABLE_TYPE FROM (VALUES 'ALIAS', 'SYSTEM TABLE', 'TABLE', 'VIEW') AS X(T)",
                new Vector());
    }

    public ResultSet getTypeInfo() throws SQLException
    {
        // NULLABLE 1 is typeNullable. UNSIGNED_ATTRIBUTE, AUTO_INCREMENT and MINIMUM_SCALE are 0
        // for every type.
        StringBuffer sql = new StringBuffer(
                "SELECT RTRIM(C1) AS TYPE_NAME, C2 AS DATA_TYPE, C3 AS \"PRECISION\", RTRIM(C4) AS LITERAL_PREFIX,"
                        + " RTRIM(C5) AS LITERAL_SUFFIX, RTRIM(C6) AS CREATE_PARAMS, 1 AS NULLABLE, C7 AS CASE_SENSITIVE,"
                        + " C8 AS SEARCHABLE, 0 AS UNSIGNED_ATTRIBUTE, C9 AS FIXED_PREC_SCALE, 0 AS AUTO_INCREMENT, "
                        + NULL_STRING + " AS LOCAL_TYPE_NAME, 0 AS MINIMUM_SCALE, C10 AS MAXIMUM_SCALE, " + NULL_INT
                        + " AS SQL_DATA_TYPE, " + NULL_INT + " AS SQL_DATETIME_SUB, C11 AS NUM_PREC_RADIX FROM (VALUES ");

        for (int i = 0; i < TYPES.length; i++)
        {
            // Each TYPES row becomes one parenthesized VALUES row, with a comma before every row
            // after the first.
            sql.append(i == 0 ? "(" : ", (");

            // Index 10 (NUM_PREC_RADIX) is the only integer column that holds nulls in TYPES. Its
            // nulls are cast to INTEGER and all other nulls to VARCHAR, so each VALUES column
            // keeps one type across rows.
            for (int j = 0; j < TYPES[i].length; j++)
            {
                Object value = TYPES[i][j];
                sql.append(j == 0 ? "" : ", ");

                // Strings are quoted with inner quotes doubled, so the prefix X' is written 'X'''.
                // Numbers are appended as text, so Types.BIGINT appears as -5 and the LOB
                // precision as 2147483647.
                if (value instanceof String)
                    sql.append("'").append(((String) value).replace("'", "''")).append("'");
                else if (value != null)
                    sql.append(value);
                else
                    sql.append(j == 10 ? NULL_INT : NULL_STRING);
            }

            sql.append(")");
        }

        // The alias names the eleven VALUES columns C1 to C11 in TYPES order, and the select list
        // above renames them.
        sql.append(") AS X(C1, C2, C3, C4, C5, C6, C7, C8, C9, C10, C11) ORDER BY DATA_TYPE");
        return query(sql.toString(), new Vector());
    }

    /**
     * The primary key columns, valid for the session.
     */
    public ResultSet getBestRowIdentifier(String catalog, String schema,
            String table, int scope, boolean nullable) throws SQLException
    {
        Vector arguments = new Vector();
        // SCOPE 2 is bestRowSession and PSEUDO_COLUMN 1 is bestRowNotPseudo. The scope and
        // nullable arguments are not used, and a table with no primary key gives an empty result.
        StringBuffer sql = new StringBuffer("SELECT 2 AS SCOPE, RTRIM(C.NAME) AS COLUMN_NAME, ")
                .append(jdbcType("C.COLTYPE")).append(" AS DATA_TYPE, ").append(typeName("C.COLTYPE"))
                .append(" AS TYPE_NAME, ").append(columnSize("C.COLTYPE", "C.LENGTH")).append(" AS COLUMN_SIZE, ")
                .append(NULL_INT).append(" AS BUFFER_LENGTH, C.SCALE AS DECIMAL_DIGITS, 1 AS PSEUDO_COLUMN FROM ")
                .append(table("SYSINDEXES")).append(" I, ").append(table("SYSKEYS")).append(" K, ")
                .append(table("SYSCOLUMNS")).append(" C WHERE I.UNIQUERULE = 'P' AND K.IXCREATOR = I.CREATOR")
                .append(" AND K.IXNAME = I.NAME AND C.TBCREATOR = I.TBCREATOR AND C.TBNAME = I.TBNAME")
                .append(" AND C.NAME = K.COLNAME");
        where(sql, arguments, "I.TBCREATOR", schema(schema), false);
        where(sql, arguments, "I.TBNAME", table, false);
        // Columns come back in key order.
        sql.append(" ORDER BY K.COLSEQ");
        return query(sql.toString(), arguments);
    }

    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException
    {
        // This and the other unsupported catalog methods down to getPseudoColumns throw a plain
        // SQLException with no SQLState.
        throw new SQLException("Method not supported");
    }

    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public ResultSet getClientInfoProperties() throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    // ------------------------------------------------------------------ product and driver

    /**
     * The server class name without its leading Q, e.g. "DB2/NT" for QDB2/NT.
     */
    public String getDatabaseProductName() throws SQLException
    {
        String serverClass = this.connection.serverType;
        // A null server class stays null, and a name without a leading Q is returned unchanged.
        return (serverClass != null) && (serverClass.startsWith("Q")) ? serverClass.substring(1) : serverClass;
    }

    /**
     * SRVRLSLV, or the product id (PRDID, e.g. SQL08010) when the server sent no release level.
     */
    public String getDatabaseProductVersion() throws SQLException
    {
        String releaseLevel = this.connection.serverReleaseLevel;
        // An empty release level falls back to the product id as well.
        return (releaseLevel != null) && (releaseLevel.length() > 0) ? releaseLevel : this.connection.serverProductId;
    }

    // PRDID pppvvrrm gives serverVersion vvrrm, e.g. 8010 for version 8 release 1.
    public int getDatabaseMajorVersion() throws SQLException
    {
        // With serverVersion 8010, 8010 / 1000 gives major version 8.
        return this.connection.serverVersion / 1000;
    }

    public int getDatabaseMinorVersion() throws SQLException
    {
        // With serverVersion 8010, 8010 / 10 is 801, and 801 % 100 gives minor version 1.
        return this.connection.serverVersion / 10 % 100;
    }

    public String getDriverName() throws SQLException
    {
        return "Example JDBC/DB2";
    }

    public String getDriverVersion() throws SQLException
    {
        // Built from Db2Driver's static fields in the form major.minor build n.
        return Db2Driver.majorVersion + "." + Db2Driver.minorVersion + " build " + Db2Driver.buildVersion;
    }

    public int getDriverMajorVersion()
    {
        return Db2Driver.majorVersion;
    }

    public int getDriverMinorVersion()
    {
        return Db2Driver.minorVersion;
    }

    public int getJDBCMajorVersion() throws SQLException
    {
        // Together with the next method, reports JDBC 4.0.
        return 4;
    }

    public int getJDBCMinorVersion() throws SQLException
    {
        return 0;
    }

    public Connection getConnection() throws SQLException
    {
        return this.connection;
    }

    public String getURL() throws SQLException
    {
        // Null when the connection holds no connection info.
        return this.connection.connectionInfo == null ? null : this.connection.connectionInfo.getUrl();
    }

    public String getUserName() throws SQLException
    {
        return this.connection.user;
    }

    public boolean isReadOnly() throws SQLException
    {
        return this.connection.isReadOnly();
    }

    // ------------------------------------------------------------------ DB2 and driver facts

    public String getCatalogSeparator() throws SQLException
    {
        return ".";
    }

    public String getCatalogTerm() throws SQLException
    {
        // Empty, in line with TABLE_CAT being null in every catalog query.
        return "";
    }

    public String getSchemaTerm() throws SQLException
    {
        return "schema";
    }

    public String getProcedureTerm() throws SQLException
    {
        return "stored procedure";
    }

    public String getIdentifierQuoteString() throws SQLException
    {
        // The double quote is also the delimiter used for "SCHEMA" and "PRECISION" in the catalog
        // queries.
        return "\"";
    }

    public String getSearchStringEscape() throws SQLException
    {
        // The single backslash that the LIKE conditions built by where() declare as their escape.
        return "\\";
    }

    public String getExtraNameCharacters() throws SQLException
    {
        return "@#$";
    }

    public String getSQLKeywords() throws SQLException
    {
        return "ALIAS,COLLECTION,CONCAT,DATABASE,DAYS,EDITPROC,FENCED,FIELDPROC,HOURS,MICROSECONDS,MINUTES,MONTHS,PACKAGE,PLAN,PRIQTY,PROGRAM,SECONDS,SECQTY,STOGROUP,TABLESPACE,VALIDPROC,VOLUMES,YEARS";
    }

    // The escape functions nativeSQL translates (Db2SqlUtil) and the DB2 functions of the same name.
    public String getNumericFunctions() throws SQLException
    {
        return "ABS,ACOS,ASIN,ATAN,ATAN2,CEILING,COS,COT,DEGREES,EXP,FLOOR,LOG,LOG10,MOD,PI,POWER,RADIANS,RAND,ROUND,SIGN,SIN,SQRT,TAN,TRUNCATE";
    }

    public String getStringFunctions() throws SQLException
    {
        return "ASCII,CHAR,CONCAT,INSERT,LCASE,LEFT,LENGTH,LOCATE,LTRIM,REPEAT,REPLACE,RIGHT,RTRIM,SPACE,SUBSTRING,UCASE";
    }

    public String getSystemFunctions() throws SQLException
    {
        return "IFNULL,USER";
    }

    public String getTimeDateFunctions() throws SQLException
    {
        return "CURDATE,CURTIME,DAYOFMONTH,DAYOFWEEK,DAYOFYEAR,HOUR,MINUTE,MONTH,NOW,QUARTER,SECOND,WEEK,YEAR";
    }

    public int getDefaultTransactionIsolation() throws SQLException
    {
        // READ_COMMITTED is reported as the default level.
        return Connection.TRANSACTION_READ_COMMITTED;
    }

    public int getResultSetHoldability() throws SQLException
    {
        // Follows the connection's current holdability instead of a fixed value.
        return this.connection.getHoldability();
    }

    public int getSQLStateType() throws SQLException
    {
        // sqlStateSQL is the DatabaseMetaData constant for SQL-standard SQLSTATE values.
        return sqlStateSQL;
    }

    public RowIdLifetime getRowIdLifetime() throws SQLException
    {
        return RowIdLifetime.ROWID_UNSUPPORTED;
    }

    // 0: no limit or not known. A connection has 246 sections for statements; cursors are named CURn.
    public int getMaxStatements() throws SQLException
    {
        return 246;
    }

    public int getMaxCursorNameLength() throws SQLException
    {
        // Cursor names are limited to 18 characters.
        return 18;
    }

    public int getMaxBinaryLiteralLength() throws SQLException
    {
        return 0;
    }

    public int getMaxCatalogNameLength() throws SQLException
    {
        return 0;
    }

    public int getMaxCharLiteralLength() throws SQLException
    {
        return 0;
    }

    public int getMaxColumnNameLength() throws SQLException
    {
        return 0;
    }

    public int getMaxColumnsInGroupBy() throws SQLException
    {
        return 0;
    }

    public int getMaxColumnsInIndex() throws SQLException
    {
        return 0;
    }

    public int getMaxColumnsInOrderBy() throws SQLException
    {
        return 0;
    }

    public int getMaxColumnsInSelect() throws SQLException
    {
        return 0;
    }

    public int getMaxColumnsInTable() throws SQLException
    {
        return 0;
    }

    public int getMaxConnections() throws SQLException
    {
        return 0;
    }

    public int getMaxIndexLength() throws SQLException
    {
        return 0;
    }

    public int getMaxProcedureNameLength() throws SQLException
    {
        return 0;
    }

    public int getMaxRowSize() throws SQLException
    {
        return 0;
    }

    public int getMaxSchemaNameLength() throws SQLException
    {
        return 0;
    }

    public int getMaxStatementLength() throws SQLException
    {
        return 0;
    }

    public int getMaxTableNameLength() throws SQLException
    {
        return 0;
    }

    public int getMaxTablesInSelect() throws SQLException
    {
        return 0;
    }

    public int getMaxUserNameLength() throws SQLException
    {
        return 0;
    }

    // Scrolling needs no db2v81 for TYPE_SCROLL_INSENSITIVE; sensitive and updatable cursors do.
    public boolean supportsResultSetType(int type) throws SQLException
    {
        return (type == ResultSet.TYPE_FORWARD_ONLY) || (type == ResultSet.TYPE_SCROLL_INSENSITIVE) || ((type == ResultSet.TYPE_SCROLL_SENSITIVE) && (this.connection.db2v81));
    }

    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException
    {
        // A concurrency counts only together with a supported type. CONCUR_UPDATABLE needs db2v81
        // even on a forward-only result set. Without db2v81, (TYPE_SCROLL_SENSITIVE,
        // CONCUR_READ_ONLY) is already false through supportsResultSetType.
        return (supportsResultSetType(type)) && ((concurrency == ResultSet.CONCUR_READ_ONLY) || ((concurrency == ResultSet.CONCUR_UPDATABLE) && (this.connection.db2v81)));
    }

    public boolean supportsResultSetHoldability(int holdability) throws SQLException
    {
        // Both holdabilities are accepted; getResultSetHoldability reports whichever one the
        // connection is using.
        return (holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT) || (holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT);
    }

    public boolean supportsTransactionIsolationLevel(int level) throws SQLException
    {
        // Each of the five Connection isolation constants gives true; any other value gives false.
        return (level == Connection.TRANSACTION_NONE) || (level == Connection.TRANSACTION_READ_UNCOMMITTED) || (level == Connection.TRANSACTION_READ_COMMITTED) || (level == Connection.TRANSACTION_REPEATABLE_READ) || (level == Connection.TRANSACTION_SERIALIZABLE);
    }

    public boolean supportsStoredProcedures() throws SQLException
    {
        // Follows the same db2v81 flag that the CALL path of Db2CallableStatement depends on.
        return this.connection.db2v81;
    }

    public boolean supportsConvert(int fromType, int toType) throws SQLException
    {
        // No conversion pair is reported, in line with supportsConvert() below.
        return false;
    }

    public boolean deletesAreDetected(int type) throws SQLException
    {
        // For every result set type, this and the next eight methods report changes as neither
        // detected nor visible.
        return false;
    }

    public boolean insertsAreDetected(int type) throws SQLException
    {
        return false;
    }

    public boolean updatesAreDetected(int type) throws SQLException
    {
        return false;
    }

    public boolean othersDeletesAreVisible(int type) throws SQLException
    {
        return false;
    }

    public boolean othersInsertsAreVisible(int type) throws SQLException
    {
        return false;
    }

    public boolean othersUpdatesAreVisible(int type) throws SQLException
    {
        return false;
    }

    public boolean ownDeletesAreVisible(int type) throws SQLException
    {
        return false;
    }

    public boolean ownInsertsAreVisible(int type) throws SQLException
    {
        return false;
    }

    public boolean ownUpdatesAreVisible(int type) throws SQLException
    {
        return false;
    }

    public boolean allProceduresAreCallable() throws SQLException
    {
        return false;
    }

    public boolean allTablesAreSelectable() throws SQLException
    {
        return false;
    }

    public boolean autoCommitFailureClosesAllResultSets() throws SQLException
    {
        return false;
    }

    public boolean dataDefinitionCausesTransactionCommit() throws SQLException
    {
        return false;
    }

    public boolean dataDefinitionIgnoredInTransactions() throws SQLException
    {
        return false;
    }

    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException
    {
        return false;
    }

    public boolean generatedKeyAlwaysReturned() throws SQLException
    {
        return false;
    }

    public boolean isCatalogAtStart() throws SQLException
    {
        return false;
    }

    public boolean locatorsUpdateCopy() throws SQLException
    {
        return false;
    }

    public boolean nullPlusNonNullIsNull() throws SQLException
    {
        // NULL combined with a non-null value gives NULL.
        return true;
    }

    public boolean nullsAreSortedAtEnd() throws SQLException
    {
        return false;
    }

    public boolean nullsAreSortedAtStart() throws SQLException
    {
        return false;
    }

    public boolean nullsAreSortedHigh() throws SQLException
    {
        // Nulls sort high: last in ascending order and first in descending order.
        return true;
    }

    public boolean nullsAreSortedLow() throws SQLException
    {
        return false;
    }

    public boolean storesLowerCaseIdentifiers() throws SQLException
    {
        return false;
    }

    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException
    {
        return false;
    }

    public boolean storesMixedCaseIdentifiers() throws SQLException
    {
        return false;
    }

    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException
    {
        return false;
    }

    public boolean storesUpperCaseIdentifiers() throws SQLException
    {
        // Unquoted identifiers are stored in upper case. Quoted ones keep their case, as
        // supportsMixedCaseQuotedIdentifiers reports.
        return true;
    }

    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException
    {
        return false;
    }

    public boolean supportsMixedCaseIdentifiers() throws SQLException
    {
        return false;
    }

    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException
    {
        return true;
    }

    public boolean supportsANSI92EntryLevelSQL() throws SQLException
    {
        return true;
    }

    public boolean supportsANSI92IntermediateSQL() throws SQLException
    {
        return false;
    }

    public boolean supportsANSI92FullSQL() throws SQLException
    {
        return false;
    }

    public boolean supportsMinimumSQLGrammar() throws SQLException
    {
        return true;
    }

    public boolean supportsCoreSQLGrammar() throws SQLException
    {
        return true;
    }

    public boolean supportsExtendedSQLGrammar() throws SQLException
    {
        return false;
    }

    public boolean supportsIntegrityEnhancementFacility() throws SQLException
    {
        return true;
    }

    public boolean supportsAlterTableWithAddColumn() throws SQLException
    {
        return true;
    }

    public boolean supportsAlterTableWithDropColumn() throws SQLException
    {
        return false;
    }

    public boolean supportsBatchUpdates() throws SQLException
    {
        return true;
    }

    public boolean supportsCatalogsInDataManipulation() throws SQLException
    {
        return false;
    }

    public boolean supportsCatalogsInIndexDefinitions() throws SQLException
    {
        return false;
    }

    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException
    {
        return false;
    }

    public boolean supportsCatalogsInProcedureCalls() throws SQLException
    {
        return false;
    }

    public boolean supportsCatalogsInTableDefinitions() throws SQLException
    {
        return false;
    }

    public boolean supportsSchemasInDataManipulation() throws SQLException
    {
        return true;
    }

    public boolean supportsSchemasInIndexDefinitions() throws SQLException
    {
        return true;
    }

    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException
    {
        return true;
    }

    public boolean supportsSchemasInProcedureCalls() throws SQLException
    {
        return true;
    }

    public boolean supportsSchemasInTableDefinitions() throws SQLException
    {
        return true;
    }

    public boolean supportsColumnAliasing() throws SQLException
    {
        return true;
    }

    public boolean supportsConvert() throws SQLException
    {
        return false;
    }

    public boolean supportsCorrelatedSubqueries() throws SQLException
    {
        return true;
    }

    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException
    {
        return true;
    }

    public boolean supportsDataManipulationTransactionsOnly() throws SQLException
    {
        return false;
    }

    public boolean supportsDifferentTableCorrelationNames() throws SQLException
    {
        return false;
    }

    public boolean supportsExpressionsInOrderBy() throws SQLException
    {
        return true;
    }

    public boolean supportsFullOuterJoins() throws SQLException
    {
        return true;
    }

    public boolean supportsLimitedOuterJoins() throws SQLException
    {
        return true;
    }

    public boolean supportsOuterJoins() throws SQLException
    {
        return true;
    }

    public boolean supportsGetGeneratedKeys() throws SQLException
    {
        // Generated keys are not offered, and generatedKeyAlwaysReturned above is false as well.
        return false;
    }

    public boolean supportsGroupBy() throws SQLException
    {
        return true;
    }

    public boolean supportsGroupByBeyondSelect() throws SQLException
    {
        return true;
    }

    public boolean supportsGroupByUnrelated() throws SQLException
    {
        return true;
    }

    public boolean supportsLikeEscapeClause() throws SQLException
    {
        return true;
    }

    public boolean supportsMultipleOpenResults() throws SQLException
    {
        // Several result sets can be walked in turn, but only one is open at a time.
        return false;
    }

    public boolean supportsMultipleResultSets() throws SQLException
    {
        return true;
    }

    public boolean supportsMultipleTransactions() throws SQLException
    {
        return true;
    }

    public boolean supportsNamedParameters() throws SQLException
    {
        // Matches Db2CallableStatement, whose by-name methods all throw.
        return false;
    }

    public boolean supportsNonNullableColumns() throws SQLException
    {
        return true;
    }

    public boolean supportsOpenCursorsAcrossCommit() throws SQLException
    {
        // Cursors may stay open across a commit, in line with HOLD_CURSORS_OVER_COMMIT being
        // accepted above, but not across a rollback.
        return true;
    }

    public boolean supportsOpenCursorsAcrossRollback() throws SQLException
    {
        return false;
    }

    public boolean supportsOpenStatementsAcrossCommit() throws SQLException
    {
        return true;
    }

    public boolean supportsOpenStatementsAcrossRollback() throws SQLException
    {
        return false;
    }

    public boolean supportsOrderByUnrelated() throws SQLException
    {
        return true;
    }

    public boolean supportsPositionedDelete() throws SQLException
    {
        // Neither positioned DELETE nor positioned UPDATE is reported as supported.
        return false;
    }

    public boolean supportsPositionedUpdate() throws SQLException
    {
        return false;
    }

    public boolean supportsSavepoints() throws SQLException
    {
        return true;
    }

    public boolean supportsSelectForUpdate() throws SQLException
    {
        return true;
    }

    public boolean supportsStatementPooling() throws SQLException
    {
        return false;
    }

    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException
    {
        return false;
    }

    public boolean supportsSubqueriesInComparisons() throws SQLException
    {
        return true;
    }

    public boolean supportsSubqueriesInExists() throws SQLException
    {
        return true;
    }

    public boolean supportsSubqueriesInIns() throws SQLException
    {
        return true;
    }

    public boolean supportsSubqueriesInQuantifieds() throws SQLException
    {
        return true;
    }

    public boolean supportsTableCorrelationNames() throws SQLException
    {
        return true;
    }

    public boolean supportsTransactions() throws SQLException
    {
        return true;
    }

    public boolean supportsUnion() throws SQLException
    {
        return true;
    }

    public boolean supportsUnionAll() throws SQLException
    {
        return true;
    }

    public boolean usesLocalFilePerTable() throws SQLException
    {
        return false;
    }

    public boolean usesLocalFiles() throws SQLException
    {
        return false;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // Unwrapping is left to Db2SqlUtil.
        return Db2SqlUtil.unwrap(this, iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        // True only when this object itself implements iface.
        return iface.isInstance(this);
    }
}
