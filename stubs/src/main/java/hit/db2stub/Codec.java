/*
 * Part of the DB2 server stand-in (see Db2ServerStub).
 */
package hit.db2stub;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * SQL data on the wire for one session: SQLCA, SQLDARD, QRYDSC and rows, with character data in
 * the CCSID the client announced in ACCRDB.
 */
final class Codec {
  final int ccsid;
  final Charset cs;
  final boolean ebcdic;
  private final String rdbName;
  /** The db2v81 layouts of the SQLCA and SQLDARD, once seen in the client's requests. */
  boolean v81;

  Codec(int ccsid, String rdbName) {
    Charset c = charset(ccsid);
    if (c == null) ccsid = 37;
    this.ccsid = ccsid;
    this.cs = c == null ? charset(37) : c;
    this.ebcdic = (" ".getBytes(cs)[0] & 0xFF) == 0x40;
    this.rdbName = rdbName;
  }

  static Charset charset(int ccsid) {
    // The JDK has no CCSID 1027; it is the single-byte part of x-IBM939.
    if (ccsid == 1027) return Charset.forName("x-IBM939");
    for (String name : new String[] {String.format("Cp%03d", ccsid), "x-IBM" + ccsid}) {
      try {
        return Charset.forName(name);
      }
      catch (RuntimeException e) {
        // try the next name
      }
    }
    return null;
  }

  /** QTDSQL400 and QTDSQLASC both mean big-endian integers and IEEE floats. */
  String typdefName() {
    return ebcdic ? "QTDSQL400" : "QTDSQLASC";
  }

  byte[] str(String s) {
    return s.getBytes(cs);
  }

  /** s in exactly n bytes: blank padded or cut */
  byte[] fixed(String s, int n) {
    byte[] t = str(s), b = Arrays.copyOf(t, n);
    Arrays.fill(b, Math.min(n, t.length), n, str(" ")[0]);
    return b;
  }

  // ---------------------------------------------------------------- SQLCA

  /** The SQLCA body: errd0 is the row count (SQLERRD1), errd2 the update count (SQLERRD3). */
  void sqlca(Ddm.Buf b, int code, String state, String msg, int errd0, int errd2) {
    b.u8(0).u32(code).bytes(fixed(state == null ? "58004" : state, 5)).bytes(fixed(Db2ServerStub.PRDID, 8)).u8(0);
    if (!v81) b.bytes(fixed(rdbName, 18));
    b.u32(errd0).u32(0).u32(errd2).u32(0).u32(0).u32(0);
    for (int i = 0; i < 11; i++) b.bytes(str(" "));
    if (v81) b.vbytes(str(rdbName));
    byte[] m = str(msg == null || msg.isEmpty() ? (v81 ? " " : "") : msg);
    b.u16(0).vbytes(m.length > 4000 ? Arrays.copyOf(m, 4000) : m);
  }

  byte[] sqlcard(int code, String state, String msg, int errd0, int errd2) {
    Ddm.Buf b = new Ddm.Buf();
    sqlca(b, code, state, msg, errd0, errd2);
    return b.toBytes();
  }

  byte[] sqlcard(int code, String state, String msg) {
    return sqlcard(code, state, msg, 0, 0);
  }

  byte[] sqlcard(SQLException e) {
    return sqlcard(sqlCode(e), e.getSQLState(), e.getMessage());
  }

  /** Derby's SQLSTATE to the DB2 SQLCODE where the match is plain. */
  static int sqlCode(SQLException e) {
    String s = e.getSQLState();
    if (s == null) return -99999;
    switch (s) {
      case "42X01": case "42X02": return -104;
      case "42X05": case "42Y07": case "42Y55": return -204;
      case "42X04": case "42X14": return -206;
      case "42Y03": return -440;
      case "42821": case "42818": case "42846": return -408;
      case "22001": return -302;
      case "22003": return -413;
      case "22012": return -802;
      case "22018": return -420;
      case "23505": return -803;
      case "23502": return -407;
      case "23503": return -530;
      case "40001": return -911;
      case "40XL1": case "40XL2": return -913;
      case "X0X05": case "X0Y32": case "X0Y68": return -601;
      case "24000": case "XCL16": return -501;
      case "0A000": return -84;
      default: return -99999;
    }
  }

