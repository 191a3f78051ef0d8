/*
 * Part of the DB2 server stand-in (see Db2ServerStub): the resync of an in-doubt XA branch.
 */
package hit.db2stub;

import java.sql.SQLException;
import java.util.Arrays;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * SYNCRSY {RSYNCTYP, UOWID} (+ the client's SYNCLOG) on a connection of its own, after the client
 * lost a branch that Session prepared. RSYNCTYP 2: the client sent commit; 1: it did not. A branch
 * still prepared in Derby (its bqual is the UOWID) is committed or rolled back accordingly; the
 * reply SYNCRRD {RSYNCTYP, UOWID, UOWSTATE} states the outcome, 2 committed and 1 rolled back. A
 * branch no longer prepared was finished by the only command the client could have sent it, so
 * its outcome follows from RSYNCTYP as well.
 */
final class Resync {
  static final int SYNCRSY = 0x1069, SYNCRRD = 0x126D, RSYNCTYP = 0x11EA, UOWID = 0x11AA, UOWSTATE = 0x11AC;

  private Resync() {
  }

  static Ddm.Buf answer(Db2ServerStub server, Ddm.Cmd c) throws SQLException {
    int type = (int) c.num(RSYNCTYP, 1);
    byte[] uowid = c.p.getOrDefault(UOWID, new byte[0]);
    XAConnection xc = server.openXa(server.user);
    try {
      XAResource xa = xc.getXAResource();
      for (Xid x : xa.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN)) {
        if (x.getFormatId() != Session.StubXid.FORMAT || !Arrays.equals(x.getBranchQualifier(), uowid)) continue;
        if (type == 2) xa.commit(x, false);
        else xa.rollback(x);
      }
    }
    catch (XAException e) {
      throw new SQLException("resync failed: " + e.errorCode, "58009", e);
    }
    finally {
      xc.close();
    }
    return new Ddm.Buf().p16(RSYNCTYP, type).pbytes(UOWID, uowid).p16(UOWSTATE, type == 2 ? 2 : 1);
  }
}
