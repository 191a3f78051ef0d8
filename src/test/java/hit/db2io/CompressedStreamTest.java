/*
 * Tests the compressing socket streams over a real loopback connection. Before each test a fresh
 * client and server socket pair is opened, and each socket is wrapped in SocketExtras with the
 * "compress" option. roundTrip writes through the client's output stream in chunks, flushing after
 * each one, then closes it so the reader sees end of stream; it reads everything back through the
 * server's input stream in 777-byte pieces, which need not line up with the written chunks.
 */
package hit.db2io;

import static org.junit.jupiter.api.Assertions.*;

import hit.db2net.SocketExtras;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CompressedStreamTest {
    Socket client, server;
    SocketExtras out, in;

    @BeforeEach
    void connect() throws Exception {
        // The listening socket is closed once it has accepted; the accepted pair stays open until
        // close().
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            client = new Socket(ss.getInetAddress(), ss.getLocalPort());
            server = ss.accept();
        }
        out = new SocketExtras(client, "compress");
        in = new SocketExtras(server, "compress");
    }

    @AfterEach
    void close() throws Exception {
        client.close();
        server.close();
    }

    /** Writes data in chunks of the given size, flushing after each, and reads it all back. */
    byte[] roundTrip(byte[] data, int chunk) throws Exception {
        OutputStream os = out.getOutputStream();
        for (int i = 0; i < data.length; i += chunk) {
            os.write(data, i, Math.min(chunk, data.length - i));
            os.flush();
        }
        os.close();
        InputStream is = in.getInputStream();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        byte[] b = new byte[777];
        for (int n; (n = is.read(b)) != -1; )
            got.write(b, 0, n);
        return got.toByteArray();
    }

    @Test
    void repetitiveDataIsCompressed() throws Exception {
        byte[] data = "SELECT * FROM SYSIBM.SYSDUMMY1 ".repeat(100).getBytes();
        assertArrayEquals(data, roundTrip(data, data.length));
        CompressedOutputStream cos = (CompressedOutputStream) out.getOutputStream();
        // bytesIn counts what was handed to the stream and bytesWritten what went out. The text is
        // 31 bytes times 100 = 3100, so at most 774 bytes may be sent.
        assertEquals(data.length, cos.bytesIn);
        assertTrue(cos.bytesWritten < data.length / 4);
    }

    @Test
    void randomDataIsStoredRaw() throws Exception {
        byte[] data = new byte[3000];
        new Random(1).nextBytes(data);
        assertArrayEquals(data, roundTrip(data, 1000));
        // 3000 random bytes are counted as exactly 3000 bytes written.
        assertEquals(data.length, ((CompressedOutputStream) out.getOutputStream()).bytesWritten);
    }

    @Test
    void dataAcrossBlockBoundaries() throws Exception {
        byte[] data = new byte[20000];
        Random r = new Random(2);
        // Every seventh byte is random and the rest change only every 100 positions. Written in
        // 5000-byte chunks, 20000 bytes must come back unchanged.
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i % 7 == 0 ? r.nextInt() : i / 100);
        assertArrayEquals(data, roundTrip(data, 5000));
    }

    @Test
    void cutOffStreamFails() throws Exception {
        // Writes raw bytes around the compressor and closes the socket. Reading them through the
        // decompressing stream must throw EOFException rather than return -1.
        OutputStream raw = client.getOutputStream();
        raw.write(new byte[] { 0, 0, 100, 1, 2, 3 });
        raw.close();
        InputStream is = in.getInputStream();
        assertThrows(EOFException.class, () -> is.read());
    }
}
