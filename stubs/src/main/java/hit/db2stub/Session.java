/*
 * Part of the DB2 server stand-in (see Db2ServerStub).
 */
package hit.db2stub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/** One client connection: one thread, one Derby connection (autocommit off), the DRDA commands it sends. */
final class Session {
  // commands
  private static final int EXCSAT = 0x1041, ACCSEC = 0x106D, SECCHK = 0x106E, ACCRDB = 0x2001, BGNBND = 0x2002,
      BNDSQLSTT = 0x2004, CLSQRY = 0x2005, CNTQRY = 0x2006, DSCSQLSTT = 0x2008, ENDBND = 0x2009, EXCSQLIMM = 0x200A,
      EXCSQLSTT = 0x200B, OPNQRY = 0x200C, PRPSQLSTT = 0x200D, RDBCMM = 0x200E, RDBRLLBCK = 0x200F, EXCSQLSET = 0x2014,
      SYNCCTL = 0x1055;
  // reply messages and objects
  private static final int EXCSATRD = 0x1443, ACCSECRD = 0x14AC, SECCHKRM = 0x1219, ACCRDBRM = 0x2201,
      RDBNFNRM = 0x2211, RDBAFLRM = 0x221A, CMDNSPRM = 0x1250, OPNQRYRM = 0x2205, OPNQFLRM = 0x2212,
      ENDQRYRM = 0x220B, QRYNOPRM = 0x2202, ENDUOWRM = 0x220C, SQLCARD = 0x2408, SQLDARD = 0x2411, QRYDSC = 0x241A,
      QRYDTA = 0x241B, EXTDTA = 0x146C, SYNCLOG = 0x106F, SYNCCRD = 0x1248;
  // parameters
  private static final int SVRCOD = 0x1149, CODPNT = 0x000C, RDBNAM = 0x2110, PKGNAMCT = 0x2112, PKGNAMCSN = 0x2113,
      SQLSTT = 0x2414, QRYBLKSZ = 0x2114, TYPSQLDA = 0x2146, RTNSQLDA = 0x2116, QRYSCRORN = 0x2152;

  private final Db2ServerStub server;
  private final Socket socket;
  private final Ddm.Reply reply = new Ddm.Reply();
  private Connection db;
  private String user;
  Codec codec;
  /** the TYPDEFNAM of the client's ACCRDB: the format of its input data */
  String clientTypdef;
  private boolean closeAfterFlush;
  private Db2ServerStub.Pkg binding;
  private String bindKey;
  final Map<String, Section> sections = new HashMap<>();
  /** XA: the Derby XA connection once SYNCCTL(8) came at connect, and the branch started by SYNCCTL(9) */
  private XAConnection xaConn;
  private Xid xid;
  private boolean branchActive;
  /** a prepared branch outlives the session, for a later commit, rollback or resync */
  private boolean prepared;
  private static final AtomicLong XIDS = new AtomicLong();
  private long queryIds;
  private final Savepoints savepoints = new Savepoints();
  /** LOB locators handed out in this unit of work (db2v81) */
  private final Lobs locators = new Lobs();

  /** What one section of a package holds: the prepared statement (or a pending error) and its cursor. */
  static final class Section {
    String sql;
    boolean intercepted, hold, scroll, updatable;
    PreparedStatement ps;
    SQLException error;
    Codec.Col[] cols = new Codec.Col[0];
    ResultSet rs;
    boolean hasRow;

    void closeCursor() {
      try {
        if (rs != null) rs.close();
      }
      catch (SQLException e) {
        // already gone
      }
      rs = null;
    }

    void clear() {
      closeCursor();
      try {
        if (ps != null) ps.close();
      }
      catch (SQLException e) {
        // already gone
      }
      ps = null;
      error = null;
      intercepted = false;
      scroll = updatable = false;
      cols = new Codec.Col[0];
    }

    boolean hasLob() {
      for (Codec.Col col : cols) if (col.jdbc == java.sql.Types.BLOB || col.jdbc == java.sql.Types.CLOB) return true;
      return false;
    }
  }

  Session(Db2ServerStub server, Socket socket) {
    this.server = server;
    this.socket = socket;
    this.codec = new Codec(37, server.rdbName);
  }

