// Stand-in for the commercial com.phaos SSL library: only what hit.db2sql.Db2PhaosSSL calls,
// over javax.net.ssl.
package com.phaos.SSL;

/**
 * Connection settings. Protocol and cipher wishes are left to JSSE, which on current JDKs offers
 * neither SSL 3, TLS 1.0 nor the old suites the driver lists; only the verifier is used.
 */
public class SSLParams {
    SSLCertificateVerifier verifier;

    public void setDebug(boolean debug) {
    }

    public void setClientCipherSuites(short[] suites) {
    }

    public void setAllowSSL3(boolean allow) {
    }

    public void setAllowTLS1(boolean allow) {
    }

    public void setIgnoreUnexpectedEOF(boolean ignore) {
    }

    public void setCertVerifier(SSLCertificateVerifier verifier) {
        this.verifier = verifier;
    }

    public void configureForMaximumCompatibility() {
    }
}
