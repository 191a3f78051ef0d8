package hit.db2sql;

// one record of the XA log file
public class Db2XaLogRecord {
    public long logTime;
    /**
     * Holds the same codes as Db2XABranch.state, plus 30 and 31, which are set after a resync.
     */
    public int status;
    public long sequenceNo;
    public XidData xid; // global transaction id and branch qualifier
    public ServerEndpoint endpoint;
    public DatabaseInfo dbInfo;
    public DatabaseInfo peerInfo; // server contacted on resync
}
