package hit.db2sql;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.sql.DriverManager;

/**
 * A growing byte buffer read big-endian: the reply stream of a statement (filled from
 * inputStream by fetchMore), a reader over a byte array, a reader over one DDM object of
 * another handle, or a row buffer. Unread data lies at buffer[offset .. length).
 */
class ConnectionHandle {
	byte[] buffer;
	int length;
	int offset;
	DataInputStream inputStream;

	ConnectionHandle() {
		this(32767);
	}

	ConnectionHandle(int capacity) {
		buffer = new byte[capacity];
	}

	ConnectionHandle(byte[] data) {
		buffer = data;
		length = data.length;
	}

	/**
	 * Takes the next n bytes of src, which moves past them whatever the reader of this handle
	 * leaves unread.
	 */
	ConnectionHandle(ConnectionHandle src, int n) throws IOException {
		this(n);
		src.readBytes(buffer, 0, n);
		length = n;
	}

	int available() {
		return length - offset;
	}

	int position() {
		return offset;
	}

	/**
	 * Reads never go past the buffered data: the reply parser fetches what it needs first. The
	 * message "HITDB2EOS" tells the parser that the connection itself is not at fault.
	 */
	private void need(int n) throws IOException {
		if (length - offset < n)
			throw new EOFException("HITDB2EOS");
	}

	int read() throws IOException {
		need(1);
		return buffer[offset++] & 0xFF;
	}

	int readUnsignedShort() throws IOException {
		need(2);
		offset += 2;
		return (buffer[offset - 2] & 0xFF) << 8 | buffer[offset - 1] & 0xFF;
	}

	int readShort() throws IOException {
		return (short) readUnsignedShort();
	}

	int readLength() throws IOException {
		return readUnsignedShort();
	}

	int readInt() throws IOException {
		return readUnsignedShort() << 16 | readUnsignedShort();
	}

	int readIntBig() throws IOException {
		return readInt();
	}

	/**
	 * A 4-byte little-endian int, as QTDSQLX86 servers send SQLCA integers.
	 */
	int readLongInt() throws IOException {
		return Integer.reverseBytes(readInt());
	}

	int readIntLittle() throws IOException {
		return readLongInt();
	}

	/**
	 * A 2-byte little-endian count.
	 */
	int readUnsignedShortLittle() throws IOException {
		return Integer.reverseBytes(readUnsignedShort()) >>> 16;
	}

	String readString(int ccsid, int len) throws IOException {
		need(len);
		offset += len;
		return CharConverter.decodeString(ccsid, buffer, offset - len, len);
	}

	String readBytes(int ccsid, int len) throws IOException {
		return readString(ccsid, len);
	}

	byte[] readBytes(int n) throws IOException {
		byte[] b = new byte[n];
		readBytes(b, 0, n);
		return b;
	}

	void readBytes(byte[] dst, int off, int n) throws IOException {
		need(n);
		System.arraycopy(buffer, offset, dst, off, n);
		offset += n;
	}

	void readFully(byte[] dst, int off, int n) throws IOException {
		readBytes(dst, off, n);
	}

	void skip(int n) throws IOException {
		need(n);
		offset += n;
	}

	void skipShort() throws IOException {
		skip(2);
	}

	/**
	 * Skips to the next byte equal to b, which is left unread; to the end when there is none.
	 */
	void skipUntil(byte b) {
		while (offset < length && buffer[offset] != b)
			offset++;
	}

	/**
	 * Skips the one-byte null indicator that ends a db2v81 SQLCA (SQLDIAGGRP).
	 */
	void skipPadding() throws IOException {
		skip(1);
	}

	/**
	 * Room for n more bytes after length.
	 */
	void ensureCapacity(int n) {
		if (length + n > buffer.length) {
			byte[] grown = new byte[Math.max(length + n, buffer.length * 2)];
			System.arraycopy(buffer, 0, grown, 0, length);
			buffer = grown;
		}
	}

	/**
	 * Blocks until at least one more byte from inputStream is buffered. Unread bytes are kept;
	 * read ones may be dropped to make room.
	 */
	void fetchMore(DB2Statement ctx) throws IOException {
		if (inputStream == null)
			throw new EOFException("HITDB2EOS");
		if (length == buffer.length) {
			if (offset > 0) {
				System.arraycopy(buffer, offset, buffer, 0, length - offset);
				length -= offset;
				offset = 0;
			} else
				ensureCapacity(buffer.length);
		}
		int n = inputStream.read(buffer, length, buffer.length - length);
		if (n < 0)
			throw new EOFException("Connection closed by the server");
		if (ctx != null && ctx.connection.getTraceLevel() >= 5)
			Db2SqlUtil.dumpTraceBytes(ctx, ctx.connection, DriverManager.getLogWriter(), buffer, length, n, false);
		length += n;
	}

	/**
	 * Makes sure the 4-byte header of the next object is buffered.
	 */
	void fetch() throws IOException {
		while (available() < 4)
			fetchMore(null);
	}

	void reset() {
		length = 0;
		offset = 0;
	}

	void clear() {
		reset();
	}

	/**
	 * Lets go of the socket input, which stays open for the next openStreams.
	 */
	void close() {
		inputStream = null;
		reset();
	}
}