  void run() {
    try (Socket s = socket) {
      BufferedInputStream raw = new BufferedInputStream(s.getInputStream());
      OutputStream out = new BufferedOutputStream(s.getOutputStream());
      Framing.skipHttp(raw, out);
      boolean compressed = Framing.isCompressed(raw);
      DataInputStream in = new DataInputStream(compressed ? new Framing.BlockInput(raw) : raw);
      if (compressed) out = new Framing.BlockOutput(out);
      if (Db2ServerStub.TRACE) System.err.println("stub: connection from port " + s.getPort() + (compressed ? ", compressed" : ""));
      while (!closeAfterFlush) {
        List<Ddm.Cmd> unit;
        try {
          unit = Ddm.readUnit(in);
        }
        catch (EOFException e) {
          break;
        }
        for (Ddm.Cmd c : unit) {
          if (closeAfterFlush) break;
          if (Db2ServerStub.TRACE) System.err.println("stub <- " + Integer.toHexString(c.cp) + " corr " + c.corr);
          handle(c);
        }
        // Units that arrived together are answered in one chain.
        if (in.available() == 0 || closeAfterFlush) reply.flush(out);
      }
    }
    catch (IOException | RuntimeException e) {
      if (Db2ServerStub.TRACE) e.printStackTrace();
    }
    finally {
      for (Section sec : sections.values()) sec.clear();
      try {
        if (xid != null && !prepared) {
          if (branchActive) xaConn.getXAResource().end(xid, XAResource.TMFAIL);
          xaConn.getXAResource().rollback(xid);
        }
      }
      catch (XAException | SQLException e) {
        // the branch is gone with the connection anyway
      }
      try {
        if (db != null) {
          db.rollback();
          db.close();
        }
        if (xaConn != null) xaConn.close();
      }
      catch (SQLException e) {
        // the database may be shut down already
      }
    }
  }

  private void handle(Ddm.Cmd c) {
    try {
      switch (c.cp) {
        case EXCSAT: excsat(c); break;
        case ACCSEC: rm(c, ACCSECRD, new Ddm.Buf().p16(0x11A2, (int) c.num(0x11A2, 3))); break;
        case SECCHK: secchk(c); break;
        case ACCRDB: accrdb(c); break;
        case Resync.SYNCRSY: rm(c, Resync.SYNCRRD, Resync.answer(server, c)); break;
        default:
          if (db == null) {
            obj(c, SQLCARD, codec.sqlcard(-30061, "08004", "not connected to a database"));
            return;
          }
          sqlCommand(c);
      }
    }
    catch (SQLException e) {
      obj(c, SQLCARD, codec.sqlcard(e));
    }
  }

  private void sqlCommand(Ddm.Cmd c) throws SQLException {
    switch (c.cp) {
      case BGNBND: {
        String[] n = names(c.p.get(PKGNAMCT));
        bindKey = n[1] + "." + n[2];
        binding = new Db2ServerStub.Pkg(n[3], (int) c.num(0x2124, 0));
        obj(c, SQLCARD, ok());
        break;
      }
      case BNDSQLSTT: // the text is stored, never run
        if (binding == null) obj(c, SQLCARD, codec.sqlcard(-99999, "58008", "no bind in progress"));
        else {
          binding.sections.put(Ddm.u16(c.p.get(PKGNAMCSN), 62), sqlText(c));
          obj(c, SQLCARD, ok());
        }
        break;
      case ENDBND:
        if (binding != null) server.packages.put(bindKey, binding);
        binding = null;
        obj(c, SQLCARD, ok());
        break;
      case RDBCMM: case RDBRLLBCK:
        if (xid != null) obj(c, SQLCARD, codec.sqlcard(-925, "2D521", "COMMIT or ROLLBACK inside an XA branch"));
        else endUnitOfWork(c, c.cp == RDBCMM);
        break;
      case SYNCCTL: syncctl(c); break;
      case EXCSQLIMM: excsqlimm(c); break;
      case EXCSQLSET:
        for (Ddm.Obj o : c.objs) if (o.cp == SQLSTT) runImmediate(text(o));
        obj(c, SQLCARD, ok());
        break;
      case PRPSQLSTT: prpsqlstt(c); break;
      case DSCSQLSTT: {
        Section s = section(c);
        if (s == null || s.ps == null) notPrepared(c, s);
        // TYPSQLDA 0 or 4 asks for the result columns, 1 or 5 for the parameters.
        else obj(c, SQLDARD, codec.sqldard(c.u8(TYPSQLDA, 1) % 2 == 0 ? s.cols : codec.cols(s.ps.getParameterMetaData())));
        break;
      }
      case EXCSQLSTT: excsqlstt(c); break;
      case OPNQRY: opnqry(c); break;
      case CNTQRY: {
        Section s = section(c);
        if (s == null || s.rs == null) {
          rm(c, QRYNOPRM, new Ddm.Buf().p16(SVRCOD, 8).pstr(RDBNAM, pad(server.rdbName, 18)).pbytes(PKGNAMCSN, c.p.get(PKGNAMCSN)));
        }
        else if (c.p.containsKey(QRYSCRORN)) scroll(c, s);
        else sendBlock(c, s, (int) c.num(QRYBLKSZ, 32767), false);
        break;
      }
      case CLSQRY: {
        Section s = section(c);
        if (s != null) s.closeCursor();
        obj(c, SQLCARD, ok());
        break;
      }
      default:
        rm(c, CMDNSPRM, new Ddm.Buf().p16(SVRCOD, 8).p16(CODPNT, c.cp));
        obj(c, SQLCARD, codec.sqlcard(-30070, "58014", "command 0x" + Integer.toHexString(c.cp) + " not supported"));
    }
  }

  // ---------------------------------------------------------------- connect

