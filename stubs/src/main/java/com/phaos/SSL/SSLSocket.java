// Stand-in for the commercial com.phaos SSL library: only what hit.db2sql.Db2PhaosSSL calls,
// over javax.net.ssl.
package com.phaos.SSL;

import com.phaos.cert.X509;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * A TLS client socket, connected and through its handshake once constructed. It hands the
 * socket calls the driver makes to a JSSE socket; the Socket it extends stays unconnected.
 */
public class SSLSocket extends Socket {
    private final javax.net.ssl.SSLSocket socket;

    public SSLSocket(String host, int port, SSLParams params) throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, params.verifier.trustManagers(), null);
            socket = (javax.net.ssl.SSLSocket) context.getSocketFactory().createSocket(host, port);
        } catch (GeneralSecurityException e) {
            throw new IOException(e.getMessage(), e);
        }
        socket.startHandshake();
    }

    /**
     * The server's certificate chain, or null when it sent none.
     */
    public SSLCertificate getServerCert() {
        try {
            Vector list = new Vector();
            Certificate[] chain = socket.getSession().getPeerCertificates();
            for (int i = 0; i < chain.length; i++)
                list.addElement(new X509((X509Certificate) chain[i]));
            return new SSLCertificate(list);
        } catch (SSLPeerUnverifiedException e) {
            return null;
        }
    }

    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    public void close() throws IOException {
        socket.close();
    }

    public int getLocalPort() {
        return socket.getLocalPort();
    }

    public void setSoTimeout(int timeout) throws SocketException {
        socket.setSoTimeout(timeout);
    }

    public int getSoTimeout() throws SocketException {
        return socket.getSoTimeout();
    }
}
