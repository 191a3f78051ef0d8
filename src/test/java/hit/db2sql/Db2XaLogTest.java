package hit.db2sql;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Db2XaLogTest {
    @TempDir
    File dir;

    @Test
    void recordWrittenUpdatedAndReadBack() throws Exception {
        Db2XaLog.open(new File(dir, "xa.log").getPath());
        Db2XaLogRecord r = new Db2XaLogRecord();
        r.xid = new XidData(0x1234, new byte[] { 1, 2, 3 }, new byte[] { 9 });
        r.endpoint = new ServerEndpoint(4000);
        r.dbInfo = new DatabaseInfo();
        r.dbInfo.logNameBytes = new byte[] { (byte) 0xC8, (byte) 0xC9 };
        r.peerInfo = new DatabaseInfo();
        r.peerInfo.ipAddressBytes = new byte[] { 127, 0, 0, 1, 0x1F, (byte) 0x90 };
        r.status = 3;
        Db2XaLog.writeRecord(r);
        Db2XaLog.setStatus(r, 4);

        Db2XaLogRecord[] pending = Db2XaLog.readPendingRecords();
        assertEquals(1, pending.length);
        Db2XaLogRecord p = pending[0];
        assertEquals(4, p.status);
        assertEquals(r.sequenceNo, p.sequenceNo);
        assertTrue(Db2XAResource.sameXid(r.xid, p.xid));
        assertArrayEquals(r.endpoint.getPort(), p.endpoint.getPort());
        assertEquals(r.endpoint.getHeader(), p.endpoint.getHeader());
        assertArrayEquals(r.dbInfo.logNameBytes, p.dbInfo.logNameBytes);
        assertNull(p.dbInfo.rdbNameBytes);
        assertEquals("127.0.0.1", p.peerInfo.getHost());
        assertEquals(8080, p.peerInfo.getPort());
        assertTrue(Db2XaLog.findRecordOffset(r.xid) > 0L);
        assertNull(Db2XaLog.readHeuristicRecords());

        // after a resync the record is heuristic; forget sets it back to 0
        p.status = 31;
        Db2XaLog.updateRecord(p);
        assertNull(Db2XaLog.readPendingRecords());
        assertEquals(31, Db2XaLog.readHeuristicRecords()[0].status);
        p.status = 0;
        Db2XaLog.updateRecord(p);
        assertNull(Db2XaLog.readHeuristicRecords());
        assertTrue(Db2XaLog.findRecordOffset(r.xid) <= 0L);
    }
}
