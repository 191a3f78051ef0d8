/*
 * Sets the socket's read timeout in milliseconds when constructed; a SocketException is written to
 * the DriverManager log instead of being thrown.
 */
package hit.db2net;

import java.net.Socket;
import java.net.SocketException;
import java.sql.DriverManager;

public class SocketTimeoutSetter {
   
   public SocketTimeoutSetter(Socket socket, int millisecs) {
      try {
         socket.setSoTimeout(millisecs);
      } catch (SocketException se) {
         DriverManager.println
         ("[hitdb2] Timeout on connection's socket cannot be set: " +
          se.getMessage());
      }
   }
   
}