  // ---------------------------------------------------------------- SQLDA

  /** One described column or parameter: its DB2 SQLDA entry and FD:OCA descriptor. */
  static final class Col {
    int jdbc, sqlType, fdType, fdLen, prec, scale, ccsid;
    long length;
    boolean nullable;
    String name = "";
  }

  Col col(int jdbc, int prec, int scale, boolean nullable, String name) {
    Col c = new Col();
    c.jdbc = jdbc;
    c.nullable = nullable;
    c.name = name == null ? "" : name;
    int ch = ccsid;
    switch (jdbc) {
      case Types.SMALLINT: case Types.TINYINT: case Types.BOOLEAN: case Types.BIT: set(c, 500, 0x04, 2, 0); break;
      case Types.INTEGER: set(c, 496, 0x02, 4, 0); break;
      case Types.BIGINT: set(c, 492, 0x16, 8, 0); break;
      case Types.REAL: set(c, 480, 0x0C, 4, 0); break;
      case Types.DOUBLE: case Types.FLOAT: set(c, 480, 0x0A, 8, 0); break;
      case Types.DECIMAL: case Types.NUMERIC:
        set(c, 484, 0x0E, prec << 8 | scale, 0);
        c.prec = prec;
        c.scale = scale;
        break;
      case Types.CHAR: set(c, 452, 0x30, prec, ch); break;
      case Types.VARCHAR: set(c, 448, 0x32, prec, ch); break;
      case Types.LONGVARCHAR: set(c, 456, 0x34, 32700, ch); break;
      case Types.BINARY: set(c, 452, 0x26, prec, 65535); break;
      case Types.VARBINARY: set(c, 448, 0x28, prec, 65535); break;
      case Types.LONGVARBINARY: set(c, 456, 0x2A, 32700, 65535); break;
      case Types.DATE: set(c, 384, 0x20, 10, ch); break;
      case Types.TIME: set(c, 388, 0x22, 8, ch); break;
      case Types.TIMESTAMP: set(c, 392, 0x24, 26, ch); break;
      case Types.BLOB: set(c, 404, 0xC8, 0x8004, 65535); c.length = prec; break;
      case Types.CLOB: set(c, 408, 0xCA, 0x8004, ch); c.length = prec; break;
      default: // anything else goes as its string form
        c.jdbc = Types.VARCHAR;
        set(c, 448, 0x32, 32672, ch);
    }
    if (nullable) {
      c.sqlType++;
      c.fdType++;
    }
    return c;
  }

  private static void set(Col c, int sqlType, int fdType, int fdLen, int ccsid) {
    c.sqlType = sqlType;
    c.fdType = fdType;
    c.fdLen = fdLen;
    c.length = fdLen;
    c.ccsid = ccsid;
  }

  Col[] cols(ResultSetMetaData md) throws SQLException {
    Col[] cols = new Col[md == null ? 0 : md.getColumnCount()];
    for (int i = 0; i < cols.length; i++) {
      cols[i] = col(md.getColumnType(i + 1), md.getPrecision(i + 1), md.getScale(i + 1),
          md.isNullable(i + 1) != ResultSetMetaData.columnNoNulls, md.getColumnLabel(i + 1));
    }
    return cols;
  }

  Col[] cols(ParameterMetaData md) throws SQLException {
    Col[] cols = new Col[md == null ? 0 : md.getParameterCount()];
    for (int i = 0; i < cols.length; i++) {
      cols[i] = col(md.getParameterType(i + 1), md.getPrecision(i + 1), md.getScale(i + 1),
          md.isNullable(i + 1) != ParameterMetaData.parameterNoNulls, "");
    }
    return cols;
  }

  /** SQLDARD: an SQLCA of 0, then the column entries (their db2v81 form once seen). */
  byte[] sqldard(Col[] cols) {
    Ddm.Buf b = new Ddm.Buf();
    sqlca(b, 0, "00000", null, 0, 0);
    if (v81) b.u8(0).u16(0).u16(0).u16(0).u16(0).u16(0).u16(0).u16(0).u16(0).u16(0);
    b.u16(cols.length);
    for (Col c : cols) {
      b.u16(c.prec).u16(c.scale);
      if (v81) b.u64(c.length);
      else b.u32((int) Math.min(c.length, Integer.MAX_VALUE));
      b.u16(c.sqlType).u16(c.ccsid);
      if (v81) b.u8(0).u16(0);
      b.u16(0).vbytes(str(c.name)).u16(0).u16(0).u16(0).u16(0);
      if (v81) b.u8(0xFF).u8(0xFF);
    }
    return b.toBytes();
  }

