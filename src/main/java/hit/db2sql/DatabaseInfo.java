package hit.db2sql;

/**
 * The six SYNCLOG values of one side of an XA connection: ours (Db2Connection.xaLogContext) or
 * the server's (filled by DdmReplyParser from the SYNCLOG reply). Each field is named after the
 * code point it travels in; DDM strings are in the manager CCSID 500.
 */
public class DatabaseInfo {
    byte[] rdbNameBytes;         // 8464 RDBNAM
    byte[] logNameBytes;         // 4484 LOGNAM
    byte[] logTimestampBytes;    // 4485 LOGTSTMP
    byte[] connectionTokenBytes; // 4208 CNNTKN
    byte[] ipAddressBytes;       // 4584 IPADDR: 4 address bytes, then a 2-byte port
    byte[] tcpHostBytes;         // 4573 TCPHOST

    /**
     * TCPHOST when it was sent, otherwise the dotted IPADDR; the resync target.
     */
    public String getHost() {
        if (tcpHostBytes != null)
            return CharConverter.decode(500, tcpHostBytes).trim();
        return getIpAddress();
    }

    /**
     * The last 2 bytes of IPADDR, or 0 when it holds no port.
     */
    public int getPort() {
        if (ipAddressBytes == null || ipAddressBytes.length < 6)
            return 0;
        int n = ipAddressBytes.length;
        return ((ipAddressBytes[n - 2] & 255) << 8) | (ipAddressBytes[n - 1] & 255);
    }

    /**
     * The first 4 bytes of IPADDR in dotted form, or null when there are fewer.
     */
    public String getIpAddress() {
        if (ipAddressBytes == null || ipAddressBytes.length < 4)
            return null;
        return (ipAddressBytes[0] & 255) + "." + (ipAddressBytes[1] & 255) + "." + (ipAddressBytes[2] & 255)
            + "." + (ipAddressBytes[3] & 255);
    }
}