  private void excsat(Ddm.Cmd c) {
    byte[] asked = c.p.getOrDefault(0x1404, new byte[0]);
    Ddm.Buf b = new Ddm.Buf().pstr(0x115E, "DB2STANDIN");
    b.begin(0x1404).u16(0x1403).u16(7).u16(0x1474).u16(5).u16(0x2407).u16(6).u16(0x240F).u16(7).u16(0x1440).u16(6);
    for (int i = 0; i + 4 <= asked.length; i += 4) {
      int mgr = Ddm.u16(asked, i);
      if (mgr == 0x14C0 || mgr == 0x14C1 || mgr == 0x1C01) b.u16(mgr).u16(Ddm.u16(asked, i + 2));
    }
    b.end();
    b.pstr(0x1147, "QDB2/LINUX").pstr(0x116D, "DB2STANDIN").pstr(0x115A, Db2ServerStub.PRDID);
    rm(c, EXCSATRD, b);
  }

  private void secchk(Ddm.Cmd c) {
    String u = c.str(0x11A0), pw = c.str(0x11A1), newPw = c.str(0x11DE);
    int code = 0;
    if (u == null || !u.trim().equalsIgnoreCase(server.user)) code = 0x13;
    else if (pw == null || !pw.equals(server.password)) code = 0x0F;
    else if (newPw != null) {
      if (newPw.isEmpty()) code = 0x15;
      else server.password = newPw;
    }
    rm(c, SECCHKRM, new Ddm.Buf().p16(SVRCOD, code == 0 ? 0 : 8).p8(0x11A4, code));
    if (code == 0) user = u.trim();
    else closeAfterFlush = true;
  }

  private void accrdb(Ddm.Cmd c) {
    String rdb = c.str(RDBNAM);
    if (user == null || rdb == null || !rdb.trim().equalsIgnoreCase(server.rdbName)) {
      rm(c, RDBNFNRM, new Ddm.Buf().p16(SVRCOD, 8).pstr(RDBNAM, pad(rdb == null ? "" : rdb.trim(), 18)));
      closeAfterFlush = true;
      return;
    }
    int ccsid = 37;
    for (Ddm.Obj o : Ddm.objects(c.p.getOrDefault(0x0035, new byte[0]))) {
      if (o.cp == 0x119C && o.d.length == 2) ccsid = Ddm.u16(o.d, 0);
    }
    codec = new Codec(ccsid, server.rdbName);
    clientTypdef = c.str(0x002F);
    try {
      db = server.openDerby(user);
    }
    catch (SQLException e) {
      rm(c, RDBAFLRM, new Ddm.Buf().p16(SVRCOD, 8).pstr(RDBNAM, pad(server.rdbName, 18)).pstr(0x1153, e.getMessage()));
      closeAfterFlush = true;
      return;
    }
    Ddm.Buf b = new Ddm.Buf().p16(SVRCOD, 0).pstr(0x112E, Db2ServerStub.PRDID).pstr(0x002F, codec.typdefName());
    b.begin(0x0035).p16(0x119C, codec.ccsid).end();
    if (c.p.containsKey(0x2135)) b.pbytes(0x2135, c.p.get(0x2135));
    rm(c, ACCRDBRM, b);
  }

  // ---------------------------------------------------------------- SQL

  /**
   * EXECUTE IMMEDIATE: a DECLARE is the driver's package check: -805 until the
   * package is bound, -818 for another consistency token, else -84 (DECLARE is not executable).
   */
  private void excsqlimm(Ddm.Cmd c) throws SQLException {
    String sql = sqlText(c);
    if (sql.toUpperCase(Locale.ROOT).startsWith("DECLARE ")) {
      String[] n = names(c.p.get(PKGNAMCSN));
      Db2ServerStub.Pkg pk = server.packages.get(n[1] + "." + n[2]);
      String name = n[1] + "." + n[2] + "." + n[3];
      if (pk == null) obj(c, SQLCARD, codec.sqlcard(-805, "51002", name));
      else if (!pk.token.equals(n[3])) obj(c, SQLCARD, codec.sqlcard(-818, "51003", name));
      else obj(c, SQLCARD, codec.sqlcard(-84, "42612", "DECLARE CURSOR"));
      return;
    }
    applyPackage(c);
    obj(c, SQLCARD, codec.sqlcard(0, "00000", null, 0, runImmediate(sql)));
  }

  /** Runs one statement without a section; returns its update count. */
  private int runImmediate(String sql) throws SQLException {
    if (intercepted(sql)) {
      runIntercepted(sql);
      return 0;
    }
    try (Statement st = db.createStatement()) {
      return st.execute(toDerby(sql)) ? 0 : Math.max(0, st.getUpdateCount());
    }
  }

