// Stand-in for the commercial com.phaos SSL library: only what hit.db2sql.Db2PhaosSSL calls,
// over javax.net.ssl.
package com.phaos.cert;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

/**
 * One certificate of a chain.
 */
public class X509 {
    private final X509Certificate certificate;

    public X509(X509Certificate certificate) {
        this.certificate = certificate;
    }

    /**
     * The SHA-1 digest of the DER encoding: the value `openssl x509 -noout -fingerprint -sha1`
     * prints, without the colons.
     */
    public byte[] getFingerprint() throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
    }
}
