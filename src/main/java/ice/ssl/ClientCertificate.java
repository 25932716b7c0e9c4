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
	 * Body is a three-byte field of chain length plus 3, then a three-byte chain length, then the
	 * encoded certificates back to back. For one 1000-byte certificate these are 1003 and 1000.
	 * With no certificate they are 3 and 0.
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
  				certBytes.write(certs[i].getEncoded());
  				net_length += certs[i].getEncoded().length;
  			}
      } catch(CertificateException e) {
        // Only the message is kept; the original exception type is lost.
        throw new IOException(e.getMessage());
      }
		} else {
			Debug.trace("Client certificate is null");
		}

		// Must be set before the header is built, because the header reads getLength(). For
		// example, 1000 becomes 1006.
		this.length = net_length + (3 + 3); // three bytes for net_length and three to indicate length of cert chain
		writebuf.write(super.toByteArray());   //write header
		nl = Util.toByteArray(net_length + 3, 3);
		writebuf.write(nl);   								 //write net_length
		nl = Util.toByteArray(net_length,3);
		writebuf.write(nl);   								 // total length of cert.chain
		writebuf.write(certBytes.toByteArray()); //write cert bytes
		byte[] buf = writebuf.toByteArray();
		writebuf.close();
		return buf;
	} //toByteArray
} //ClientCertificate