  private void prpsqlstt(Ddm.Cmd c) {
    if (c.p.containsKey(TYPSQLDA)) codec.v81 = true;
    String key = sectionKey(c);
    Section s = sections.computeIfAbsent(key, k -> new Section());
    s.clear();
    s.sql = sqlText(c);
    try {
      boolean hold = applyPackage(c);
      if (intercepted(s.sql)) s.intercepted = true;
      else {
        // db2v81 cursor attributes: any SCROLL is insensitive in Derby; FOR UPDATE is updatable.
        Ddm.Obj attr = c.obj(0x2450);
        String attrs = attr == null ? "" : text(attr).toUpperCase(Locale.ROOT);
        s.scroll = attrs.contains("SCROLL");
        s.updatable = attrs.contains("FOR UPDATE");
        s.hold = hold;
        if (Calls.isCall(s.sql)) s.ps = Calls.prepare(db, toDerby(s.sql));
        else s.ps = db.prepareStatement(toDerby(s.sql), s.scroll ? ResultSet.TYPE_SCROLL_INSENSITIVE : ResultSet.TYPE_FORWARD_ONLY,
            s.updatable ? ResultSet.CONCUR_UPDATABLE : ResultSet.CONCUR_READ_ONLY,
            hold ? ResultSet.HOLD_CURSORS_OVER_COMMIT : ResultSet.CLOSE_CURSORS_AT_COMMIT);
        s.cols = codec.cols(s.ps.getMetaData());
        if (s.cols.length > 0) s.ps.setCursorName("CUR" + Ddm.u16(c.p.get(PKGNAMCSN), 62));
      }
      if (c.u8(RTNSQLDA, 0) == 0xF1) obj(c, SQLDARD, codec.sqldard(s.cols));
      else obj(c, SQLCARD, ok());
    }
    catch (SQLException e) {
      s.error = e;
      obj(c, SQLCARD, codec.sqlcard(e));
    }
  }

  private void excsqlstt(Ddm.Cmd c) throws SQLException {
    if (locators.execute(this, server, c)) return;
    Section s = section(c);
    if (s == null || (s.ps == null && !s.intercepted)) {
      notPrepared(c, s);
      return;
    }
    applyPackage(c);
    if (!s.intercepted && Calls.isCall(s.sql)) {
      Calls.execute(this, c, s);
      return;
    }
    int count = 0;
    if (s.intercepted) runIntercepted(s.sql);
    else {
      s.closeCursor();
      bindParameters(c, s);
      if (s.ps.execute()) s.ps.getResultSet().close();
      else count = Math.max(0, s.ps.getUpdateCount());
    }
    obj(c, SQLCARD, codec.sqlcard(0, "00000", null, 0, count));
  }

  private void opnqry(Ddm.Cmd c) {
    Section s = section(c);
    Ddm.Buf failed = new Ddm.Buf().p16(SVRCOD, 8).pstr(RDBNAM, pad(server.rdbName, 18));
    if (s == null || s.ps == null) {
      rm(c, OPNQFLRM, failed);
      notPrepared(c, s);
      return;
    }
    if (s.cols.length == 0) {
      rm(c, OPNQFLRM, failed);
      obj(c, SQLCARD, codec.sqlcard(-517, "07005", "statement is not a query"));
      return;
    }
    try {
      s.closeCursor();
      applyPackage(c);
      bindParameters(c, s);
      s.rs = s.ps.executeQuery();
      s.hasRow = s.rs.next();
    }
    catch (SQLException e) {
      s.closeCursor();
      rm(c, OPNQFLRM, failed);
      obj(c, SQLCARD, codec.sqlcard(e));
      return;
    }
    Ddm.Buf rm = opnqryrm();
    if (s.updatable) rm.p16(0x2150, 4);
    rm(c, OPNQRYRM, rm);
    obj(c, QRYDSC, codec.qrydsc(s.cols));
    if (s.scroll) scrollBlock(c, s, 1, (int) c.num(0x2156, 64), true);
    else sendBlock(c, s, (int) c.num(QRYBLKSZ, 32767), true);
  }

  /** OPNQRYRM: SVRCOD 0, QRYPRCTYP LMTBLKPRC and a new QRYINSID. */
  Ddm.Buf opnqryrm() {
    return new Ddm.Buf().p16(SVRCOD, 0).p16(0x2102, 0x2417).begin(0x215B).u64(++queryIds).end();
  }

  /**
   * CNTQRY on a scrollable cursor (db2v81): QRYSCRORN 2 reads QRYROWSET rows from row QRYROWNBR
   * (or only positions there when QRYRTNDTA is F0); 3 goes after the last row and answers the
   * row count in SQLERRD1. The cursor stays open until CLSQRY.
   */
  private void scroll(Ddm.Cmd c, Section s) {
    try {
      if (c.num(QRYSCRORN, 2) == 3) {
        int total = s.rs.last() ? s.rs.getRow() : 0;
        s.rs.afterLast();
        obj(c, SQLCARD, codec.sqlcard(0, "00000", null, total, 0));
      }
      else if (c.u8(0x2155, 0xF1) == 0xF0) {
        boolean on = s.rs.absolute((int) c.num(0x213D, 1));
        obj(c, SQLCARD, on ? ok() : codec.sqlcard(100, "02000", null));
      }
      else scrollBlock(c, s, (int) c.num(0x213D, 1), (int) c.num(0x2156, 64), false);
    }
    catch (SQLException e) {
      obj(c, SQLCARD, codec.sqlcard(e));
    }
  }

