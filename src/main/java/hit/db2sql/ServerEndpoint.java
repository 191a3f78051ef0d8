package hit.db2sql;

import java.net.InetAddress;

/**
 * The unit of work id (UOWID 4522) sent by Db2XABranch.start: a 4-byte header that is new for
 * every branch, the 4-byte IPv4 address of this host and the 2-byte local port of the
 * connection's socket. It is kept in the XA log record for resync.
 */
public class ServerEndpoint {
    // Seeded from the clock, so headers stay apart across restarts of the process.
    private static int nextHeader = (int) (System.currentTimeMillis() / 1000L);

    int header;
    byte[] address;
    byte[] port;

    public ServerEndpoint(int localPort) {
        synchronized (ServerEndpoint.class) {
            header = nextHeader++;
        }
        address = new byte[4];
        byte[] local;
        try {
            local = InetAddress.getLocalHost().getAddress();
        } catch (Exception e) {
            local = InetAddress.getLoopbackAddress().getAddress();
        }
        System.arraycopy(local, 0, address, 0, 4);
        port = new byte[] { (byte) (localPort >> 8), (byte) localPort };
    }

    ServerEndpoint(int header, byte[] address, byte[] port) {
        this.header = header;
        this.address = address;
        this.port = port;
    }

    public int getHeader() {
        return header;
    }

    public byte[] getAddress() {
        return address;
    }

    public byte[] getPort() {
        return port;
    }
}
