package hit.db2;

import static org.junit.jupiter.api.Assertions.*;

import hit.db2sql.BaseConnection;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class LicenseRefusalTest {
    static final String REFUSED = "Couldn't find a valid software license.";

    /**
     * The licence is checked once the socket is open, before anything is sent: a listening socket
     * that never answers is enough.
     */
    @Test
    void connectionWithoutKeyRefused() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            int before = BaseConnection.connectionCount();
            String url = "jdbc:db2://127.0.0.1:" + server.getLocalPort() + ";rdbname=SAMPLE;trace_level=0";
            SQLException e = assertThrows(SQLException.class,
                    () -> DriverManager.getConnection(url, "dbusr", "dbpwd"));
            assertTrue(e.getMessage().startsWith(REFUSED), e.getMessage());
            assertEquals(before, BaseConnection.connectionCount());
        }
    }
}
