package hit.db2sql;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class ProtocolFramingTest {
	private RequestWriter writer = new RequestWriter(null, 500);
	private ByteArrayOutputStream out = new ByteArrayOutputStream();

	private byte[] send() throws IOException {
		out.reset();
		writer.outputStream = out;
		writer.send(null);
		return out.toByteArray();
	}

	@Test
	void nestedObjectsReadBack() throws IOException {
		int dss = writer.beginDss(208, 0x41, 1);
		int cmd = writer.beginCodePoint(0x2002);
		int pkg = writer.beginCodePoint(0x2112);
		writer.writeString("ABC", 500);
		writer.end(pkg);
		writer.writeCodePoint(0x211C, 0x241F);
		writer.writeByteCodePoint(0x211A, 0xF1);
		writer.writeIntCodePoint(0x2114, -2);
		writer.writeLongCodePoint(0x213D, 0x0102030405060708L);
		writer.writeBytesCodePoint(0x215B, null);
		writer.writeBytesCodePoint(0x215B, new byte[] { 9, 8 });
		int levels = writer.writeShort(0);
		writer.writeShort(0x1404);
		writer.writeShort(0x2407);
		writer.writeShort(7);
		writer.end(levels);
		writer.end(cmd);
		writer.end(dss);
		dss = writer.beginDss(208, 1, 2);
		writer.end(writer.beginCodePoint(0x200E));
		writer.end(dss);
		byte[] bytes = send();
		assertEquals(0, send().length, "send empties the writer");

		ConnectionHandle h = new ConnectionHandle(bytes);
		int dssLength = h.readUnsignedShort();
		assertEquals(0xD0, h.read());
		assertEquals(0x41, h.read());
		assertEquals(1, h.readUnsignedShort());
		int ll = h.readUnsignedShort();
		assertEquals(0x2002, h.readUnsignedShort());
		assertEquals(dssLength - 6, ll);
		ConnectionHandle obj = new ConnectionHandle(h, ll - 4);
		assertEquals(bytes.length - dssLength, h.available(), "the parent moved past the object");

		assertEquals(7, obj.readUnsignedShort());
		assertEquals(0x2112, obj.readUnsignedShort());
		assertEquals("ABC", obj.readString(500, 3));
		assertArrayEquals(new int[] { 6, 0x211C, 0x241F }, new int[] { obj.readUnsignedShort(), obj.readUnsignedShort(), obj.readUnsignedShort() });
		assertArrayEquals(new int[] { 5, 0x211A, 0xF1 }, new int[] { obj.readUnsignedShort(), obj.readUnsignedShort(), obj.read() });
		assertArrayEquals(new int[] { 8, 0x2114, -2 }, new int[] { obj.readUnsignedShort(), obj.readUnsignedShort(), obj.readInt() });
		assertEquals(12, obj.readUnsignedShort());
		obj.skipShort();
		assertArrayEquals(new int[] { 0x01020304, 0x05060708 }, new int[] { obj.readInt(), obj.readInt() });
		assertEquals(6, obj.readUnsignedShort());
		assertEquals(0x215B, obj.readUnsignedShort());
		assertArrayEquals(new byte[] { 9, 8 }, obj.readBytes(2));
		assertEquals(8, obj.readUnsignedShort());
		assertEquals(0x1404, obj.readUnsignedShort());
		assertEquals(0x2407, obj.readUnsignedShort());
		assertEquals(7, obj.readShort());
		assertEquals(0, obj.available());
		assertThrows(EOFException.class, obj::read, "a sub-reader ends with its object");

		assertArrayEquals(new int[] { 10, 0xD0, 1, 2, 4, 0x200E }, new int[] { h.readUnsignedShort(), h.read(), h.read(), h.readUnsignedShort(), h.readUnsignedShort(), h.readUnsignedShort() });
		assertEquals(0, h.available());

		RequestWriter next = new RequestWriter(null, 500);
		writer.chain(next);
		assertSame(out, next.outputStream);
	}

	@Test
	void longObjectsGetExtendedLengthAndContinuation() throws IOException {
		byte[] data = new byte[40000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		int dss = writer.beginDss(208, 3, 1);
		writer.writeBytesCodePoint(0x146C, data);
		writer.end(dss);
		byte[] bytes = send();
		assertEquals(6 + 8 + 40000 + 2, bytes.length);

		ConnectionHandle h = new ConnectionHandle(bytes);
		assertEquals(0xFFFF, h.readUnsignedShort());
		h.skip(4);
		assertEquals(0x8008, h.readUnsignedShort());
		assertEquals(0x146C, h.readUnsignedShort());
		assertEquals(40000, h.readInt());
		byte[] back = new byte[40000];
		h.readBytes(back, 0, 32767 - 14);
		int next = h.readUnsignedShort();
		assertEquals(40000 - (32767 - 14) + 2, next, "last segment, no continuation flag");
		h.readBytes(back, 32767 - 14, next - 2);
		assertArrayEquals(data, back);
	}

	@Test
	void readerFetchesFromItsStreamAndReadsBothByteOrders() throws IOException {
		byte[] reply = { 0x78, 0x56, 0x34, 0x12, 0x34, 0x12, (byte) 0xFF, (byte) 0xFE, 1, 2, 3, (byte) 0xFF, 7 };
		ConnectionHandle h = new ConnectionHandle(4);
		h.inputStream = new DataInputStream(new ByteArrayInputStream(reply));
		while (h.available() < reply.length)
			h.fetchMore(null);
		assertEquals(0x12345678, h.readLongInt());
		assertEquals(0x1234, h.readLongInt2());
		assertEquals(-2, h.readShort());
		h.skipUntil((byte) -1);
		assertEquals(11, h.position());
		assertEquals(0xFF, h.read());
		assertThrows(EOFException.class, () -> h.fetchMore(null));
		h.close();
		assertEquals(0, h.available());
	}
}
