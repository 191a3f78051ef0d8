package hit.db2sql;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Opens a connection's socket with a connect timeout. The result goes to the connection's socket
 * field, or the failure to its connectException field.
 */
public class SocketConnector
{
  public void connectWithTimeout(Db2Connection connection, String host, int port, int timeoutMillis)
  {
    Socket socket = new Socket();
    try
    {
      socket.connect(new InetSocketAddress(host, port), timeoutMillis);
      connection.socket = socket;
    }
    catch (Exception e)
    {
      connection.connectException = e;
    }
  }
}
