package hit.db2sql;

import hit.db2.Db2Driver;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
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
    private static final String NULL_STRING = "CAST(NULL AS VARCHAR(128))";

    private static final String NULL_INT = "CAST(NULL AS INTEGER)";

    /**
     * TYPE_NAME, DATA_TYPE, PRECISION, LITERAL_PREFIX, LITERAL_SUFFIX, CREATE_PARAMS,
     * CASE_SENSITIVE, SEARCHABLE, FIXED_PREC_SCALE, MAXIMUM_SCALE, NUM_PREC_RADIX of the types
     * ColumnValue reads, for getTypeInfo.
     */
    static final Object[][] TYPES = {
        { "BIGINT", -5, 19, null, null, null, 0, 3, 0, 0, 10 },
        { "LONG VARCHAR FOR BIT DATA", -4, 32700, "X'", "'", null, 0, 0, 0, 0, null },
        { "VARCHAR () FOR BIT DATA", -3, 32672, "X'", "'", "LENGTH", 0, 3, 0, 0, null },
        { "CHAR () FOR BIT DATA", -2, 254, "X'", "'", "LENGTH", 0, 3, 0, 0, null },
        { "LONG VARCHAR", -1, 32700, "'", "'", null, 1, 0, 0, 0, null },
        { "CHAR", 1, 254, "'", "'", "LENGTH", 1, 3, 0, 0, null },
        { "DECIMAL", 3, 31, null, null, "PRECISION,SCALE", 0, 3, 0, 31, 10 },
        { "INTEGER", 4, 10, null, null, null, 0, 3, 0, 0, 10 },
        { "SMALLINT", 5, 5, null, null, null, 0, 3, 0, 0, 10 },
        { "REAL", 7, 7, null, null, null, 0, 3, 0, 0, 10 },
        { "DOUBLE", 8, 15, null, null, null, 0, 3, 0, 0, 10 },
        { "VARCHAR", 12, 32672, "'", "'", "LENGTH", 1, 3, 0, 0, null },
        { "DATE", 91, 10, "'", "'", null, 0, 3, 0, 0, null },
        { "TIME", 92, 8, "'", "'", null, 0, 3, 0, 0, null },
        { "TIMESTAMP", 93, 26, "'", "'", null, 0, 3, 0, 6, null },
        { "BLOB", 2004, 2147483647, null, null, "LENGTH", 0, 0, 0, 0, null },
        { "CLOB", 2005, 2147483647, "'", "'", "LENGTH", 1, 0, 0, 0, null } };

    protected Db2Connection connection;

    protected Db2Driver driver;

    public Db2MetaData(Db2Connection paramDb2Connection, Db2Driver paramDb2Driver)
    {
        this.connection = paramDb2Connection;
        this.driver = paramDb2Driver;
    }

    // ------------------------------------------------------------------ query helpers

    /**
     * A catalog table in SYSIBM, or in the catalog_qualifier schema when one is set.
     */
    private String table(String paramString)
    {
        String str = this.connection.catalogQualifier;
        return ((str == null) || (str.length() == 0) ? "SYSIBM" : str) + "." + paramString;
    }

    private String schema(String paramString)
    {
        String str = this.connection.searchSchema;
        return (paramString == null) && (str != null) && (str.length() > 0) ? str : paramString;
    }

    /**
     * Appends " AND column LIKE ?" (a pattern) or " AND column = ?" (a name) with its argument;
     * nothing for null or the pattern "%".
     */
    private static void where(StringBuffer paramStringBuffer, Vector paramVector, String paramString1,
            String paramString2, boolean paramBoolean)
    {
        if ((paramString2 == null) || ((paramBoolean) && (paramString2.equals("%"))))
        {
            return;
        }

        paramStringBuffer.append(" AND ").append(paramString1)
                .append(paramBoolean ? " LIKE ? ESCAPE '\\'" : " = ?");
        paramVector.addElement(paramString2);
    }

    /**
     * Runs the query through a prepared statement that closes with its result set.
     */
    private ResultSet query(String paramString, Vector paramVector) throws SQLException
    {
        PreparedStatement localPreparedStatement = this.connection.prepareStatement(paramString);

        for (int i = 0; i < paramVector.size(); i++)
        {
            localPreparedStatement.setString(i + 1, (String) paramVector.elementAt(i));
        }

        localPreparedStatement.closeOnCompletion();
        return localPreparedStatement.executeQuery();
    }

    /**
     * DATA_TYPE (java.sql.Types) of a catalog type name, short (SYSCOLUMNS.COLTYPE) or long
     * (SYSPARMS.TYPENAME).
     */
    private static String jdbcType(String paramString)
    {
        return "CASE RTRIM(" + paramString + ") WHEN 'SMALLINT' THEN 5 WHEN 'INTEGER' THEN 4"
                + " WHEN 'BIGINT' THEN -5 WHEN 'REAL' THEN 7 WHEN 'FLOAT' THEN 8 WHEN 'DOUBLE' THEN 8"
                + " WHEN 'DECIMAL' THEN 3 WHEN 'CHAR' THEN 1 WHEN 'CHARACTER' THEN 1 WHEN 'VARCHAR' THEN 12"
                + " WHEN 'LONGVAR' THEN -1 WHEN 'LONG VARCHAR' THEN -1 WHEN 'DATE' THEN 91 WHEN 'TIME' THEN 92"
                + " WHEN 'TIMESTMP' THEN 93 WHEN 'TIMESTAMP' THEN 93 WHEN 'BLOB' THEN 2004 WHEN 'CLOB' THEN 2005"
                + " ELSE 1111 END";
    }

    private static String typeName(String paramString)
    {
        return "CASE RTRIM(" + paramString + ") WHEN 'TIMESTMP' THEN 'TIMESTAMP' WHEN 'LONGVAR' THEN 'LONG VARCHAR'"
                + " ELSE RTRIM(" + paramString + ") END";
    }

    /**
     * COLUMN_SIZE: the precision of numbers and datetimes, else the catalog length.
     */
    private static String columnSize(String paramString1, String paramString2)
    {
        return "CASE RTRIM(" + paramString1 + ") WHEN 'SMALLINT' THEN 5 WHEN 'INTEGER' THEN 10"
                + " WHEN 'BIGINT' THEN 19 WHEN 'REAL' THEN 7 WHEN 'FLOAT' THEN 15 WHEN 'DOUBLE' THEN 15"
                + " WHEN 'DATE' THEN 10 WHEN 'TIME' THEN 8 WHEN 'TIMESTMP' THEN 26 WHEN 'TIMESTAMP' THEN 26"
                + " ELSE " + paramString2 + " END";
    }

    // ------------------------------------------------------------------ catalog queries

    public ResultSet getTables(String paramString1, String paramString2, String paramString3,
            String[] paramArrayOfString) throws SQLException
    {
        String str = "CASE WHEN TYPE = 'V' THEN 'VIEW' WHEN TYPE = 'A' THEN 'ALIAS'"
                + " WHEN CREATOR LIKE 'SYS%' THEN 'SYSTEM TABLE' ELSE 'TABLE' END";
        Vector localVector = new Vector();
        StringBuffer localStringBuffer = new StringBuffer("SELECT ").append(NULL_STRING)
                .append(" AS TABLE_CAT, RTRIM(CREATOR) AS TABLE_SCHEM, RTRIM(NAME) AS TABLE_NAME, ")
                .append("RTRIM(").append(str).append(") AS TABLE_TYPE, REMARKS, ").append(NULL_STRING).append(" AS TYPE_CAT, ")
                .append(NULL_STRING).append(" AS TYPE_SCHEM, ").append(NULL_STRING).append(" AS TYPE_NAME, ")
                .append(NULL_STRING).append(" AS SELF_REFERENCING_COL_NAME, ").append(NULL_STRING)
                .append(" AS REF_GENERATION FROM ").append(table("SYSTABLES")).append(" WHERE 1 = 1");
        where(localStringBuffer, localVector, "CREATOR", schema(paramString2), true);
        where(localStringBuffer, localVector, "NAME", paramString3, true);

        if ((paramArrayOfString != null) && (paramArrayOfString.length == 0))
        {
            localStringBuffer.append(" AND 1 = 0");
        }
        else if (paramArrayOfString != null)
        {
            localStringBuffer.append(" AND ").append(str).append(" IN (");

            for (int i = 0; i < paramArrayOfString.length; i++)
            {
                localStringBuffer.append(i == 0 ? "?" : ", ?");
                localVector.addElement(paramArrayOfString[i]);
            }

            localStringBuffer.append(")");
        }

        localStringBuffer.append(" ORDER BY TABLE_TYPE, TABLE_SCHEM, TABLE_NAME");
        return query(localStringBuffer.toString(), localVector);
    }

    public ResultSet getColumns(String paramString1, String paramString2, String paramString3,
            String paramString4) throws SQLException
    {
        Vector localVector = new Vector();
        StringBuffer localStringBuffer = new StringBuffer("SELECT ").append(NULL_STRING)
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
        where(localStringBuffer, localVector, "TBCREATOR", schema(paramString2), true);
        where(localStringBuffer, localVector, "TBNAME", paramString3, true);
        where(localStringBuffer, localVector, "NAME", paramString4, true);
        localStringBuffer.append(" ORDER BY TABLE_SCHEM, TABLE_NAME, ORDINAL_POSITION");
        return query(localStringBuffer.toString(), localVector);
    }

    public ResultSet getPrimaryKeys(String paramString1, String paramString2, String paramString3)
            throws SQLException
    {
        Vector localVector = new Vector();
        StringBuffer localStringBuffer = new StringBuffer("SELECT ").append(NULL_STRING)
                .append(" AS TABLE_CAT, RTRIM(I.TBCREATOR) AS TABLE_SCHEM, RTRIM(I.TBNAME) AS TABLE_NAME,")
                .append(" RTRIM(K.COLNAME) AS COLUMN_NAME, K.COLSEQ AS KEY_SEQ, RTRIM(I.NAME) AS PK_NAME FROM ")
                .append(table("SYSINDEXES")).append(" I, ").append(table("SYSKEYS"))
                .append(" K WHERE I.UNIQUERULE = 'P' AND K.IXCREATOR = I.CREATOR AND K.IXNAME = I.NAME");
        where(localStringBuffer, localVector, "I.TBCREATOR", schema(paramString2), false);
        where(localStringBuffer, localVector, "I.TBNAME", paramString3, false);
        localStringBuffer.append(" ORDER BY COLUMN_NAME");
        return query(localStringBuffer.toString(), localVector);
    }

    /**
     * The foreign keys between a parent table (the primary key whose index SYSRELS names) and a
     * dependent table, one row per column (SYSFOREIGNKEYS paired with SYSKEYS by COLSEQ).
     */
    private ResultSet keys(String paramString1, String paramString2, String paramString3,
            String paramString4, String paramString5) throws SQLException
    {
        Vector localVector = new Vector();
        StringBuffer localStringBuffer = new StringBuffer("SELECT ").append(NULL_STRING)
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
        where(localStringBuffer, localVector, "R.REFTBCREATOR", schema(paramString1), false);
        where(localStringBuffer, localVector, "R.REFTBNAME", paramString2, false);
        where(localStringBuffer, localVector, "R.CREATOR", schema(paramString3), false);
        where(localStringBuffer, localVector, "R.TBNAME", paramString4, false);
        localStringBuffer.append(" ORDER BY ").append(paramString5).append(", KEY_SEQ");
        return query(localStringBuffer.toString(), localVector);
    }

    public ResultSet getImportedKeys(String paramString1, String paramString2, String paramString3) throws SQLException
    {
        return keys(null, null, paramString2, paramString3, "PKTABLE_SCHEM, PKTABLE_NAME");
    }

    public ResultSet getExportedKeys(String paramString1, String paramString2, String paramString3) throws SQLException
    {
        return keys(paramString2, paramString3, null, null, "FKTABLE_SCHEM, FKTABLE_NAME");
    }

    public ResultSet getCrossReference(String paramString1, String paramString2, String paramString3,
            String paramString4, String paramString5, String paramString6) throws SQLException
    {
        return keys(paramString2, paramString3, paramString5, paramString6, "FKTABLE_SCHEM, FKTABLE_NAME");
    }

    public ResultSet getIndexInfo(String paramString1, String paramString2, String paramString3,
            boolean paramBoolean1, boolean paramBoolean2) throws SQLException
    {
        Vector localVector = new Vector();
        StringBuffer localStringBuffer = new StringBuffer("SELECT ").append(NULL_STRING)
                .append(" AS TABLE_CAT, RTRIM(I.TBCREATOR) AS TABLE_SCHEM, RTRIM(I.TBNAME) AS TABLE_NAME,")
                .append(" CASE I.UNIQUERULE WHEN 'D' THEN 1 ELSE 0 END AS NON_UNIQUE, RTRIM(I.CREATOR) AS INDEX_QUALIFIER,")
                .append(" RTRIM(I.NAME) AS INDEX_NAME, 3 AS TYPE, K.COLSEQ AS ORDINAL_POSITION, RTRIM(K.COLNAME) AS COLUMN_NAME,")
                .append(" K.ORDERING AS ASC_OR_DESC, ").append(NULL_INT).append(" AS CARDINALITY, ").append(NULL_INT)
                .append(" AS PAGES, ").append(NULL_STRING).append(" AS FILTER_CONDITION FROM ").append(table("SYSINDEXES"))
                .append(" I, ").append(table("SYSKEYS")).append(" K WHERE K.IXCREATOR = I.CREATOR AND K.IXNAME = I.NAME");
        where(localStringBuffer, localVector, "I.TBCREATOR", schema(paramString2), false);
        where(localStringBuffer, localVector, "I.TBNAME", paramString3, false);

        if (paramBoolean1)
        {
            localStringBuffer.append(" AND I.UNIQUERULE <> 'D'");
        }

        localStringBuffer.append(" ORDER BY NON_UNIQUE, INDEX_QUALIFIER, INDEX_NAME, ORDINAL_POSITION");
        return query(localStringBuffer.toString(), localVector);
    }

    public ResultSet getProcedures(String paramString1, String paramString2, String paramString3)
            throws SQLException
    {
        Vector localVector = new Vector();
        StringBuffer localStringBuffer = new StringBuffer("SELECT ").append(NULL_STRING)
                .append(" AS PROCEDURE_CAT, RTRIM(\"SCHEMA\") AS PROCEDURE_SCHEM, RTRIM(NAME) AS PROCEDURE_NAME, ")
                .append(NULL_STRING).append(" AS RESERVED1, ").append(NULL_STRING).append(" AS RESERVED2, ")
                .append(NULL_STRING).append(" AS RESERVED3, REMARKS, 1 AS PROCEDURE_TYPE,")
                .append(" RTRIM(SPECIFICNAME) AS SPECIFIC_NAME FROM ").append(table("SYSROUTINES"))
                .append(" WHERE ROUTINETYPE = 'P'");
        where(localStringBuffer, localVector, "\"SCHEMA\"", schema(paramString2), true);
        where(localStringBuffer, localVector, "NAME", paramString3, true);
        localStringBuffer.append(" ORDER BY PROCEDURE_SCHEM, PROCEDURE_NAME");
        return query(localStringBuffer.toString(), localVector);
    }

    public ResultSet getProcedureColumns(String paramString1, String paramString2,
            String paramString3, String paramString4) throws SQLException
    {
        Vector localVector = new Vector();
        StringBuffer localStringBuffer = new StringBuffer("SELECT ").append(NULL_STRING)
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
        where(localStringBuffer, localVector, "\"SCHEMA\"", schema(paramString2), true);
        where(localStringBuffer, localVector, "NAME", paramString3, true);
        where(localStringBuffer, localVector, "PARMNAME", paramString4, true);
        localStringBuffer.append(" ORDER BY PROCEDURE_SCHEM, PROCEDURE_NAME, SPECIFIC_NAME, ORDINAL_POSITION");
        return query(localStringBuffer.toString(), localVector);
    }

    public ResultSet getSchemas(String paramString1, String paramString2) throws SQLException
    {
        Vector localVector = new Vector();
        StringBuffer localStringBuffer = new StringBuffer(
                "SELECT DISTINCT RTRIM(CREATOR) AS TABLE_SCHEM, ").append(NULL_STRING)
                .append(" AS TABLE_CATALOG FROM ").append(table("SYSTABLES")).append(" WHERE 1 = 1");
        where(localStringBuffer, localVector, "CREATOR", paramString2, true);
        localStringBuffer.append(" ORDER BY TABLE_SCHEM");
        return query(localStringBuffer.toString(), localVector);
    }

    public ResultSet getSchemas() throws SQLException
    {
        return getSchemas(null, null);
    }

    /**
     * DB2 has no catalogs: an empty result.
     */
    public ResultSet getCatalogs() throws SQLException
    {
        return query("SELECT " + NULL_STRING + " AS TABLE_CAT FROM " + table("SYSDUMMY1")
                + " WHERE 1 = 0", new Vector());
    }

    public ResultSet getTableTypes() throws SQLException
    {
        return query("SELECT RTRIM(T) AS TABLE_TYPE FROM (VALUES 'ALIAS', 'SYSTEM TABLE', 'TABLE', 'VIEW') AS X(T)",
                new Vector());
    }

    public ResultSet getTypeInfo() throws SQLException
    {
        StringBuffer localStringBuffer = new StringBuffer(
                "SELECT RTRIM(C1) AS TYPE_NAME, C2 AS DATA_TYPE, C3 AS \"PRECISION\", RTRIM(C4) AS LITERAL_PREFIX,"
                        + " RTRIM(C5) AS LITERAL_SUFFIX, RTRIM(C6) AS CREATE_PARAMS, 1 AS NULLABLE, C7 AS CASE_SENSITIVE,"
                        + " C8 AS SEARCHABLE, 0 AS UNSIGNED_ATTRIBUTE, C9 AS FIXED_PREC_SCALE, 0 AS AUTO_INCREMENT, "
                        + NULL_STRING + " AS LOCAL_TYPE_NAME, 0 AS MINIMUM_SCALE, C10 AS MAXIMUM_SCALE, " + NULL_INT
                        + " AS SQL_DATA_TYPE, " + NULL_INT + " AS SQL_DATETIME_SUB, C11 AS NUM_PREC_RADIX FROM (VALUES ");

        for (int i = 0; i < TYPES.length; i++)
        {
            localStringBuffer.append(i == 0 ? "(" : ", (");

            for (int j = 0; j < TYPES[i].length; j++)
            {
                Object localObject = TYPES[i][j];
                localStringBuffer.append(j == 0 ? "" : ", ");

                if (localObject instanceof String)
                    localStringBuffer.append("'").append(((String) localObject).replace("'", "''")).append("'");
                else if (localObject != null)
                    localStringBuffer.append(localObject);
                else
                    localStringBuffer.append(j == 10 ? NULL_INT : NULL_STRING);
            }

            localStringBuffer.append(")");
        }

        localStringBuffer.append(") AS X(C1, C2, C3, C4, C5, C6, C7, C8, C9, C10, C11) ORDER BY DATA_TYPE");
        return query(localStringBuffer.toString(), new Vector());
    }

    /**
     * The primary key columns, valid for the session.
     */
    public ResultSet getBestRowIdentifier(String paramString1, String paramString2,
            String paramString3, int paramInt, boolean paramBoolean) throws SQLException
    {
        Vector localVector = new Vector();
        StringBuffer localStringBuffer = new StringBuffer("SELECT 2 AS SCOPE, RTRIM(C.NAME) AS COLUMN_NAME, ")
                .append(jdbcType("C.COLTYPE")).append(" AS DATA_TYPE, ").append(typeName("C.COLTYPE"))
                .append(" AS TYPE_NAME, ").append(columnSize("C.COLTYPE", "C.LENGTH")).append(" AS COLUMN_SIZE, ")
                .append(NULL_INT).append(" AS BUFFER_LENGTH, C.SCALE AS DECIMAL_DIGITS, 1 AS PSEUDO_COLUMN FROM ")
                .append(table("SYSINDEXES")).append(" I, ").append(table("SYSKEYS")).append(" K, ")
                .append(table("SYSCOLUMNS")).append(" C WHERE I.UNIQUERULE = 'P' AND K.IXCREATOR = I.CREATOR")
                .append(" AND K.IXNAME = I.NAME AND C.TBCREATOR = I.TBCREATOR AND C.TBNAME = I.TBNAME")
                .append(" AND C.NAME = K.COLNAME");
        where(localStringBuffer, localVector, "I.TBCREATOR", schema(paramString2), false);
        where(localStringBuffer, localVector, "I.TBNAME", paramString3, false);
        localStringBuffer.append(" ORDER BY K.COLSEQ");
        return query(localStringBuffer.toString(), localVector);
    }

    public ResultSet getColumnPrivileges(String paramString1, String paramString2, String paramString3, String paramString4) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public ResultSet getTablePrivileges(String paramString1, String paramString2, String paramString3) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public ResultSet getVersionColumns(String paramString1, String paramString2, String paramString3) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public ResultSet getUDTs(String paramString1, String paramString2, String paramString3, int[] paramArrayOfInt) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public ResultSet getSuperTypes(String paramString1, String paramString2, String paramString3) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public ResultSet getSuperTables(String paramString1, String paramString2, String paramString3) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public ResultSet getAttributes(String paramString1, String paramString2, String paramString3, String paramString4) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public ResultSet getClientInfoProperties() throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public ResultSet getFunctions(String paramString1, String paramString2, String paramString3) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public ResultSet getFunctionColumns(String paramString1, String paramString2, String paramString3, String paramString4) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public ResultSet getPseudoColumns(String paramString1, String paramString2, String paramString3, String paramString4) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    // ------------------------------------------------------------------ product and driver

    /**
     * The server class name without its leading Q, e.g. "DB2/NT" for QDB2/NT.
     */
    public String getDatabaseProductName() throws SQLException
    {
        String str = this.connection.serverType;
        return (str != null) && (str.startsWith("Q")) ? str.substring(1) : str;
    }

    /**
     * SRVRLSLV, or the product id (PRDID, e.g. SQL08010) when the server sent no release level.
     */
    public String getDatabaseProductVersion() throws SQLException
    {
        String str = this.connection.serverReleaseLevel;
        return (str != null) && (str.length() > 0) ? str : this.connection.serverProductId;
    }

    // PRDID pppvvrrm gives serverVersion vvrrm, e.g. 8010 for version 8 release 1.
    public int getDatabaseMajorVersion() throws SQLException
    {
        return this.connection.serverVersion / 1000;
    }

    public int getDatabaseMinorVersion() throws SQLException
    {
        return this.connection.serverVersion / 10 % 100;
    }

    public String getDriverName() throws SQLException
    {
        return "Example JDBC/DB2";
    }

    public String getDriverVersion() throws SQLException
    {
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
        return "\"";
    }

    public String getSearchStringEscape() throws SQLException
    {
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
        return Connection.TRANSACTION_READ_COMMITTED;
    }

    public int getResultSetHoldability() throws SQLException
    {
        return this.connection.getHoldability();
    }

    public int getSQLStateType() throws SQLException
    {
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
    public boolean supportsResultSetType(int paramInt) throws SQLException
    {
        return (paramInt == ResultSet.TYPE_FORWARD_ONLY) || (paramInt == ResultSet.TYPE_SCROLL_INSENSITIVE) || ((paramInt == ResultSet.TYPE_SCROLL_SENSITIVE) && (this.connection.db2v81));
    }

    public boolean supportsResultSetConcurrency(int paramInt1, int paramInt2) throws SQLException
    {
        return (supportsResultSetType(paramInt1)) && ((paramInt2 == ResultSet.CONCUR_READ_ONLY) || ((paramInt2 == ResultSet.CONCUR_UPDATABLE) && (this.connection.db2v81)));
    }

    public boolean supportsResultSetHoldability(int paramInt) throws SQLException
    {
        return (paramInt == ResultSet.HOLD_CURSORS_OVER_COMMIT) || (paramInt == ResultSet.CLOSE_CURSORS_AT_COMMIT);
    }

    public boolean supportsTransactionIsolationLevel(int paramInt) throws SQLException
    {
        return (paramInt == 0) || (paramInt == 1) || (paramInt == 2) || (paramInt == 4) || (paramInt == 8);
    }

    public boolean supportsStoredProcedures() throws SQLException
    {
        return this.connection.db2v81;
    }

    public boolean supportsConvert(int paramInt1, int paramInt2) throws SQLException
    {
        return false;
    }

    public boolean deletesAreDetected(int paramInt) throws SQLException
    {
        return false;
    }

    public boolean insertsAreDetected(int paramInt) throws SQLException
    {
        return false;
    }

    public boolean updatesAreDetected(int paramInt) throws SQLException
    {
        return false;
    }

    public boolean othersDeletesAreVisible(int paramInt) throws SQLException
    {
        return false;
    }

    public boolean othersInsertsAreVisible(int paramInt) throws SQLException
    {
        return false;
    }

    public boolean othersUpdatesAreVisible(int paramInt) throws SQLException
    {
        return false;
    }

    public boolean ownDeletesAreVisible(int paramInt) throws SQLException
    {
        return false;
    }

    public boolean ownInsertsAreVisible(int paramInt) throws SQLException
    {
        return false;
    }

    public boolean ownUpdatesAreVisible(int paramInt) throws SQLException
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
        return false;
    }

    public boolean supportsNonNullableColumns() throws SQLException
    {
        return true;
    }

    public boolean supportsOpenCursorsAcrossCommit() throws SQLException
    {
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

    public <T> T unwrap(Class<T> paramClass) throws SQLException
    {
        return Db2SqlUtil.unwrap(this, paramClass);
    }

    public boolean isWrapperFor(Class<?> paramClass) throws SQLException
    {
        return paramClass.isInstance(this);
    }
}
