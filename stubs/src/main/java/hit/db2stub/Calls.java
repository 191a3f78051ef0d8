/*
 * Part of the DB2 server stand-in (see Db2ServerStub): CALL. The procedure runs as a Derby
 * CallableStatement; the reply, laid out as the driver's parser reads it, is
 * RSLSETRM when it returned result sets, SQLDTARD with every parameter (IN ones null, OUT and
 * INOUT ones with their values) or an SQLCARD when it has none, then SQLRSLRD and per result set
 * OPNQRYRM, SQLCINRD, QRYDSC and its first query block. Each result set becomes a section of its
 * own, so CNTQRY and CLSQRY on the PKGNAMCSN the driver got in RSLSETRM reach it.
 */
package hit.db2stub;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Calls {
  private static final int SVRCOD = 0x1149, PKGNAMCSN = 0x2113, RSLSETRM = 0x2219, PKGSNLST = 0x2139, SQLCARD = 0x2408,
      SQLDTARD = 0x2413, SQLRSLRD = 0x240E, SQLCINRD = 0x240B, OPNQRYRM = 0x2205, QRYDSC = 0x241A, EXTDTA = 0x146C;
  /** Result set k of the CALL in section n is section FIRST + n * 64 + k. */
  private static final int FIRST = 1000;

  private Calls() {
  }

  static boolean isCall(String sql) {
    return sql.trim().toUpperCase().matches("(?s)CALL\\b.*");
  }

  /**
   * Derby's CallableStatement for the CALL, with every OUT and INOUT parameter registered. DB2
   * takes CALL P without an argument list, Derby only CALL P().
   */
  static CallableStatement prepare(Connection db, String sql) throws SQLException {
    CallableStatement cs = db.prepareCall(sql.indexOf('(') < 0 ? sql.trim() + "()" : sql);
    ParameterMetaData md = cs.getParameterMetaData();
    for (int i = 1; i <= md.getParameterCount(); i++) {
      if (md.getParameterMode(i) != ParameterMetaData.parameterModeIn) {
        cs.registerOutParameter(i, md.getParameterType(i), md.getScale(i));
      }
    }
    return cs;
  }

  static void execute(Session session, Ddm.Cmd c, Session.Section s) throws SQLException {
    CallableStatement cs = (CallableStatement) s.ps;
    Codec codec = session.codec;
    ParameterMetaData md = cs.getParameterMetaData();
    byte[] csn = c.p.get(PKGNAMCSN);
    String key = session.sectionKey(c);
    int section = Ddm.u16(csn, 62);
    String prefix = key.substring(0, key.lastIndexOf('#') + 1);
    for (int k = 0; k < 64; k++) {
      Session.Section old = session.sections.remove(prefix + (FIRST + section * 64 + k));
      if (old != null) old.closeCursor();
    }
    Ddm.Obj d = c.obj(0x2412);
    if (d != null) codec.bind(inputs(cs, md), d.d, c.objs, !"QTDSQL370".equals(session.clientTypdef));

    List<ResultSet> sets = new ArrayList<>();
    boolean more = cs.execute();
    while (more) {
      sets.add(cs.getResultSet());
      more = cs.getMoreResults(Statement.KEEP_CURRENT_RESULT);
    }

    // RSLSETRM: PKGSNLST entries as parseResultSetCount reads them: a PKGNAMCSN header whose
    // length counts the whole entry, 8 bytes it skips, then the rest: the whole PKGNAMCSN that
    // CNTQRY and CLSQRY send back.
    if (!sets.isEmpty()) {
      Ddm.Buf list = new Ddm.Buf().p16(SVRCOD, 0).begin(PKGSNLST);
      for (int k = 0; k < sets.size(); k++) {
        byte[] name = new Ddm.Buf().begin(PKGNAMCSN).bytes(Arrays.copyOf(csn, 62)).u16(FIRST + section * 64 + k).end().toBytes();
        list.u16(name.length + 12).u16(PKGNAMCSN).u64(0).bytes(name);
      }
      session.rm(c, RSLSETRM, list.end());
    }

    Codec.Col[] params = new Codec.Col[md.getParameterCount()];
    for (int i = 0; i < params.length; i++) {
      params[i] = codec.col(md.getParameterType(i + 1), md.getPrecision(i + 1), md.getScale(i + 1), true, "");
    }
    if (params.length == 0) session.obj(c, SQLCARD, codec.sqlcard(0, "00000", null));
    else {
      // FDODTA: FF (null SQLCA), 00 (group), then the values laid out as a row.
      List<byte[]> lobs = new ArrayList<>();
      session.obj(c, SQLDTARD, codec.sqldtard(params, codec.row(outputs(cs, md), params, lobs, null)));
      for (byte[] lob : lobs) session.obj(c, EXTDTA, lob);
    }
    if (sets.isEmpty()) return;

    Ddm.Buf rslrd = new Ddm.Buf().u16(sets.size());
    for (int k = 0; k < sets.size(); k++) {
      rslrd.u32(k + 1).u16(0).vbytes(codec.str("SPRS" + (k + 1))).u32(-1);
    }
    session.obj(c, SQLRSLRD, rslrd.toBytes());
    int noColumns = codec.sqldard(new Codec.Col[0]).length - 2;
    for (int k = 0; k < sets.size(); k++) {
      Session.Section rs = new Session.Section();
      rs.rs = sets.get(k);
      rs.cols = codec.cols(rs.rs.getMetaData());
      rs.hasRow = rs.rs.next();
      session.sections.put(prefix + (FIRST + section * 64 + k), rs);
      session.rm(c, OPNQRYRM, session.opnqryrm());
      byte[] dard = codec.sqldard(rs.cols);
      session.obj(c, SQLCINRD, new Ddm.Buf().u16(0).bytes(Arrays.copyOfRange(dard, noColumns, dard.length)).toBytes());
      session.obj(c, QRYDSC, codec.qrydsc(rs.cols));
      session.sendBlock(c, rs, (int) c.num(0x2114, 32767), k == 0);
    }
  }

  /** cs for Codec.bind: the values of OUT parameters (the driver's nulls) are not set. */
  private static PreparedStatement inputs(CallableStatement cs, ParameterMetaData md) {
    return (PreparedStatement) Proxy.newProxyInstance(Calls.class.getClassLoader(), new Class<?>[] {PreparedStatement.class},
        (p, m, a) -> {
          if (m.getName().startsWith("set") && a != null && a.length > 1 && a[0] instanceof Integer
              && md.getParameterMode((Integer) a[0]) == ParameterMetaData.parameterModeOut) {
            return null;
          }
          return m.getName().equals("getParameterMetaData") ? md : call(cs, m, a);
        });
  }

  /** cs as the one row Codec.row reads: OUT and INOUT values from cs, IN parameters as nulls. */
  private static ResultSet outputs(CallableStatement cs, ParameterMetaData md) {
    boolean[] wasNull = new boolean[1];
    return (ResultSet) Proxy.newProxyInstance(Calls.class.getClassLoader(), new Class<?>[] {ResultSet.class},
        (p, m, a) -> {
          if (m.getName().equals("wasNull")) return wasNull[0];
          if (a != null && a.length == 1 && a[0] instanceof Integer && md.getParameterMode((Integer) a[0]) == ParameterMetaData.parameterModeIn) {
            wasNull[0] = true;
            return zero(m.getReturnType());
          }
          Object v = call(cs, CallableStatement.class.getMethod(m.getName(), m.getParameterTypes()), a);
          wasNull[0] = cs.wasNull();
          return v;
        });
  }

  private static Object zero(Class<?> t) {
    if (!t.isPrimitive()) return null;
    if (t == boolean.class) return Boolean.FALSE;
    if (t == short.class) return (short) 0;
    if (t == long.class) return 0L;
    if (t == float.class) return 0f;
    if (t == double.class) return 0d;
    return 0;
  }

  private static Object call(Object target, java.lang.reflect.Method m, Object[] a) throws Throwable {
    try {
      return m.invoke(target, a);
    }
    catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }
}