  /** Up to count rows from row start, as many as fit one QRYDTA, then the end marker if the rows ran out. */
  private void scrollBlock(Ddm.Cmd c, Section s, int start, int count, boolean first) {
    Ddm.Buf b = new Ddm.Buf();
    if (first) b.u8(0xFF).u16(0);
    try {
      boolean on = s.rs.absolute(start);
      for (int n = 0; on && n < count; n++) {
        byte[] row = codec.row(s.rs, s.cols, new ArrayList<>(), codec.v81 ? locators : null);
        if (n > 0 && b.n + row.length > 32757 - 20) break;
        b.bytes(row);
        if (n + 1 < count) on = s.rs.next();
      }
      if (!on) b.bytes(codec.endOfData());
    }
    catch (SQLException e) {
      s.closeCursor();
      rm(c, ENDQRYRM, new Ddm.Buf().p16(SVRCOD, 8).pstr(RDBNAM, pad(server.rdbName, 18)));
      obj(c, SQLCARD, codec.sqlcard(e));
      return;
    }
    obj(c, QRYDTA, b.toBytes());
  }

  /**
   * One query block: whole rows up to the block size (at least one; only one when the result
   * has LOB columns, whose values follow as EXTDTA). The first block after OPNQRY starts with
   * FF 00 00. At the end: the +100 marker, ENDQRYRM and SQLCARD +100.
   */
  void sendBlock(Ddm.Cmd c, Section s, int blockSize, boolean first) {
    int limit = Math.min(Math.max(blockSize, 1024), 32757) - 20;
    Ddm.Buf b = new Ddm.Buf();
    if (first) b.u8(0xFF).u16(0);
    int start = b.n;
    List<byte[]> lobs = new ArrayList<>();
    try {
      while (s.hasRow) {
        List<byte[]> rowLobs = new ArrayList<>();
        byte[] row = codec.row(s.rs, s.cols, rowLobs, codec.v81 ? locators : null);
        if (b.n > start && b.n + row.length > limit) break;
        if (b.n + row.length > 32757 - 20) throw new SQLException("row too long for a query block", "54010");
        b.bytes(row);
        lobs.addAll(rowLobs);
        s.hasRow = s.rs.next();
        if (s.hasLob()) break;
      }
    }
    catch (SQLException e) {
      // An error mid-fetch: the rows before it, then its SQLCA in place of the next row, as DB2
      // sends it (ColumnValue.readSqlca throws it when the row is read); a null SQLCARD follows.
      s.closeCursor();
      codec.sqlca(b, Codec.sqlCode(e), e.getSQLState(), e.getMessage(), 0, 0);
      obj(c, QRYDTA, b.u8(0xFF).toBytes());
      for (byte[] lob : lobs) obj(c, EXTDTA, lob);
      rm(c, ENDQRYRM, new Ddm.Buf().p16(SVRCOD, 8).pstr(RDBNAM, pad(server.rdbName, 18)));
      obj(c, SQLCARD, new byte[] {(byte) 0xFF});
      return;
    }
    if (!s.hasRow) b.bytes(codec.endOfData());
    obj(c, QRYDTA, b.toBytes());
    for (byte[] lob : lobs) obj(c, EXTDTA, lob);
    if (!s.hasRow) {
      s.closeCursor();
      rm(c, ENDQRYRM, new Ddm.Buf().p16(SVRCOD, 4));
      obj(c, SQLCARD, codec.sqlcard(100, "02000", null));
    }
  }

  // ---------------------------------------------------------------- XA

  /**
   * SYNCCTL by SYNCTYPE: 8 at connect (the Derby connection becomes an XA one; the reply is the
   * server's SYNCLOG), 9 start (no reply), 1 prepare (+ SYNCLOG), 3 commit after prepare, 2 end
   * and 5 commit in one phase, 4 rollback (no reply). The XID is the stand-in's own.
   */
  private void syncctl(Ddm.Cmd c) throws SQLException {
    int type = (int) c.num(0x1187, 0);
    Ddm.Buf crd = new Ddm.Buf();
    try {
      if (type == 8) {
        xaConn = server.openXa(user);
        db.rollback();
        db.close();
        db = xaConn.getConnection();
        db.setAutoCommit(false);
        byte[] ip = socket.getLocalAddress().getAddress();
        obj(c, SYNCLOG, new Ddm.Buf().pstr(RDBNAM, pad(server.rdbName, 18)).pstr(0x1184, "STANDINLOG")
            .pstr(0x1185, String.valueOf(System.currentTimeMillis())).pbytes(0x1070, new Ddm.Buf().u64(XIDS.incrementAndGet()).toBytes())
            .pbytes(0x11E8, new Ddm.Buf().bytes(ip.length == 4 ? ip : new byte[4]).u16(socket.getLocalPort()).toBytes())
            .pstr(0x11DD, socket.getLocalAddress().getHostAddress()).toBytes());
        return;
      }
      if (xaConn == null) throw new XAException(XAException.XAER_PROTO);
      XAResource xa = xaConn.getXAResource();
      switch (type) {
        case 9: {
          byte[] uowid = c.p.getOrDefault(0x11AA, new byte[0]);
          xid = new StubXid(new Ddm.Buf().u64(XIDS.incrementAndGet()).toBytes(), uowid);
          xa.start(xid, XAResource.TMNOFLAGS);
          branchActive = true;
          prepared = false;
          break;
        }
        case 1:
          endBranch(xa, XAResource.TMSUCCESS);
          prepared = xa.prepare(xid) != XAResource.XA_RDONLY;
          crd.p16(0x1187, prepared ? 5 : 6);
          break;
        case 2:
          endBranch(xa, XAResource.TMSUCCESS);
          break;
        case 3: case 5:
          endBranch(xa, XAResource.TMSUCCESS);
          xa.commit(xid, type == 5);
          xid = null;
          crd.p16(0x1187, 3);
          break;
        case 4:
          endBranch(xa, XAResource.TMFAIL);
          xa.rollback(xid);
          xid = null;
          break;
        default:
          throw new XAException(XAException.XAER_PROTO);
      }
    }
    catch (XAException e) {
      if (Db2ServerStub.TRACE) e.printStackTrace();
      crd = new Ddm.Buf().begin(0x1904).u32(e.errorCode < 0 ? e.errorCode : -3).end();
      if (type != 1 && type != 2) xid = null;
    }
    rm(c, SYNCCRD, crd);
  }

