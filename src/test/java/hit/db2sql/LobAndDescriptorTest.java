package hit.db2sql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.SQLException;
import java.sql.Types;

import org.junit.jupiter.api.Test;

class LobAndDescriptorTest {

    @Test
    void blobPositionsAreOneBased() throws SQLException {
        ByteArrayBlob b = new ByteArrayBlob(new byte[] { 1, 2, 3, 2, 3 });
        assertArrayEquals(new byte[] { 2, 3 }, b.getBytes(2, 2));
        assertArrayEquals(new byte[] { 3 }, b.getBytes(5, 10));
        assertEquals(0, b.getBytes(6, 1).length);
        assertThrows(SQLException.class, () -> b.getBytes(0, 1));
        assertEquals(2, b.position(new byte[] { 2, 3 }, 1));
        assertEquals(4, b.position(new byte[] { 2, 3 }, 3));
        assertEquals(-1, b.position(new byte[] { 3, 1 }, 1));
    }

    @Test
    void clobCopiesItsRange() throws SQLException {
        char[] buf = "xxabcabc".toCharArray();
        CharArrayClob c = new CharArrayClob(buf, 2, 6);
        buf[2] = 'Z';
        assertEquals(6, c.length());
        assertEquals("abc", c.getSubString(1, 3));
        assertEquals("bc", c.getSubString(5, 9));
        assertEquals(5, c.position("bc", 3));
        assertEquals(-1, c.position("cb", 1));
        assertThrows(SQLException.class, () -> c.getSubString(8, 1));
    }

    @Test
    void unnamedSavepointsGetDistinctNames() throws SQLException {
        Db2Savepoint a = new Db2Savepoint(null);
        Db2Savepoint b = new Db2Savepoint(null);
        assertNotEquals(a.getName(), b.getName());
        assertTrue(a.getName().matches("[A-Z_][A-Z0-9_]*"));
        assertThrows(SQLException.class, a::getSavepointName);
        Db2Savepoint named = new Db2Savepoint("SP1");
        assertEquals("SP1", named.getName());
        assertThrows(SQLException.class, named::getSavepointId);
    }

    @Test
    void sqlDescriptorsGiveRowLayout() {
        // DECIMAL(7,2) nullable: packed, 4 bytes, null indicator
        ColumnDescriptor dec = new ColumnDescriptor("D", "", 485, 7 * 256 + 2, 7, 2, 0, 1, 37);
        assertEquals(Types.DECIMAL, dec.getSqlType());
        assertEquals(4, dec.getLength());
        assertEquals(2, dec.getScale());
        assertTrue(dec.hasFlag(1));
        assertFalse(dec.hasFlag(2));
        // VARCHAR(10) FOR BIT DATA: binary, length prefix
        ColumnDescriptor bin = new ColumnDescriptor("B", "", 448, 10, 0, 0, 65535, 1, 37);
        assertEquals(Types.VARBINARY, bin.getSqlType());
        assertTrue(bin.hasFlag(2));
        assertFalse(bin.hasFlag(1));
        // CHAR(5) in CCSID 500: decoded with that CCSID
        ColumnDescriptor chr = new ColumnDescriptor("C", "", 453, 5, 0, 0, 500, 1, 37);
        assertEquals(Types.CHAR, chr.getSqlType());
        assertEquals(500, chr.sqlType);
        assertEquals(5, chr.getLength());
        // FLOAT(8) is DOUBLE, a CLOB carries a 4-byte length in the row
        assertEquals(Types.DOUBLE, new ColumnDescriptor("F", "", 480, 8, 0, 0, 0, 1, 37).getSqlType());
        ColumnDescriptor lob = new ColumnDescriptor("L", "", 409, 1048576, 0, 0, 37, 1, 37);
        assertEquals(Types.CLOB, lob.getSqlType());
        assertEquals(4, lob.getLength());
    }
}
