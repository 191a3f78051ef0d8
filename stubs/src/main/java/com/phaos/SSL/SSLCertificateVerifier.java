// Stand-in for the commercial com.phaos SSL library: only what hit.db2sql.Db2PhaosSSL calls,
// over javax.net.ssl.
package com.phaos.SSL;

import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Accepts any certificate chain: the driver asks for no verification (false) and checks the
 * fingerprints itself.
 */
public class SSLCertificateVerifier {
    public SSLCertificateVerifier(boolean verify) {
    }

    TrustManager[] trustManagers() {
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
