/*
 * Keeps private copies of an XID's format id, global transaction id and branch qualifier. Both
 * constructors clone both arrays and each getter returns a fresh clone, so no caller ever shares
 * the stored bytes; toString hands the XID to Db2XAResource.xidToString.
 */
package hit.db2sql;

import javax.transaction.xa.Xid;

/**
 * A copy of an XID, kept in the XA log and returned by recover().
 */
public class XidData implements Xid {
    private int formatId;
    private byte[] gtrid;
    private byte[] bqual;

    public XidData(Xid xid) {
        this(xid.getFormatId(), xid.getGlobalTransactionId(), xid.getBranchQualifier());
    }

    public XidData(int formatId, byte[] gtrid, byte[] bqual) {
        this.formatId = formatId;
        this.gtrid = gtrid.clone();
        this.bqual = bqual.clone();
    }

    public int getFormatId() {
        return formatId;
    }

    public byte[] getGlobalTransactionId() {
        return gtrid.clone();
    }

    public byte[] getBranchQualifier() {
        return bqual.clone();
    }

    public String toString() {
        return Db2XAResource.xidToString(this);
    }
}
