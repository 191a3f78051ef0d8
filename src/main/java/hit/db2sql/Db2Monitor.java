package hit.db2sql;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.sql.DriverManager;

/**
 * Sends connection events as UDP datagrams to the remote monitor (hit.db2.RemoteMonitor) set by
 * remote_monitor_address. Nothing is sent until connectRemote has named one.
 */
public class Db2Monitor
{
  public static final int OPEN = 1;

  public static final int CLOSE = 2;

  public static final int COUNT = 3;

  /**
   * Tells the datagrams of this driver instance from those of others.
   */
  private static final long instanceId = System.currentTimeMillis();

  private static DatagramSocket socket = null;

  private static InetSocketAddress target = null;

  /**
   * @param address host:port of the remote monitor
   * @return true once datagrams go to that address
   */
  public static synchronized boolean connectRemote(String address) throws IOException
  {
    int colon = address.lastIndexOf(':');
    target = new InetSocketAddress(address.substring(0, colon).trim(),
        Integer.parseInt(address.substring(colon + 1).trim()));
    if (socket == null)
    {
      socket = new DatagramSocket();
    }
    return true;
  }

  /**
   * Sends one event of the connection: length, instance id, process id, event, active
   * connections, connection id, statements in all, statements since the last datagram, and for
   * OPEN the RDB name.
   */
  public static void fire(Db2Connection connection, int event)
  {
    DatagramSocket sender;
    InetSocketAddress to;
    synchronized (Db2Monitor.class)
    {
      sender = socket;
      to = target;
    }
    if (sender == null)
    {
      return;
    }
    try
    {
      byte[] rdb = event == OPEN ? connection.rdbName.trim().getBytes() : new byte[0];
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(event == OPEN ? 56 + rdb.length : 52);
      out.writeLong(instanceId);
      out.writeLong(ProcessHandle.current().pid());
      out.writeInt(event);
      out.writeInt(BaseConnection.connectionCount());
      out.writeLong(connection.connectionId);
      out.writeLong(connection.getOperationCount());
      out.writeLong(event == COUNT ? 1 : 0);
      if (event == OPEN)
      {
        out.writeInt(rdb.length);
        out.write(rdb);
      }
      byte[] data = bytes.toByteArray();
      sender.send(new DatagramPacket(data, data.length, to));
    }
    catch (IOException e)
    {
      DriverManager.println("[hitdb2] Failed to send to the remote monitor: " + e);
    }
  }
}
