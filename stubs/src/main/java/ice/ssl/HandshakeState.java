// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.ssl;

import ice.cert.X509Certificate;

/** What the handshake has collected so far. */
class HandshakeState {
  X509Certificate clientCertificate;
  X509Certificate[] clientCertificateChain;
}