  /** QRYDSC: the SQLDTAGRP descriptors (a 7F continuation every 84), the row and table RLOs. */
  byte[] qrydsc(Col[] cols) {
    Ddm.Buf b = new Ddm.Buf();
    b.u8(3 + 3 * Math.min(cols.length, 84)).u8(0x76).u8(0xD0);
    for (int i = 0; i < cols.length; i++) {
      b.u8(cols[i].fdType).u16(cols[i].fdLen);
      if ((i + 1) % 84 == 0 && i + 1 < cols.length) b.u8(3 + 3 * Math.min(84, cols.length - i - 1)).u8(0x7F).u8(0);
    }
    b.u8(9).u8(0x71).u8(0xE0).u8(0x54).u16(1).u8(0xD0).u16(1);
    b.u8(6).u8(0x71).u8(0xF0).u8(0xE0).u16(0);
    return b.toBytes();
  }

  // ---------------------------------------------------------------- rows

  /**
   * One row: FF (null SQLCA), 00 (data group), then per column [null indicator] value. LOB data
   * goes to lobs, or as locators of the session's Lobs when it is given (db2v81 query rows).
   */
  byte[] row(ResultSet rs, Col[] cols, List<byte[]> lobs, Lobs locators) throws SQLException {
    Ddm.Buf b = new Ddm.Buf();
    b.u8(0xFF).u8(0);
    for (int i = 0; i < cols.length; i++) {
      Col c = cols[i];
      int k = i + 1;
      Ddm.Buf v = new Ddm.Buf();
      switch (c.jdbc) {
        case Types.SMALLINT: case Types.TINYINT: v.u16(rs.getShort(k)); break;
        case Types.BOOLEAN: case Types.BIT: v.u16(rs.getBoolean(k) ? 1 : 0); break;
        case Types.INTEGER: v.u32(rs.getInt(k)); break;
        case Types.BIGINT: v.u64(rs.getLong(k)); break;
        case Types.REAL: v.u32(Float.floatToIntBits(rs.getFloat(k))); break;
        case Types.DOUBLE: case Types.FLOAT: v.u64(Double.doubleToLongBits(rs.getDouble(k))); break;
        case Types.DECIMAL: case Types.NUMERIC: {
          BigDecimal d = rs.getBigDecimal(k);
          if (d != null) v.bytes(packed(d, c.prec, c.scale));
          break;
        }
        case Types.CHAR: {
          String s = rs.getString(k);
          if (s != null) v.bytes(fixed(s, c.fdLen));
          break;
        }
        case Types.BINARY: {
          byte[] d = rs.getBytes(k);
          if (d != null) v.bytes(Arrays.copyOf(d, c.fdLen));
          break;
        }
        case Types.VARBINARY: case Types.LONGVARBINARY: {
          byte[] d = rs.getBytes(k);
          if (d != null) v.vbytes(d);
          break;
        }
        case Types.DATE: {
          java.sql.Date d = rs.getDate(k);
          if (d != null) v.bytes(str(d.toLocalDate().toString()));
          break;
        }
        case Types.TIME: {
          java.sql.Time t = rs.getTime(k);
          if (t != null) {
            LocalTime lt = t.toLocalTime();
            v.bytes(str(String.format("%02d.%02d.%02d", lt.getHour(), lt.getMinute(), lt.getSecond())));
          }
          break;
        }
        case Types.TIMESTAMP: {
          Timestamp t = rs.getTimestamp(k);
          if (t != null) {
            LocalDateTime l = t.toLocalDateTime();
            v.bytes(str(String.format("%04d-%02d-%02d-%02d.%02d.%02d.%06d", l.getYear(), l.getMonthValue(),
                l.getDayOfMonth(), l.getHour(), l.getMinute(), l.getSecond(), l.getNano() / 1000)));
          }
          break;
        }
        case Types.BLOB: case Types.CLOB: {
          byte[] d = c.jdbc == Types.BLOB ? rs.getBytes(k) : null;
          String s = c.jdbc == Types.CLOB ? rs.getString(k) : null;
          if (s != null) d = str(s);
          if (d != null && locators != null) v.u32(locators.add(s != null ? s : d));
          else if (d != null) {
            v.u32(d.length);
            lobs.add(new Ddm.Buf().u8(0).bytes(d).toBytes());
          }
          break;
        }
        default: { // VARCHAR, LONG VARCHAR and the string form of other types
          String s = rs.getString(k);
          if (s != null) v.vbytes(str(s));
        }
      }
      boolean isNull = rs.wasNull();
      if (c.nullable) b.u8(isNull ? 0xFF : 0);
      if (!isNull) b.bytes(v.toBytes());
    }
    return b.toBytes();
  }

