// Stand-in for the commercial com.phaos SSL library: only what hit.db2sql.Db2PhaosSSL calls,
// over javax.net.ssl.
package com.phaos.SSL;

import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * With verify false any certificate chain is accepted (the caller checks fingerprints); with
 * verify true the JDK's default trust store decides.
 */
public class SSLCertificateVerifier {
    private final boolean verify;

    public SSLCertificateVerifier(boolean verify) {
        this.verify = verify;
    }

    TrustManager[] trustManagers() {
        if (verify)
            return null;
        return new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } };
    }
}
