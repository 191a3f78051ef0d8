/*
 * Opens a TLS client socket to the host and port named in the given properties. It keeps the
 * socket only if the server's certificate chain matches two expected fingerprints: makeSocket
 * connects, then compares the hex fingerprint of the first chain entry with server_fingerprint and
 * of the last entry with ca_fingerprint, ignoring case.
 */
package hit.db2sql;

import com.phaos.SSL.SSLCertificate;
import com.phaos.SSL.SSLCertificateVerifier;
import com.phaos.SSL.SSLParams;
import com.phaos.SSL.SSLSocket;
import com.phaos.cert.X509;
import com.phaos.utils.Utils;

import java.io.IOException;
import java.net.Socket;
import java.util.Properties;

public class Db2PhaosSSL {

   public static final short [] cipherSuites =
      { 0x002F, 0x0032, 0x0033, 0x0034,
        0x0035, 0x0038, 0x0039, 0x003A,
        0x0066
      };

   Db2PhaosSSL() {} // only used through its static method

   public static Socket makeSocket(Properties properties) throws IOException {
      try {
         String host =
            properties.getProperty("host");
         // A missing or non-numeric port throws here, and the method reports it as an IOException
         // carrying the parser's message.
         int port =
            Integer.parseInt(properties.getProperty("port"));
         String serverFingerprint =
            properties.getProperty("server_fingerprint");
         String caFingerprint =
            properties.getProperty("ca_fingerprint");

         SSLParams params = new SSLParams();
         params.setDebug(false);
         params.setClientCipherSuites(cipherSuites);
         // SSL 3 is refused and TLS 1 is allowed; the cipher list above is offered as the client's
         // suites.
         params.setAllowSSL3(false);
         params.setAllowTLS1(true);
         params.setIgnoreUnexpectedEOF(true);
         params.setCertVerifier(new SSLCertificateVerifier(false));
         params.configureForMaximumCompatibility();

         SSLSocket secs = new SSLSocket(host, port, params);
         SSLCertificate sslCert = secs.getServerCert();

         if (sslCert != null) {
            X509 serverCert = (X509)sslCert.certificateList.elementAt(0);
            // With a one-certificate chain both indexes point at the same entry, so that
            // certificate must match both fingerprints.
            X509 caCert = (X509)sslCert.certificateList.elementAt(sslCert.certificateList.size() - 1);

            if (!serverFingerprint.equalsIgnoreCase
                (Utils.toHexString(serverCert.getFingerprint()))) {
               // The socket is closed before each throw, so a rejected connection is not left
               // open.
               secs.close();
               throw new IOException
                  ("SSL error, server certificate's fingerprint does not match (" +
                   serverFingerprint + ")");
            } else if (!caFingerprint.equalsIgnoreCase
                       (Utils.toHexString(caCert.getFingerprint()))) {
                  secs.close();
                  throw new IOException
                     ("SSL error, CA certificate's fingerprint does not match (" +
                      caFingerprint + ")");
            }
         } else {
            secs.close();
            throw new IOException
               ("SSL error, did not find a server certificate");
         }
         return secs;
      } catch (Exception e) {
         // Every failure, including the mismatch IOExceptions above, is rewrapped here, so callers
         // see only the message text.
         throw new IOException(e.getMessage());
      }
   }
}
