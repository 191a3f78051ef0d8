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

    public int resync(int action, ServerEndpoint endpoint, DatabaseInfo dbInfo, DatabaseInfo peerInfo)
        throws IOException {
        throw new UnsupportedOperationException("placeholder: [xa]");
    }
}
