package hit.db2sql;

import java.io.IOException;

/**
 * Asks the server that took part in a logged branch for its outcome after a failure: resync
 * returns 2 when the branch was committed. action is 2 for a branch whose commit was sent and 1
 * otherwise.
 */
public class RecoveryResync {
    Db2Connection connection;
    String host;
    int port;

    public RecoveryResync(Db2Connection connection, String host, int port) {
        this.connection = connection;
        this.host = host;
        this.port = port;
    }

    /**
     * On a bare connection of its own (no connect flow): SYNCRSY (0x1069) {RSYNCTYP 4586 = action,
     * UOWID 4522 = the endpoint as start sent it} with our SYNCLOG as prepare sends it; the reply
     * SYNCRRD 4717 gives the outcome as UOWSTATE. peerInfo named the server reached.
     */
    public int resync(int action, ServerEndpoint endpoint, DatabaseInfo dbInfo, DatabaseInfo peerInfo)
        throws IOException {
        Db2Connection bare = new Db2Connection(connection.driver, host, port);
        DB2Statement request = new DB2Statement(bare);
        try {
            request.openStreams();
            RequestWriter w = request.requestWriter;
            w.reset();
            int dss = w.beginDss(208, 81, 1);
            int cmd = w.beginCodePoint(4201);
            w.writeCodePoint(4586, action);
            Db2XABranch.writeUowid(w, endpoint);
            w.end(cmd);
            w.end(dss);
            Db2XABranch.writeSyncLog(w, dbInfo);
            request.flushRequest();
            request.responseReader.readReply();
            return request.responseReader.getUowState();
        } finally {
            request.closeStreams();
            // not counted as open, so not closed through close()
            bare.socketExtras.close();
        }
    }
}
