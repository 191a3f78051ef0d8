/*
 * Part of the DB2 server stand-in (see Db2ServerStub).
 */
package hit.db2stub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** DDM building blocks: a byte buffer with nested length fields, the request reader and the reply chain. */
final class Ddm {
  /** DDM strings (user, password, names) are in the manager CCSID, 500. */
  static final Charset CP500 = Charset.forName("IBM500");

  private Ddm() {
  }

  /** A growable big-endian buffer. begin(cp)/end() write a DDM object or parameter whose length end() fills in. */
  static final class Buf {
    byte[] b = new byte[256];
    int n;
    private final int[] marks = new int[8];
    private int depth;

    Buf u8(int v) {
      room(1);
      b[n++] = (byte) v;
      return this;
    }

    Buf u16(int v) {
      return u8(v >> 8).u8(v);
    }

    Buf u32(int v) {
      return u16(v >>> 16).u16(v);
    }

    Buf u64(long v) {
      return u32((int) (v >>> 32)).u32((int) v);
    }

    Buf bytes(byte[] d) {
      room(d.length);
      System.arraycopy(d, 0, b, n, d.length);
      n += d.length;
      return this;
    }

    /** u16 length, then the bytes */
    Buf vbytes(byte[] d) {
      return u16(d.length).bytes(d);
    }

    Buf begin(int cp) {
      marks[depth++] = n;
      return u16(0).u16(cp);
    }

    Buf end() {
      int m = marks[--depth];
      b[m] = (byte) ((n - m) >> 8);
      b[m + 1] = (byte) (n - m);
      return this;
    }

    Buf p8(int cp, int v) {
      return begin(cp).u8(v).end();
    }

    Buf p16(int cp, int v) {
      return begin(cp).u16(v).end();
    }

    Buf pbytes(int cp, byte[] d) {
      return begin(cp).bytes(d).end();
    }

    Buf pstr(int cp, String s) {
      return pbytes(cp, s.getBytes(CP500));
    }

    byte[] toBytes() {
      return Arrays.copyOf(b, n);
    }

    private void room(int k) {
      if (n + k > b.length) b = Arrays.copyOf(b, Math.max(b.length * 2, n + k));
    }
  }

  /** One DDM object of a request: code point and data. */
  static final class Obj {
    final int cp;
    final byte[] d;

    Obj(int cp, byte[] d) {
      this.cp = cp;
      this.d = d;
    }
  }

  /** One command of a request unit with its parameters and the object DSSs that follow it. */
  static final class Cmd {
    final int cp, corr;
    final boolean wantsReply;
    final Map<Integer, byte[]> p;
    final List<Obj> objs = new ArrayList<>();

    Cmd(Obj o, int corr, boolean wantsReply) {
      this.cp = o.cp;
      this.corr = corr;
      this.wantsReply = wantsReply;
      this.p = params(o.d);
    }

    int u8(int cp, int dflt) {
      byte[] v = p.get(cp);
      return v == null || v.length == 0 ? dflt : v[0] & 0xFF;
    }

    /** A scalar read with the width its length gives. */
    long num(int cp, long dflt) {
      byte[] v = p.get(cp);
      if (v == null) return dflt;
      long r = 0;
      for (byte x : v) r = r << 8 | (x & 0xFF);
      return r;
    }

    String str(int cp) {
      byte[] v = p.get(cp);
      return v == null ? null : new String(v, CP500);
    }

    Obj obj(int cp) {
      for (Obj o : objs) if (o.cp == cp) return o;
      return null;
    }
  }

  /** The objects or parameters in d, each ll cp data; a length with the high bit set is an extended one. */
  static List<Obj> objects(byte[] d) {
    List<Obj> list = new ArrayList<>();
    int i = 0;
    while (i + 4 <= d.length) {
      int ll = u16(d, i), cp = u16(d, i + 2), head = 4;
      long len = ll - 4;
      if ((ll & 0x8000) != 0) {
        head = ll & 0x7FFF;
        len = 0;
        for (int k = 4; k < head; k++) len = len << 8 | (d[i + k] & 0xFF);
      }
      if (len < 0 || i + head + len > d.length) break;
      list.add(new Obj(cp, Arrays.copyOfRange(d, i + head, (int) (i + head + len))));
      i += head + (int) len;
    }
    return list;
  }