  private void endBranch(XAResource xa, int flag) throws XAException {
    if (xid == null) throw new XAException(XAException.XAER_NOTA);
    try {
      if (branchActive) xa.end(xid, flag);
    }
    catch (XAException e) {
      // end(TMFAIL) answers XA_RB*: the branch is marked for rollback
      if (e.errorCode < XAException.XA_RBBASE || e.errorCode > XAException.XA_RBEND) throw e;
    }
    branchActive = false;
  }

  static final class StubXid implements Xid {
    static final int FORMAT = 0x48495444;
    private final byte[] gtrid, bqual;

    StubXid(byte[] gtrid, byte[] bqual) {
      this.gtrid = gtrid;
      this.bqual = bqual.length > 64 ? Arrays.copyOf(bqual, 64) : bqual;
    }

    public int getFormatId() {
      return FORMAT;
    }

    public byte[] getGlobalTransactionId() {
      return gtrid;
    }

    public byte[] getBranchQualifier() {
      return bqual;
    }
  }

  /** The parameter values of an SQLDTA after the command, if any. */
  private void bindParameters(Ddm.Cmd c, Section s) throws SQLException {
    Ddm.Obj d = c.obj(0x2412);
    if (d != null) codec.bind(s.ps, d.d, c.objs, !"QTDSQL370".equals(clientTypdef));
  }

  private void endUnitOfWork(Ddm.Cmd c, boolean commit) throws SQLException {
    endUnitOfWork(commit);
    rm(c, ENDUOWRM, new Ddm.Buf().p16(SVRCOD, 4).p8(0x2115, commit ? 1 : 2));
    // A null SQLCA: the SQLCODE and update count of a statement earlier in the chain stay.
    obj(c, SQLCARD, new byte[] {(byte) 0xFF});
  }

  private void endUnitOfWork(boolean commit) throws SQLException {
    if (commit) db.commit();
    else db.rollback();
    savepoints.clear();
    locators.clear();
    for (Section s : sections.values()) if (s.rs != null && (!commit || !s.hold)) s.closeCursor();
  }

  private void notPrepared(Ddm.Cmd c, Section s) {
    if (s != null && s.error != null) obj(c, SQLCARD, codec.sqlcard(s.error));
    else obj(c, SQLCARD, codec.sqlcard(-514, "26501", "statement not prepared"));
  }

  // ---------------------------------------------------------------- DB2 SQL that Derby does not run

  private static final Pattern SQLID = Pattern.compile("(?is)SET\\s+CURRENT\\s+(?:SQLID|SCHEMA)\\s*=?\\s*(.*?)\\s*;?");
  private static final Pattern PATH = Pattern.compile("(?is)SET\\s+(?:CURRENT\\s+)?(?:FUNCTION\\s+)?PATH\\s*=?\\s*(.*?)\\s*;?");
  private static final Pattern GRANT_PACKAGE = Pattern.compile("(?is)GRANT\\s+EXECUTE\\s+ON\\s+PACKAGE\\s.*");
  private static final Pattern END_UOW = Pattern.compile("(?is)(COMMIT|ROLLBACK)(\\s+WORK)?\\s*;?");

  /** The statements the stand-in answers itself. */
  private static boolean intercepted(String sql) {
    String t = sql.trim();
    return SQLID.matcher(t).matches() || PATH.matcher(t).matches() || GRANT_PACKAGE.matcher(t).matches()
        || END_UOW.matcher(t).matches() || Savepoints.matches(t);
  }

