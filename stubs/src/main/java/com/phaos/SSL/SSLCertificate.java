// Stand-in for the commercial com.phaos SSL library: only what hit.db2sql.Db2PhaosSSL calls,
// over javax.net.ssl.
package com.phaos.SSL;

import java.util.Vector;

/**
 * The certificate chain the server sent, as com.phaos.cert.X509 objects, server certificate
 * first.
 */
public class SSLCertificate {
    public Vector certificateList;

    SSLCertificate(Vector certificateList) {
        this.certificateList = certificateList;
    }
}
