/*
 * Part of the DB2 server stand-in (see Db2ServerStub): LOB locators. A db2v81
 * client binds the LOB helper sections 257-261 in its package and reads the LOB columns of query
 * rows as 4-byte locators. The values behind them stay here, per session, until the unit of work
 * ends; the helper statements VALUES (LENGTH(:H)) INTO ... and VALUES (SUBSTR(:H,:H,:H)) INTO ...
 * are answered from them.
 */
package hit.db2stub;

import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Lobs {
  private static final int SQLCARD = 0x2408, SQLDTARD = 0x2413, PKGNAMCSN = 0x2113, SQLDTA = 0x2412;
  private static final Pattern HELPER = Pattern.compile("(?is)VALUES\\s*\\(\\s*(LENGTH|SUBSTR)\\s*\\(.*\\)\\s*\\)\\s*INTO\\s.*");

  /** byte[] of a BLOB or String of a CLOB, by locator */
  private final Map<Integer, Object> values = new HashMap<>();
  private int last;

  /** A new locator for v. */
  int add(Object v) {
    values.put(++last, v);
    return last;
  }

  /** The unit of work ended: its locators are no longer valid. */
  void clear() {
    values.clear();
  }

  /**
   * EXCSQLSTT on a section from 257 on whose bound text is a LOB helper: an SQLDTARD with the
   * length or the substring of the locator's value (BLOB bytes, or CLOB characters in the client's
   * CCSID). False for any other section.
   */
  boolean execute(Session session, Db2ServerStub server, Ddm.Cmd c) {
    byte[] csn = c.p.get(PKGNAMCSN);
    if (csn == null || csn.length < 64 || Ddm.u16(csn, 62) < 257) return false;
    String text = Statics.text(server, csn);
    Matcher m = HELPER.matcher(text == null ? "" : text.trim());
    if (!m.matches()) return false;
    // SQLDTA: the group indicator, then the locator and the integers, each nullable: 00 + 4 bytes.
    Ddm.Obj sqldta = c.obj(SQLDTA);
    byte[] dta = new byte[0];
    for (Ddm.Obj o : Ddm.objects(sqldta == null ? new byte[0] : sqldta.d)) if (o.cp == 0x147A) dta = o.d;
    int[] args = new int[3];
    for (int i = 0, at = 2; i < 3 && at + 4 <= dta.length; i++, at += 5) args[i] = Ddm.u32(dta, at);

    Codec codec = session.codec;
    Object v = values.get(args[0]);
    if (v == null) {
      session.obj(c, SQLCARD, codec.sqlcard(-423, "0F001", "invalid LOB locator " + args[0]));
      return true;
    }
    boolean blob = v instanceof byte[];
    int n = blob ? ((byte[]) v).length : ((String) v).length();
    Codec.Col col;
    Ddm.Buf value = new Ddm.Buf();
    if (m.group(1).equalsIgnoreCase("LENGTH")) {
      col = codec.col(Types.INTEGER, 10, 0, true, "");
      value.u32(n);
    }
    else {
      int start = args[1], end = Math.min(n, args[1] - 1 + args[2]);
      if (start < 1 || start > n + 1 || args[2] < 0) {
        session.obj(c, SQLCARD, codec.sqlcard(-138, "22011", "SUBSTR(" + start + ", " + args[2] + ") of a value of length " + n));
        return true;
      }
      col = codec.col(blob ? Types.VARBINARY : Types.VARCHAR, 32767, 0, true, "");
      value.vbytes(blob ? Arrays.copyOfRange((byte[]) v, start - 1, end) : codec.str(((String) v).substring(start - 1, end)));
    }
    // FDODTA: FF (null SQLCA), 00 (group), 00 (not null), the value
    byte[] row = new Ddm.Buf().u8(0xFF).u8(0).u8(0).bytes(value.toBytes()).toBytes();
    session.obj(c, SQLDTARD, codec.sqldtard(new Codec.Col[] {col}, row));
    return true;
  }
}
