/*
 * Part of the DB2 server stand-in (see Db2ServerStub): the SYSIBM catalog tables the driver's
 * metadata queries read, as views over Derby's own catalog. Derby reserves schemas whose names
 * start with SYS, so the views live in the stand-in's schema DB2CAT and Session.toDerby points the
 * SYSIBM names below at it (SYSIBM.SYSDUMMY1 is Derby's own). Derby's type, index and routine
 * descriptors are read through their text (CAST AS VARCHAR) by the small functions below.
 */
package hit.db2stub;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class Catalog {
  static final String SCHEMA = "DB2CAT";
  static final Set<String> VIEWS = Set.of("SYSTABLES", "SYSCOLUMNS", "SYSINDEXES", "SYSKEYS", "SYSRELS",
      "SYSFOREIGNKEYS", "SYSROUTINES", "SYSPARMS");

  /** DB2's LENGTH of the types whose text gives none. */
  private static final Map<String, Integer> LENGTHS = Map.of("SMALLINT", 2, "INTEGER", 4, "BIGINT", 8, "REAL", 4,
      "DOUBLE", 8, "DATE", 4, "TIME", 3, "TIMESTAMP", 10, "LONG VARCHAR", 32700, "BOOLEAN", 1);

  private static final String TABLES = "SYS.SYSTABLES T, SYS.SYSSCHEMAS S WHERE S.SCHEMAID = T.SCHEMAID";

  private static final String[] DDL = {
    "CREATE FUNCTION DB2CAT.COLTYPE(D VARCHAR(1000)) RETURNS VARCHAR(128) " + fn("colType"),
    "CREATE FUNCTION DB2CAT.TYPENAME(D VARCHAR(1000)) RETURNS VARCHAR(128) " + fn("typeName"),
    "CREATE FUNCTION DB2CAT.TYPELENGTH(D VARCHAR(1000)) RETURNS INTEGER " + fn("length"),
    "CREATE FUNCTION DB2CAT.TYPESCALE(D VARCHAR(1000)) RETURNS INTEGER " + fn("scale"),
    "CREATE FUNCTION DB2CAT.KEYSEQ(D VARCHAR(1000), COLNO INTEGER) RETURNS INTEGER " + fn("keySeq"),
    "CREATE FUNCTION DB2CAT.ORDERING(D VARCHAR(1000), COLNO INTEGER) RETURNS CHAR(1) " + fn("ordering"),
    "CREATE FUNCTION DB2CAT.PARM(D VARCHAR(32672), ORDINAL INTEGER, PART CHAR(1)) RETURNS VARCHAR(1000) " + fn("parm"),
    "CREATE VIEW DB2CAT.SYSTABLES (CREATOR, NAME, TYPE, REMARKS) AS SELECT S.SCHEMANAME, T.TABLENAME,"
        + " CASE T.TABLETYPE WHEN 'S' THEN 'T' ELSE T.TABLETYPE END, CAST(NULL AS VARCHAR(254)) FROM " + TABLES,
    "CREATE VIEW DB2CAT.SYSCOLUMNS (TBCREATOR, TBNAME, NAME, COLNO, COLTYPE, LENGTH, SCALE, NULLS, REMARKS) AS"
        + " SELECT TBCREATOR, TBNAME, NAME, COLNO, DB2CAT.COLTYPE(D), DB2CAT.TYPELENGTH(D), DB2CAT.TYPESCALE(D),"
        + " CASE WHEN D LIKE '% NOT NULL' THEN 'N' ELSE 'Y' END, CAST(NULL AS VARCHAR(254)) FROM (SELECT"
        + " S.SCHEMANAME AS TBCREATOR, T.TABLENAME AS TBNAME, C.COLUMNNAME AS NAME, C.COLUMNNUMBER - 1 AS COLNO,"
        + " CAST(C.COLUMNDATATYPE AS VARCHAR(1000)) AS D FROM SYS.SYSCOLUMNS C, " + TABLES
        + " AND C.REFERENCEID = T.TABLEID) X",
    "CREATE VIEW DB2CAT.SYSINDEXES (CREATOR, NAME, TBCREATOR, TBNAME, UNIQUERULE) AS SELECT S.SCHEMANAME,"
        + " G.CONGLOMERATENAME, S.SCHEMANAME, T.TABLENAME, CASE WHEN EXISTS (SELECT 1 FROM SYS.SYSKEYS K,"
        + " SYS.SYSCONSTRAINTS C WHERE K.CONGLOMERATEID = G.CONGLOMERATEID AND C.CONSTRAINTID = K.CONSTRAINTID"
        + " AND C.TYPE = 'P') THEN 'P' WHEN CAST(G.DESCRIPTOR AS VARCHAR(1000)) LIKE 'UNIQUE%' THEN 'U' ELSE 'D' END"
        + " FROM SYS.SYSCONGLOMERATES G, " + TABLES + " AND G.TABLEID = T.TABLEID AND G.ISINDEX",
    "CREATE VIEW DB2CAT.SYSKEYS (IXCREATOR, IXNAME, COLNAME, COLSEQ, ORDERING) AS SELECT S.SCHEMANAME,"
        + " G.CONGLOMERATENAME, C.COLUMNNAME, DB2CAT.KEYSEQ(G.D, C.COLUMNNUMBER), DB2CAT.ORDERING(G.D, C.COLUMNNUMBER)"
        + " FROM (SELECT TABLEID, CONGLOMERATENAME, CAST(DESCRIPTOR AS VARCHAR(1000)) AS D FROM SYS.SYSCONGLOMERATES"
        + " WHERE ISINDEX) G, SYS.SYSCOLUMNS C, " + TABLES + " AND G.TABLEID = T.TABLEID AND C.REFERENCEID = T.TABLEID"
        + " AND DB2CAT.KEYSEQ(G.D, C.COLUMNNUMBER) > 0",
    // Derby's rules: R no action, S restrict, C cascade, U set null; DB2's: A, R, C, N.
    "CREATE VIEW DB2CAT.SYSRELS (CREATOR, TBNAME, RELNAME, REFTBCREATOR, REFTBNAME, IXOWNER, IXNAME, DELETERULE,"
        + " UPDATERULE) AS SELECT FS.SCHEMANAME, FT.TABLENAME, FC.CONSTRAINTNAME, PS.SCHEMANAME, PT.TABLENAME,"
        + " PS.SCHEMANAME, G.CONGLOMERATENAME, CASE F.DELETERULE WHEN 'S' THEN 'R' WHEN 'C' THEN 'C' WHEN 'U' THEN 'N'"
        + " ELSE 'A' END, CASE F.UPDATERULE WHEN 'S' THEN 'R' ELSE 'A' END FROM SYS.SYSFOREIGNKEYS F,"
        + " SYS.SYSCONSTRAINTS FC, SYS.SYSTABLES FT, SYS.SYSSCHEMAS FS, SYS.SYSKEYS PK, SYS.SYSCONSTRAINTS PC,"
        + " SYS.SYSTABLES PT, SYS.SYSSCHEMAS PS, SYS.SYSCONGLOMERATES G WHERE FC.CONSTRAINTID = F.CONSTRAINTID"
        + " AND FT.TABLEID = FC.TABLEID AND FS.SCHEMAID = FT.SCHEMAID AND PK.CONSTRAINTID = F.KEYCONSTRAINTID"
        + " AND PC.CONSTRAINTID = F.KEYCONSTRAINTID AND PT.TABLEID = PC.TABLEID AND PS.SCHEMAID = PT.SCHEMAID"
        + " AND G.CONGLOMERATEID = PK.CONGLOMERATEID",
    "CREATE VIEW DB2CAT.SYSFOREIGNKEYS (CREATOR, TBNAME, RELNAME, COLNAME, COLSEQ) AS SELECT FS.SCHEMANAME,"
        + " FT.TABLENAME, FC.CONSTRAINTNAME, K.COLNAME, K.COLSEQ FROM SYS.SYSFOREIGNKEYS F, SYS.SYSCONSTRAINTS FC,"
        + " SYS.SYSTABLES FT, SYS.SYSSCHEMAS FS, SYS.SYSCONGLOMERATES G, DB2CAT.SYSKEYS K"
        + " WHERE FC.CONSTRAINTID = F.CONSTRAINTID AND FT.TABLEID = FC.TABLEID AND FS.SCHEMAID = FT.SCHEMAID"
        + " AND G.CONGLOMERATEID = F.CONGLOMERATEID AND K.IXCREATOR = FS.SCHEMANAME AND K.IXNAME = G.CONGLOMERATENAME",
    "CREATE VIEW DB2CAT.SYSROUTINES (\"SCHEMA\", NAME, ROUTINETYPE, SPECIFICNAME, REMARKS) AS SELECT S.SCHEMANAME,"
        + " A.ALIAS, A.ALIASTYPE, A.SPECIFICNAME, CAST(NULL AS VARCHAR(254)) FROM SYS.SYSALIASES A, SYS.SYSSCHEMAS S"
        + " WHERE S.SCHEMAID = A.SCHEMAID AND A.ALIASTYPE IN ('P', 'F')",
    // One row per parameter: the routine's text read at ordinals 1 to 100 (Derby allows 90 parameters).
    "CREATE VIEW DB2CAT.SYSPARMS (\"SCHEMA\", NAME, SPECIFICNAME, ROUTINETYPE, PARMNAME, ROWTYPE, ORDINAL, TYPENAME,"
        + " LENGTH, SCALE) AS SELECT \"SCHEMA\", NAME, SPECIFICNAME, ROUTINETYPE, DB2CAT.PARM(D, ORDINAL, 'N'),"
        + " CAST(DB2CAT.PARM(D, ORDINAL, 'M') AS CHAR(1)), ORDINAL, DB2CAT.TYPENAME(DB2CAT.PARM(D, ORDINAL, 'T')),"
        + " DB2CAT.TYPELENGTH(DB2CAT.PARM(D, ORDINAL, 'T')), DB2CAT.TYPESCALE(DB2CAT.PARM(D, ORDINAL, 'T'))"
        + " FROM (SELECT S.SCHEMANAME AS \"SCHEMA\", A.ALIAS AS NAME, A.SPECIFICNAME AS SPECIFICNAME,"
        + " A.ALIASTYPE AS ROUTINETYPE, CAST(A.ALIASINFO AS VARCHAR(32672)) AS D,"
        + " T.N * 10 + U.N + 1 AS ORDINAL FROM SYS.SYSALIASES A, SYS.SYSSCHEMAS S, (VALUES 0, 1, 2, 3, 4, 5, 6, 7, 8, 9)"
        + " T(N), (VALUES 0, 1, 2, 3, 4, 5, 6, 7, 8, 9) U(N) WHERE S.SCHEMAID = A.SCHEMAID AND A.ALIASTYPE IN ('P', 'F')) X"
        + " WHERE DB2CAT.PARM(D, ORDINAL, 'T') IS NOT NULL" };

  private Catalog() {
  }

  private static String fn(String method) {
    return "LANGUAGE JAVA PARAMETER STYLE JAVA NO SQL RETURNS NULL ON NULL INPUT EXTERNAL NAME 'hit.db2stub.Catalog."
        + method + "'";
  }

  /** Creates the views once in a database (on the connection the stand-in opened for a client). */
  static synchronized void create(Connection db) throws SQLException {
    try (Statement st = db.createStatement();
        ResultSet rs = st.executeQuery("SELECT 1 FROM SYS.SYSSCHEMAS WHERE SCHEMANAME = '" + SCHEMA + "'")) {
      if (rs.next()) return;
      for (String ddl : DDL) st.execute(ddl);
      db.commit();
    }
  }

  /** Whether sql names, after the SYSIBM at i, one of the catalog views ("." and the name follow). */
  static boolean serves(String sql, int i) {
    int j = i + 1;
    while (j < sql.length() && (Character.isLetterOrDigit(sql.charAt(j)) || sql.charAt(j) == '_')) j++;
    return i < sql.length() && sql.charAt(i) == '.' && VIEWS.contains(sql.substring(i + 1, j).toUpperCase(Locale.ROOT));
  }

  // ---------------------------------------------------------------- the functions of the views

  /** The type text of a column or parameter without NOT NULL, e.g. "DECIMAL(7,2)", "CHAR (3) FOR BIT DATA". */
  private static String strip(String d) {
    return d.endsWith(" NOT NULL") ? d.substring(0, d.length() - 9) : d;
  }

  /** The type name, long form (SYSPARMS.TYPENAME): "VARCHAR", "TIMESTAMP", "LONG VARCHAR". */
  public static String typeName(String d) {
    String t = strip(d).replace(" FOR BIT DATA", "");
    int p = t.indexOf('(');
    return (p < 0 ? t : t.substring(0, p)).trim();
  }

  /** The type name, short form (SYSCOLUMNS.COLTYPE): TIMESTMP, LONGVAR, else as typeName. */
  public static String colType(String d) {
    String t = typeName(d);
    return t.equals("TIMESTAMP") ? "TIMESTMP" : t.equals("LONG VARCHAR") ? "LONGVAR" : t;
  }

  /** The length (precision of DECIMAL) in the parentheses, else DB2's length of the type. */
  public static int length(String d) {
    String[] n = numbers(d);
    return n.length > 0 ? Integer.parseInt(n[0]) : LENGTHS.getOrDefault(typeName(d), 0);
  }

  public static int scale(String d) {
    String[] n = numbers(d);
    return n.length > 1 ? Integer.parseInt(n[1]) : 0;
  }

  private static String[] numbers(String d) {
    int p = d.indexOf('(');
    return p < 0 ? new String[0] : d.substring(p + 1, d.indexOf(')', p)).trim().split("\\s*,\\s*");
  }

  /** The 1-based place of column colno in an index descriptor's text, e.g. "UNIQUE BTREE (2, 1 DESC)", or 0. */
  public static int keySeq(String d, int colno) {
    String[] keys = numbers(d);
    for (int i = 0; i < keys.length; i++) {
      if (keys[i].split(" ")[0].equals(Integer.toString(colno))) return i + 1;
    }
    return 0;
  }

  public static String ordering(String d, int colno) {
    int i = keySeq(d, colno);
    return i > 0 && numbers(d)[i - 1].endsWith(" DESC") ? "D" : "A";
  }

  /**
   * Part of parameter ordinal in a routine's text, e.g. `p(IN "A" INTEGER,INOUT "B" VARCHAR(10)) LANGUAGE ...`:
   * N its name, M its mode (P in, O out, B inout), T its type text; null past the last parameter.
   */
  public static String parm(String d, int ordinal, String part) {
    List<String> parms = new ArrayList<>();
    int depth = 0, start = d.indexOf('(') + 1;
    boolean quoted = false;
    for (int i = start; i < d.length() && depth >= 0; i++) {
      char ch = d.charAt(i);
      if (ch == '"') quoted = !quoted;
      else if (quoted) continue;
      else if (ch == '(') depth++;
      else if (ch == ')') depth--;
      if (!quoted && (depth < 0 || (ch == ',' && depth == 0))) {
        if (i > start) parms.add(d.substring(start, i).trim());
        start = i + 1;
      }
    }
    if (ordinal > parms.size()) return null;
    String p = parms.get(ordinal - 1);
    String mode = "IN";
    if (!p.startsWith("\"")) {
      mode = p.substring(0, p.indexOf(' '));
      p = p.substring(mode.length()).trim();
    }
    int q = p.indexOf('"', 1);
    while (q + 1 < p.length() && p.charAt(q + 1) == '"') q = p.indexOf('"', q + 2);
    if (part.equals("N")) return p.substring(1, q).replace("\"\"", "\"");
    if (part.equals("T")) return p.substring(q + 1).trim();
    return mode.equals("OUT") ? "O" : mode.equals("INOUT") ? "B" : "P";
  }
}