  private void runIntercepted(String sql) throws SQLException {
    String t = sql.trim();
    Matcher m;
    if (savepoints.run(db, t)) return;
    if ((m = SQLID.matcher(t)).matches()) {
      String v = m.group(1);
      if (v.startsWith("'") && v.endsWith("'") && v.length() > 1) v = v.substring(1, v.length() - 1).replace("''", "'");
      else if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1) v = v.substring(1, v.length() - 1);
      else if (v.equalsIgnoreCase("USER")) v = user.toUpperCase(Locale.ROOT);
      else v = v.toUpperCase(Locale.ROOT);
      // DB2 needs no schema for an SQLID; Derby needs one to exist before SET SCHEMA.
      try (PreparedStatement ps = db.prepareStatement("SELECT 1 FROM SYS.SYSSCHEMAS WHERE SCHEMANAME = ?")) {
        ps.setString(1, v);
        try (ResultSet rs = ps.executeQuery(); Statement st = db.createStatement()) {
          String quoted = "\"" + v.replace("\"", "\"\"") + "\"";
          if (!rs.next()) st.execute("CREATE SCHEMA " + quoted);
          st.execute("SET SCHEMA " + quoted);
        }
      }
    }
    else if ((m = END_UOW.matcher(t)).matches()) endUnitOfWork(m.group(1).equalsIgnoreCase("COMMIT"));
    // SET PATH: Derby has no function path. GRANT EXECUTE ON PACKAGE: packages are the stand-in's own, everyone may run them.
  }

  /**
   * The SQL Derby gets: the DB2 functions the driver's escape translation writes and Derby lacks
   * are rewritten (STRIP(x,L|T|B) to LTRIM/RTRIM/TRIM, TRANSLATE(x) to UPPER, CONCAT to ||).
   * The SYSIBM catalog names the metadata queries read go to the stand-in's views (Catalog):
   * Derby reserves SYS* schemas.
   */
  static String toDerby(String sql) {
    StringBuilder out = new StringBuilder();
    int i = 0, n = sql.length();
    while (i < n) {
      char ch = sql.charAt(i);
      if (ch == '\'' || ch == '"') {
        int j = sql.indexOf(ch, i + 1);
        while (j > 0 && j + 1 < n && sql.charAt(j + 1) == ch) j = sql.indexOf(ch, j + 2);
        j = j < 0 ? n : j + 1;
        out.append(sql, i, j);
        i = j;
        continue;
      }
      if (!Character.isLetter(ch) || (i > 0 && (Character.isLetterOrDigit(sql.charAt(i - 1)) || sql.charAt(i - 1) == '_'))) {
        out.append(ch);
        i++;
        continue;
      }
      int j = i;
      while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || sql.charAt(j) == '_')) j++;
      String word = sql.substring(i, j).toUpperCase(Locale.ROOT);
      int k = j;
      while (k < n && sql.charAt(k) == ' ') k++;
      List<String> args = k < n && sql.charAt(k) == '(' ? args(sql, k) : null;
      if (word.equals("CONCAT") && args == null) out.append("||");
      else if (word.equals("CONCAT") && args.size() == 2) out.append('(').append(toDerby(args.get(0))).append("||").append(toDerby(args.get(1))).append(')');
      else if (word.equals("TRANSLATE") && args != null && args.size() == 1) out.append("UPPER(").append(toDerby(args.get(0))).append(')');
      else if (word.equals("STRIP") && args != null && args.size() <= 2) {
        String how = args.size() == 2 ? args.get(1).trim().toUpperCase(Locale.ROOT) : "B";
        out.append(how.startsWith("L") ? "LTRIM(" : how.startsWith("T") ? "RTRIM(" : "TRIM(").append(toDerby(args.get(0))).append(')');
      }
      else if (word.equals("SYSIBM") && Catalog.serves(sql, j)) out.append(Catalog.SCHEMA);
      else {
        out.append(sql, i, j);
        i = j;
        continue;
      }
      i = args == null ? j : end(sql, k) + 1;
    }
    return out.toString();
  }

  /** The top-level arguments of the parenthesis at open, or null when it is not closed. */
  private static List<String> args(String sql, int open) {
    int close = end(sql, open);
    if (close < 0) return null;
    List<String> list = new ArrayList<>();
    int depth = 0, start = open + 1;
    char quote = 0;
    for (int i = open + 1; i < close; i++) {
      char ch = sql.charAt(i);
      if (quote != 0) {
        if (ch == quote) quote = 0;
      }
      else if (ch == '\'' || ch == '"') quote = ch;
      else if (ch == '(') depth++;
      else if (ch == ')') depth--;
      else if (ch == ',' && depth == 0) {
        list.add(sql.substring(start, i));
        start = i + 1;
      }
    }
    list.add(sql.substring(start, close));
    return list;
  }

  /** The index of the parenthesis that closes the one at open, or -1. */
  private static int end(String sql, int open) {
    int depth = 0;
    char quote = 0;
    for (int i = open; i < sql.length(); i++) {
      char ch = sql.charAt(i);
      if (quote != 0) {
        if (ch == quote) quote = 0;
      }
      else if (ch == '\'' || ch == '"') quote = ch;
      else if (ch == '(') depth++;
      else if (ch == ')' && --depth == 0) return i;
    }
    return -1;
  }

  // ---------------------------------------------------------------- packages and sections

  /** PKGNAMCT / PKGNAMCSN: RDB(18), collection(18), package(18), consistency token(8), trimmed. */
  static String[] names(byte[] d) {
    if (d == null || d.length < 62) return new String[] {"", "", "", ""};
    String s = new String(d, 0, 62, Ddm.CP500);
    return new String[] {s.substring(0, 18).trim(), s.substring(18, 36).trim(), s.substring(36, 54).trim(),
        s.substring(54, 62).trim()};
  }

  String sectionKey(Ddm.Cmd c) {
    byte[] d = c.p.get(PKGNAMCSN);
    String[] n = names(d);
    return n[1] + "." + n[2] + "#" + (d == null || d.length < 64 ? 0 : Ddm.u16(d, 62));
  }

  private Section section(Ddm.Cmd c) {
    Section s = sections.get(sectionKey(c));
    // A section bound with its own text (static SQL) is prepared from that text at its first use.
    Statics.Bound bound = s == null ? Statics.bound(server, c.p.get(PKGNAMCSN)) : null;
    if (bound == null) return s;
    s = new Section();
    sections.put(sectionKey(c), s);
    s.sql = bound.sql();
    s.hold = bound.hold();
    try {
      applyPackage(c);
      s.ps = db.prepareStatement(toDerby(s.sql), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
          s.hold ? ResultSet.HOLD_CURSORS_OVER_COMMIT : ResultSet.CLOSE_CURSORS_AT_COMMIT);
      s.cols = codec.cols(s.ps.getMetaData());
    }
    catch (SQLException e) {
      s.error = e;
    }
    return s;
  }

  /**
   * Isolation and holdability come from the package name when it follows the default pattern
   * HITJ25[CH][0-4] (C: close at commit, H: hold; 0..4: none, UR, CS, RS, RR), else from the
   * PKGISOLVL of the bind. Returns whether cursors are held over commit.
   */
  private boolean applyPackage(Ddm.Cmd c) throws SQLException {
    String pkg = names(c.p.get(PKGNAMCSN))[2];
    int iso = Connection.TRANSACTION_READ_COMMITTED;
    boolean hold = false;
    if (pkg.matches("HITJ25[CH][0-4]")) {
      hold = pkg.charAt(6) == 'H';
      iso = new int[] {Connection.TRANSACTION_READ_UNCOMMITTED, Connection.TRANSACTION_READ_UNCOMMITTED,
          Connection.TRANSACTION_READ_COMMITTED, Connection.TRANSACTION_REPEATABLE_READ,
          Connection.TRANSACTION_SERIALIZABLE}[pkg.charAt(7) - '0'];
    }
    else {
      Db2ServerStub.Pkg pk = server.packages.get(names(c.p.get(PKGNAMCSN))[1] + "." + pkg);
      if (pk != null) {
        switch (pk.isolation) {
          case 9281: case 9285: iso = Connection.TRANSACTION_READ_UNCOMMITTED; break;
          case 9283: iso = Connection.TRANSACTION_REPEATABLE_READ; break;
          case 9284: iso = Connection.TRANSACTION_SERIALIZABLE; break;
          default: break;
        }
      }
    }
    if (db.getTransactionIsolation() != iso) db.setTransactionIsolation(iso);
    return hold;
  }

  // ---------------------------------------------------------------- helpers

  /** The text of the SQLSTT object after the command, decoded in the client's CCSID. */
  private String sqlText(Ddm.Cmd c) {
    Ddm.Obj o = c.obj(SQLSTT);
    return o == null ? "" : text(o);
  }

  /**
   * The db2v81 form is 00, u32 length, text, FF (and switches the session to the db2v81
   * formats); the older form is the bare text.
   */
  private String text(Ddm.Obj o) {
    byte[] b = o.d;
    int n = b.length;
    String s;
    if (n >= 6 && b[0] == 0 && Ddm.u32(b, 1) == n - 6 && (b[n - 1] & 0xFF) == 0xFF) {
      codec.v81 = true;
      s = new String(b, 5, n - 6, codec.cs);
    }
    else s = new String(b, codec.cs);
    int end = s.length();
    while (end > 0 && (s.charAt(end - 1) == 0 || s.charAt(end - 1) == ' ')) end--;
    return s.substring(0, end);
  }

  private byte[] ok() {
    return codec.sqlcard(0, "00000", null);
  }

  private static String pad(String s, int n) {
    StringBuilder b = new StringBuilder(s);
    while (b.length() < n) b.append(' ');
    return b.toString();
  }

  /** A reply message (RPYDSS) */
  void rm(Ddm.Cmd c, int cp, Ddm.Buf b) {
    if (c.wantsReply) reply.add(2, c.corr, cp, b.toBytes());
  }

  /** A reply object (OBJDSS) */
  void obj(Ddm.Cmd c, int cp, byte[] data) {
    if (c.wantsReply) reply.add(3, c.corr, cp, data);
  }
}