  /** SQLDTARD: the descriptors (FDODSC) and the one row (FDODTA) of cols. */
  byte[] sqldtard(Col[] cols, byte[] row) {
    return new Ddm.Buf().begin(0x0010).bytes(qrydsc(cols)).end().begin(0x147A).bytes(row).end().toBytes();
  }

  /** The end-of-data marker after the last row: an SQLCA of +100 without diagnostics. */
  byte[] endOfData() {
    return new Ddm.Buf().u8(0).u32(100).bytes(fixed("02000", 5)).bytes(fixed(Db2ServerStub.PRDID, 8)).u8(0xFF).u8(0xFF).toBytes();
  }

  // ---------------------------------------------------------------- parameter values

  /**
   * Binds the values of an SQLDTA (FDODSC descriptors, FDODTA data) to ps. They are in the
   * client's formats: big-endian integers, packed decimals, text in the CCSID, and floats in IBM
   * hexadecimal when the client declared QTDSQL370 in ACCRDB (ieeeFloats false). A BLOB or CLOB
   * has its length in FDODTA and its bytes in the next EXTDTA of objs.
   */
  void bind(PreparedStatement ps, byte[] sqldta, List<Ddm.Obj> objs, boolean ieeeFloats) throws SQLException {
    byte[] dsc = new byte[0], dta = new byte[0];
    for (Ddm.Obj o : Ddm.objects(sqldta)) {
      if (o.cp == 0x0010) dsc = o.d;
      else if (o.cp == 0x147A) dta = o.d;
    }
    List<int[]> types = new ArrayList<>();
    for (int i = 0; i + 1 < dsc.length; i += dsc[i] & 0xFF) {
      int ll = dsc[i] & 0xFF;
      if (ll == 0) break;
      if (dsc[i + 1] == 0x76 || dsc[i + 1] == 0x7F) {
        for (int k = i + 3; k + 3 <= i + ll; k += 3) types.add(new int[] {dsc[k] & 0xFF, Ddm.u16(dsc, k + 1)});
      }
    }
    int at = 1; // after the group indicator
    int ext = 0;
    for (int i = 0; i < types.size(); i++) {
      int type = types.get(i)[0], len = types.get(i)[1];
      if ((type & 1) == 1 && (dta[at++] & 0xFF) == 0xFF) {
        ps.setNull(i + 1, ps.getParameterMetaData().getParameterType(i + 1));
        continue;
      }
      switch (type & ~1) {
        case 0x02: ps.setInt(i + 1, Ddm.u32(dta, at)); at += 4; break;
        case 0x04: ps.setShort(i + 1, (short) Ddm.u16(dta, at)); at += 2; break;
        case 0x16: ps.setLong(i + 1, (long) Ddm.u32(dta, at) << 32 | Ddm.u32(dta, at + 4) & 0xFFFFFFFFL); at += 8; break;
        case 0x0C: {
          int bits = Ddm.u32(dta, at);
          ps.setFloat(i + 1, ieeeFloats ? Float.intBitsToFloat(bits) : (float) ibmFloat(bits & 0xFFFFFFFFL, 24));
          at += 4;
          break;
        }
        case 0x0A: {
          long bits = (long) Ddm.u32(dta, at) << 32 | Ddm.u32(dta, at + 4) & 0xFFFFFFFFL;
          ps.setDouble(i + 1, ieeeFloats ? Double.longBitsToDouble(bits) : ibmFloat(bits, 56));
          at += 8;
          break;
        }
        case 0x0E: {
          int n = (len >> 8) / 2 + 1;
          ps.setBigDecimal(i + 1, unpacked(Arrays.copyOfRange(dta, at, at + n), len & 0xFF));
          at += n;
          break;
        }
        case 0x28: case 0x2A: {
          int n = Ddm.u16(dta, at);
          tooLong(type, n, i);
          ps.setBytes(i + 1, Arrays.copyOfRange(dta, at + 2, at + 2 + n));
          at += 2 + n;
          break;
        }
        case 0x26: ps.setBytes(i + 1, Arrays.copyOfRange(dta, at, at + len)); at += len; break;
        case 0x32: case 0x34: {
          int n = Ddm.u16(dta, at);
          tooLong(type, n, i);
          ps.setString(i + 1, new String(dta, at + 2, n, cs));
          at += 2 + n;
          break;
        }
        case 0xC8: case 0xCA: {
          int n = Ddm.u32(dta, at);
          at += len & 0x7FFF;
          while (ext < objs.size() && objs.get(ext).cp != 0x146C) ext++;
          if (ext == objs.size()) throw new SQLException("no EXTDTA for parameter " + (i + 1), "07002");
          // after the null indicator of a nullable parameter
          byte[] v = Arrays.copyOfRange(objs.get(ext++).d, type & 1, (type & 1) + n);
          if ((type & ~1) == 0xC8) ps.setBytes(i + 1, v);
          else ps.setString(i + 1, new String(v, cs));
          break;
        }
        default: { // fixed-length text: CHAR, DATE, TIME, TIMESTAMP
          String v = new String(dta, at, len, cs);
          at += len;
          switch (type & ~1) {
            case 0x20: ps.setDate(i + 1, java.sql.Date.valueOf(v.trim())); break;
            case 0x22: ps.setTime(i + 1, java.sql.Time.valueOf(v.trim().replace('.', ':'))); break;
            case 0x24:
              ps.setTimestamp(i + 1, Timestamp.valueOf(v.substring(0, 10) + " " + v.substring(11, 19).replace('.', ':') + v.substring(19)));
              break;
            default: ps.setString(i + 1, v);
          }
        }
      }
    }
  }

