package ice.ssl;

import ice.cert.CertificateException;
import ice.cert.X509Certificate;
import ice.debug.Debug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class ClientCertificate extends ClientHandshake {

	HandshakeState handState;

	ClientCertificate(SessionState sessionState, 
	                  ConnectionState connState,
	                  HandshakeState handState) {
		super(CERTIFICATE, sessionState, connState);
		this.length = 0;
		this.handState = handState;
	}

	/**
	 * Body is a three-byte length of the certificate list, then each encoded certificate after its
	 * own three-byte length. For one 1000-byte certificate these are 1003 and 1000. With no
	 * certificate the list is empty and its length is 0.
	 */
	byte[] toByteArray() throws IOException {

		int net_length = 0;
		byte[] nl;  // three byte length to write just prior to certificate chain
		ByteArrayOutputStream certBytes = new ByteArrayOutputStream();
		ByteArrayOutputStream writebuf  = new ByteArrayOutputStream();

		if(handState.clientCertificate != null) {
      try {
        X509Certificate[] certs = handState.clientCertificateChain;
  			for(int i = 0; i < certs.length; i++) {
  				certBytes.write(Util.toByteArray(certs[i].getEncoded().length, 3));
  				certBytes.write(certs[i].getEncoded());
  				net_length += certs[i].getEncoded().length + 3;
  			}
      } catch(CertificateException e) {
        // Only the message is kept; the original exception type is lost.
        throw new IOException(e.getMessage());
      }
		} else {
			Debug.trace("Client certificate is null");
		}

		// Must be set before the header is built, because the header reads getLength(). For
		// example, one 1000-byte certificate gives 1006.
		this.length = net_length + 3; // three bytes for net_length
		writebuf.write(super.toByteArray());   //write header
		nl = Util.toByteArray(net_length, 3);
		writebuf.write(nl);   								 //write net_length
		writebuf.write(certBytes.toByteArray()); //write cert bytes
		byte[] buf = writebuf.toByteArray();
		writebuf.close();
		return buf;
	} //toByteArray
} //ClientCertificate
