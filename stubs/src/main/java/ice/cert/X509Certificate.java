// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.cert;

/** An X.509 certificate. */
public interface X509Certificate {
  /** The DER encoding. */
  byte[] getEncoded() throws CertificateException;
}