  /** A DB2 server takes LONG VARCHAR and LONG VARBYTES values up to 32767 bytes inline. */
  private static void tooLong(int type, int n, int i) throws SQLException {
    if (((type & ~1) == 0x2A || (type & ~1) == 0x34) && n > 32767) {
      throw new SQLException("The value of parameter " + (i + 1) + " is too long: " + n + " bytes", "22001");
    }
  }

  /** IBM hexadecimal floating point: sign, 7-bit exponent (base 16, bias 64), fraction of fractionBits. */
  static double ibmFloat(long bits, int fractionBits) {
    long fraction = bits & ((1L << fractionBits) - 1);
    int exponent = (int) (bits >>> fractionBits) & 0x7F;
    double v = Math.scalb((double) fraction, 4 * (exponent - 64) - fractionBits);
    return (bits >>> (fractionBits + 7) & 1) == 1 ? -v : v;
  }

  static BigDecimal unpacked(byte[] b, int scale) {
    StringBuilder digits = new StringBuilder();
    for (int i = 0; i < b.length * 2 - 1; i++) digits.append((b[i / 2] >> (i % 2 == 0 ? 4 : 0)) & 0x0F);
    int sign = b[b.length - 1] & 0x0F;
    BigDecimal d = new BigDecimal(new java.math.BigInteger(digits.toString()), scale);
    return sign == 0x0D || sign == 0x0B ? d.negate() : d;
  }

  /** Packed decimal of precision p, scale s: p/2+1 bytes, sign nibble C or D. */
  static byte[] packed(BigDecimal d, int p, int s) {
    String digits = d.setScale(s, RoundingMode.HALF_UP).unscaledValue().abs().toString();
    byte[] out = new byte[p / 2 + 1];
    int nibbles = out.length * 2 - 1;
    for (int i = 0; i < digits.length() && i < nibbles; i++) {
      int pos = nibbles - digits.length() + i;
      if (pos >= 0) out[pos / 2] |= (digits.charAt(i) - '0') << (pos % 2 == 0 ? 4 : 0);
    }
    out[out.length - 1] |= d.signum() < 0 ? 0x0D : 0x0C;
    return out;
  }
}
