package hit.db2sql;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Locale;

import javax.transaction.xa.Xid;

/**
 * The XA log file, one per process (the last one opened). It is a text file whose first line is
 * a comment, followed by one line per prepared branch:
 * <pre>
 * sequence(10 digits) status(2 digits) time(ms) formatId:gtrid:bqual header:address:port dbInfo peerInfo
 * </pre>
 * Bytes are in hex. Each DatabaseInfo is its six SYNCLOG values (rdbnam,lognam,logtstmp,cnntkn,
 * ipaddr,tcphost) joined by commas, "-" standing for a missing value or object. Only the status
 * changes once a line is written, so it is rewritten in place.
 */
public class Db2XaLog {
    private static final String HEADER = "# XA log: sequence status time xid(format:gtrid:bqual)"
        + " endpoint(header:address:port) dbInfo peerInfo (rdbnam,lognam,logtstmp,cnntkn,ipaddr,tcphost)\n";
    private static final int STATUS_POSITION = 11;
    private static final HexFormat hex = HexFormat.of().withUpperCase();
    private static final int[] pendingStates = { 3, 4, 5, 8, 20, 21, 22 };
    private static final int[] heuristicStates = { 30, 31 };

    private static File file = null;
    /** Line offsets of the records returned by the last readAll. */
    private static long[] offsets;