  static Map<Integer, byte[]> params(byte[] d) {
    Map<Integer, byte[]> m = new HashMap<>();
    for (Obj o : objects(d)) m.putIfAbsent(o.cp, o.d);
    return m;
  }

  static int u16(byte[] d, int i) {
    return (d[i] & 0xFF) << 8 | d[i + 1] & 0xFF;
  }

  static int u32(byte[] d, int i) {
    return u16(d, i) << 16 | u16(d, i + 2);
  }

  /**
   * Reads one request unit: DSSs up to the first one whose chain bit (0x40) is clear. Request DSSs
   * (type 1, or 5 when no reply is wanted) give commands; object DSSs (type 3) belong to the
   * command before them. Continued DSSs (length high bit) are joined.
   */
  static List<Cmd> readUnit(DataInputStream in) throws IOException {
    List<Cmd> cmds = new ArrayList<>();
    while (true) {
      int ll = in.readUnsignedShort();
      int magic = in.readUnsignedByte(), fmt = in.readUnsignedByte(), corr = in.readUnsignedShort();
      if (magic != 0xD0 || (ll & 0x7FFF) < 6) throw new IOException("not a DSS: " + Integer.toHexString(ll) + " " + Integer.toHexString(magic));
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      byte[] seg = new byte[(ll & 0x7FFF) - 6];
      in.readFully(seg);
      data.write(seg);
      for (int cont = ll; (cont & 0x8000) != 0;) {
        cont = in.readUnsignedShort();
        seg = new byte[(cont & 0x7FFF) - 2];
        in.readFully(seg);
        data.write(seg);
      }
      int type = fmt & 0x0F;
      for (Obj o : objects(data.toByteArray())) {
        if (type == 3) {
          if (!cmds.isEmpty()) cmds.get(cmds.size() - 1).objs.add(o);
        }
        else cmds.add(new Cmd(o, corr, type != 5));
      }
      if ((fmt & 0x40) == 0) return cmds;
    }
  }

  /** The reply chain under construction: one DDM object per DSS, written at once by flush. */
  static final class Reply {
    private final List<int[]> heads = new ArrayList<>(); // {dss type, correlation id, code point}
    private final List<byte[]> datas = new ArrayList<>();

    void add(int type, int corr, int cp, byte[] data) {
      heads.add(new int[] {type, corr, cp});
      datas.add(data);
    }

    /**
     * Every DSS but the last gets the chain bit, and the same-correlator bit when the next one
     * answers the same command. An object over 32757 bytes goes out with an extended length in
     * a 0xFFFF segment followed by continuation segments.
     */
    void flush(OutputStream out) throws IOException {
      ByteArrayOutputStream all = new ByteArrayOutputStream();
      for (int i = 0; i < heads.size(); i++) {
        int[] h = heads.get(i);
        byte[] d = datas.get(i);
        boolean more = i + 1 < heads.size();
        int fmt = h[0] | (more ? 0x40 : 0) | (more && heads.get(i + 1)[1] == h[1] ? 0x10 : 0);
        Buf b = new Buf();
        if (d.length <= 32757) {
          b.u16(d.length + 10).u8(0xD0).u8(fmt).u16(h[1]).u16(d.length + 4).u16(h[2]).bytes(d);
        }
        else {
          b.u16(0xFFFF).u8(0xD0).u8(fmt).u16(h[1]).u16(0x8008).u16(h[2]).u32(d.length);
          b.bytes(Arrays.copyOfRange(d, 0, 32753));
          for (int off = 32753; off < d.length; off += 32765) {
            int k = Math.min(32765, d.length - off);
            b.u16(k == 32765 && off + k < d.length ? 0xFFFF : k + 2).bytes(Arrays.copyOfRange(d, off, off + k));
          }
        }
        all.write(b.b, 0, b.n);
      }
      heads.clear();
      datas.clear();
      all.writeTo(out);
      out.flush();
    }
  }
}
