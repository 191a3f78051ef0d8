package hit.db2sql;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Builds a request of chained DSSs in memory and sends it to outputStream in one write. The
 * begin methods return the offset of a 2-byte length that end() fills in, innermost first, so
 * the whole request stays in the buffer until send().
 */
class RequestWriter {
	OutputStream outputStream;
	private final int ccsid;
	private byte[] buffer = new byte[4096];
	private int pos;
	// start of the DSS being built
	private int dss = -1;

	RequestWriter(DB2Statement stmt, int ccsid) {
		this.ccsid = ccsid;
	}

	void reset() {
		pos = 0;
		dss = -1;
	}

	/**
	 * Drops what is unsent. The output stream belongs to the connection and stays open.
	 */
	void close() {
		reset();
	}

	void send(DB2Statement stmt) throws IOException {
		if (pos == 0)
			return;
		// not dumped to the trace: SECCHK carries the password
		try {
			outputStream.write(buffer, 0, pos);
			outputStream.flush();
		} finally {
			reset();
		}
	}

	/**
	 * Lets next send on the stream this writer sends on.
	 */
	void chain(RequestWriter next) {
		next.outputStream = outputStream;
	}

	private void ensure(int n) {
		if (pos + n > buffer.length) {
			byte[] grown = new byte[Math.max(pos + n, buffer.length * 2)];
			System.arraycopy(buffer, 0, grown, 0, pos);
			buffer = grown;
		}
	}

	private void putShort(int at, int v) {
		buffer[at] = (byte) (v >> 8);
		buffer[at + 1] = (byte) v;
	}

	/**
	 * DSS header: length, magic (0xD0), format (chain bits and type), correlation id.
	 */
	int beginDss(int magic, int fmt, int corr) {
		dss = writeShort(0);
		writeByte(magic);
		writeByte(fmt);
		writeShort(corr);
		return dss;
	}

	int beginCodePoint(int cp) {
		int m = writeShort(0);
		writeShort(cp);
		return m;
	}

	/**
	 * Fills in the length that starts at marker. A DSS over 32767 bytes is split into
	 * continuation segments; an object over 32767 bytes gets a 4-byte extended length.
	 */
	void end(int marker) {
		int len = pos - marker;
		if (len <= 32767)
			putShort(marker, len);
		else if (marker == dss) {
			// the first segment is 32767 bytes with length 0xFFFF; each further one starts with
			// its own length, 0x8000 set while more follow
			int rest = len - 32767, segs = (rest + 32764) / 32765;
			ensure(2 * segs);
			for (int i = segs - 1; i >= 0; i--) {
				int from = marker + 32767 + i * 32765, n = Math.min(32765, rest - i * 32765);
				System.arraycopy(buffer, from, buffer, from + 2 * (i + 1), n);
				putShort(from + 2 * i, n + 2 | (i < segs - 1 ? 0x8000 : 0));
			}
			putShort(marker, 0xFFFF);
			pos += 2 * segs;
		} else {
			ensure(4);
			System.arraycopy(buffer, marker + 4, buffer, marker + 8, len - 4);
			putShort(marker, 0x8008);
			putShort(marker + 4, (len - 4) >>> 16);
			putShort(marker + 6, len - 4);
			pos += 4;
		}
	}

	void writeByte(int v) {
		ensure(1);
		buffer[pos++] = (byte) v;
	}

	/**
	 * Returns the offset written at, so that end() can fill in a length written by hand.
	 */
	int writeShort(int v) {
		ensure(2);
		putShort(pos, v);
		pos += 2;
		return pos - 2;
	}

	void writeInt(int v) {
		writeShort(v >>> 16);
		writeShort(v);
	}

	void writeBytes(byte[] b) {
		ensure(b.length);
		System.arraycopy(b, 0, buffer, pos, b.length);
		pos += b.length;
	}

	void writeString(String s, int ccsid) {
		writeBytes(CharConverter.encode(ccsid, s.toCharArray()));
	}

	void writeCodePoint(int cp, int v) {
		writeShort(6);
		writeShort(cp);
		writeShort(v);
	}

	void writeByteCodePoint(int cp, int v) {
		writeShort(5);
		writeShort(cp);
		writeByte(v);
	}

	void writeIntCodePoint(int cp, int v) {
		writeShort(8);
		writeShort(cp);
		writeInt(v);
	}

	void writeLongCodePoint(int cp, long v) {
		writeShort(12);
		writeShort(cp);
		writeInt((int) (v >>> 32));
		writeInt((int) v);
	}

	/**
	 * Nothing is written for null, e.g. a QRYINSID the server never sent.
	 */
	void writeBytesCodePoint(int cp, byte[] b) {
		if (b == null)
			return;
		int m = beginCodePoint(cp);
		writeBytes(b);
		end(m);
	}

	void writeString(int cp, String s, int ccsid) {
		int m = beginCodePoint(cp);
		writeString(s, ccsid);
		end(m);
	}

	void writeStringCodePoint(int cp, String s) {
		writeString(cp, s, ccsid);
	}
}