    /**
     * Creates the file with its comment line if it is new or empty.
     */
    public static synchronized void open(String name) throws IOException {
        File f = new File(name);
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            if (raf.length() == 0)
                raf.write(HEADER.getBytes(StandardCharsets.ISO_8859_1));
        }
        file = f;
    }

    /**
     * Appends the record, giving it the next sequence number and the current time.
     */
    public static synchronized void writeRecord(Db2XaLogRecord r) throws IOException {
        Db2XaLogRecord[] all = readAll();
        r.sequenceNo = all.length == 0 ? 1 : all[all.length - 1].sequenceNo + 1;
        r.logTime = System.currentTimeMillis();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.seek(raf.length());
            raf.write(format(r).getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    /**
     * Sets the status of the newest record with the record's XID. A branch that was never logged
     * leaves the file alone, since a branch reuses one record object for all its XIDs.
     */
    public static synchronized void setStatus(Db2XaLogRecord r, int status) throws IOException {
        r.status = status;
        Db2XaLogRecord[] all = readAll();
        for (int i = all.length - 1; i >= 0; i--) {
            if (Db2XAResource.sameXid(all[i].xid, r.xid)) {
                writeStatus(offsets[i], status);
                return;
            }
        }
    }

    /**
     * Writes back the status of a record read from the log, found by its sequence number.
     */
    public static synchronized void updateRecord(Db2XaLogRecord r) throws IOException {
        Db2XaLogRecord[] all = readAll();
        for (int i = 0; i < all.length; i++)
            if (all[i].sequenceNo == r.sequenceNo)
                writeStatus(offsets[i], r.status);
    }

    /**
     * The records that need a resync (prepare or commit sent, prepared, rolling back, failed), or
     * null.
     */
    public static synchronized Db2XaLogRecord[] readPendingRecords() throws IOException {
        return select(pendingStates);
    }

    /**
     * The records left in a heuristic state by a resync (30, 31), or null.
     */
    public static synchronized Db2XaLogRecord[] readHeuristicRecords() throws IOException {
        return select(heuristicStates);
    }

    /**
     * The file position of an unfinished record (status not 0) with this XID, or -1.
     */
    public static synchronized long findRecordOffset(Xid xid) throws IOException {
        Db2XaLogRecord[] all = readAll();
        for (int i = 0; i < all.length; i++)
            if (all[i].status != 0 && Db2XAResource.sameXid(all[i].xid, xid))
                return offsets[i];
        return -1L;
    }

    private static Db2XaLogRecord[] select(int[] states) throws IOException {
        ArrayList list = new ArrayList();
        Db2XaLogRecord[] all = readAll();
        for (int i = 0; i < all.length; i++)
            for (int j = 0; j < states.length; j++)
                if (all[i].status == states[j])
                    list.add(all[i]);
        return list.isEmpty() ? null : (Db2XaLogRecord[]) list.toArray(new Db2XaLogRecord[list.size()]);
    }

    /**
     * Every complete line of the file, in order; a line cut short by a crash is left out.
     */
    private static Db2XaLogRecord[] readAll() throws IOException {
        if (file == null)
            throw new IOException("XA log file is not open");
        byte[] data = Files.readAllBytes(file.toPath());
        ArrayList list = new ArrayList();
        ArrayList positions = new ArrayList();
        int start = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] != '\n')
                continue;
            if (i > start && data[start] != '#') {
                list.add(parse(new String(data, start, i - start, StandardCharsets.ISO_8859_1)));
                positions.add(Long.valueOf(start));
            }
            start = i + 1;
        }
        offsets = new long[positions.size()];
        for (int i = 0; i < offsets.length; i++)
            offsets[i] = ((Long) positions.get(i)).longValue();
        return (Db2XaLogRecord[]) list.toArray(new Db2XaLogRecord[list.size()]);
    }

    private static void writeStatus(long offset, int status) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.seek(offset + STATUS_POSITION);
            raf.write(String.format(Locale.ROOT, "%02d", status).getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    private static String format(Db2XaLogRecord r) {
        return String.format(Locale.ROOT, "%010d %02d %d %d:%s:%s %d:%s:%s %s %s\n", r.sequenceNo, r.status, r.logTime,
            r.xid.getFormatId(), toHex(r.xid.getGlobalTransactionId()), toHex(r.xid.getBranchQualifier()),
            r.endpoint.header, toHex(r.endpoint.address), toHex(r.endpoint.port), format(r.dbInfo),
            format(r.peerInfo));
    }

    private static String format(DatabaseInfo d) {
        if (d == null)
            return "-";
        return toHex(d.rdbNameBytes) + "," + toHex(d.logNameBytes) + "," + toHex(d.logTimestampBytes) + ","
            + toHex(d.connectionTokenBytes) + "," + toHex(d.ipAddressBytes) + "," + toHex(d.tcpHostBytes);
    }

    private static Db2XaLogRecord parse(String line) {
        String[] f = line.split(" ");
        Db2XaLogRecord r = new Db2XaLogRecord();
        r.sequenceNo = Long.parseLong(f[0]);
        r.status = Integer.parseInt(f[1]);
        r.logTime = Long.parseLong(f[2]);
        String[] x = f[3].split(":", -1);
        r.xid = new XidData(Integer.parseInt(x[0]), fromHex(x[1]), fromHex(x[2]));
        String[] e = f[4].split(":", -1);
        r.endpoint = new ServerEndpoint(Integer.parseInt(e[0]), fromHex(e[1]), fromHex(e[2]));
        r.dbInfo = parseInfo(f[5]);
        r.peerInfo = parseInfo(f[6]);
        return r;
    }

    private static DatabaseInfo parseInfo(String s) {
        if (s.equals("-"))
            return null;
        String[] v = s.split(",", -1);
        DatabaseInfo d = new DatabaseInfo();
        d.rdbNameBytes = fromHex(v[0]);
        d.logNameBytes = fromHex(v[1]);
        d.logTimestampBytes = fromHex(v[2]);
        d.connectionTokenBytes = fromHex(v[3]);
        d.ipAddressBytes = fromHex(v[4]);
        d.tcpHostBytes = fromHex(v[5]);
        return d;
    }

    private static String toHex(byte[] b) {
        return b == null ? "-" : hex.formatHex(b);
    }

    private static byte[] fromHex(String s) {
        return s.equals("-") ? null : hex.parseHex(s);
    }
}
