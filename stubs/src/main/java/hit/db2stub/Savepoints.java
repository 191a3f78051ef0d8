/*
 * Part of the DB2 server stand-in (see Db2ServerStub): the savepoint SQL the driver writes.
 * Derby allows only one active SQL savepoint at a time, so SAVEPOINT, RELEASE SAVEPOINT and
 * ROLLBACK TO SAVEPOINT run through the JDBC savepoints of the session's Derby connection, which
 * nest.
 */
package hit.db2stub;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Savepoints {
  private static final Pattern SET = Pattern.compile("(?is)SAVEPOINT\\s+(\\S+)(\\s.*)?");
  private static final Pattern END = Pattern.compile("(?is)(RELEASE|ROLLBACK(?:\\s+WORK)?\\s+TO)\\s+SAVEPOINT\\s+(\\S+)\\s*;?");

  /** The session's savepoints by name, upper-cased, in the order they were set. */
  private final Map<String, Savepoint> named = new LinkedHashMap<>();

  static boolean matches(String sql) {
    return SET.matcher(sql).matches() || END.matcher(sql).matches();
  }

  /** Runs the statement if it is savepoint SQL; returns whether it was. */
  boolean run(Connection db, String sql) throws SQLException {
    Matcher m;
    if ((m = SET.matcher(sql)).matches()) {
      String name = m.group(1).toUpperCase(Locale.ROOT);
      named.put(name, db.setSavepoint(name));
      return true;
    }
    if (!(m = END.matcher(sql)).matches()) return false;
    String name = m.group(2).toUpperCase(Locale.ROOT);
    Savepoint sp = named.get(name);
    if (sp == null) throw new SQLException("savepoint " + name + " does not exist", "3B001");
    boolean release = m.group(1).toUpperCase(Locale.ROOT).startsWith("RELEASE");
    if (release) db.releaseSavepoint(sp);
    else db.rollback(sp);
    // Derby ends the savepoints set after this one too (and this one on release).
    List<String> names = new ArrayList<>(named.keySet());
    for (String n : names.subList(names.indexOf(name) + (release ? 0 : 1), names.size())) named.remove(n);
    return true;
  }

  /** A commit or rollback ends every savepoint of the unit of work. */
  void clear() {
    named.clear();
  }
}
