// Stand-in for part of the HTML rendering engine, which is not rebuilt here.
package ice.cert;

public class CertificateException extends Exception {
  public CertificateException(String message) { super(message); }
}
