package hit.db2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Hashtable;

/**
 * Monitoring application for the hit.db2 driver.
 * It listens for monitoring UDP datagrams sent from the hit.db2 driver
 * and prints measurements to standard output.
 */
public class RemoteMonitor {
  protected static final int majorVersion = 1;
  protected static final int minorVersion = 10;
  protected static final int buildVersion = 10;

  protected static final int NEW_CONNECTION   = 1;
  protected static final int CLOSE_CONNECTION = 2;
  protected static final int EXECUTED_SQL     = 3;

  protected static Hashtable instHash = new Hashtable();
  protected static long instCount = 0;

  protected static boolean noStmntInfo = false; //if true, statements executed won't be logged

  /**
   * Utility function to pluralize a word depending on the number of items.
   * @param num the number of items
   * @param noun the noun to be counted
   * @return a string representation of the item count
   */
  protected static String count(long num, String noun) {
    String result = num + " " + noun;

    if (num > 1)
      result += "s";

    return result;
  }

  /**
   * Extract the individual fields from the datagram binary data.
   * @param data the UDP datagram packet data
   */
  protected static void decodePackage(byte[] data) {
    try {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

      int length = in.readInt();
      if (length != data.length)
        return; //invalid packet

      Long instID       = new Long(in.readLong());
      long pid          = in.readLong();
      int eventType     = in.readInt();

      //check if statements information is to be extracted from packet
      if (noStmntInfo && eventType == EXECUTED_SQL)
        return;

      //normalize instance ID
      String instStr = (String)instHash.get(instID);
      if (instStr == null) {
        instStr = String.valueOf( ++ instCount );
        instHash.put(instID, instStr);
      }

      int active        = in.readInt();
      long connNum      = in.readLong();
      long totalStmnt   = in.readLong();
      long deltaStmnt   = in.readLong();

      Timestamp now     = new Timestamp((new Date()).getTime());
      switch (eventType) {
        case NEW_CONNECTION:
          int rdbLength = in.readInt();
          if (rdbLength < 0 || rdbLength > in.available())
            return; //invalid packet
          byte[] buffer = new byte[rdbLength];
          in.read(buffer, 0, buffer.length);
          String rdb = new String(buffer);

          System.out.println("[drv-" + instStr + "][" + now + "] " + count(active, "active connection") + ", NEW connection #" + connNum + ", rdb=" + rdb);
          break;
        case CLOSE_CONNECTION:
          System.out.println("[drv-" + instStr + "][" + now + "] " + count(active, "active connection") + ", CLOSED connection #" + connNum);
          break;
        case EXECUTED_SQL:
          System.out.println("[drv-" + instStr + "][" + now + "] conn #" + connNum + " executed " + count(deltaStmnt, "stmnt") + " (all: " + totalStmnt + ")");
          break;
        default:
          System.out.println();
        }
    }
    catch (Exception e) {
      DriverManager.println("[hitdb2] decodePackage(), exception: "+e);
    }
  }

  /**
   * Program execution begins here.
   * @param args one argument, the UDP port to listen on
   */
  public static void main(String[] args) {
    int port=0;
    DatagramSocket dSocket=null;

    if (args.length < 1) {
      System.out.println("Missing <listening-port> parameter");
      System.out.println("Usage: java RemoteMonitor <listening-port> [-ns]");
      System.out.println("   where -ns is to suppress statements information");
      System.exit(0);
    }

    if (args.length > 1) {
      if (args[1].equalsIgnoreCase("-NS")) {
        noStmntInfo = true;
      }
    }

    //try to populate port
    try {
      port=Integer.parseInt(args[0]);
      if (port < 1)
        throw new Exception("Port number must be greater than zero.");
    }
    catch (Exception e) {
      System.out.println("Invalid port number, " + e);
      System.exit(0);
    }

    //create datagram socket
    try {
      dSocket = new DatagramSocket(port);
    }
    catch (BindException be) {
      System.out.println(be);
      System.out.println("Make sure the specified port number is not being used by another application.");
      System.exit(0);
    }
    catch (Exception se) {
      System.out.println(se);
      System.exit(0);
    }

    //print banner
    System.out.println("HiT JDBC Remote Monitor V" + majorVersion + "." + minorVersion + ".b" + buildVersion);
    Timestamp now = new Timestamp((new Date()).getTime());
    System.out.println(now);
    System.out.println("Monitoring on port " + port + "...");
    if (noStmntInfo)
      System.out.println("Statements information will be suppressed.");

    //prepare buffer for incoming data
    byte[] buf=new byte[8192];
    DatagramPacket dData = new DatagramPacket(buf,buf.length );

    //infinite listening/read loop
    while (true) {
      try {
        dData.setLength(buf.length);
        dSocket.receive(dData);

        byte[] packet = new byte[dData.getLength()];
        if (packet.length != 0) {
          System.arraycopy(buf, 0, packet, 0, packet.length);
          decodePackage(packet);
        }
      }
      catch(Exception e) {
        System.out.println("Exception: " + e);
      }
    }
  }
}
