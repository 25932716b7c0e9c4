/*
 * Checks the bytes of the client Certificate handshake message that ClientCertificate builds from
 * the handshake state. The message is a type byte of 11, a three-byte message length and a
 * three-byte list length, then each chain certificate as a three-byte length followed by its
 * bytes. message() builds fresh session, connection and handshake states for each call, and the
 * certificates are lambdas that return fixed encoded bytes.
 */
package ice.ssl;

import static org.junit.Assert.assertArrayEquals;

import ice.cert.X509Certificate;

import java.util.Arrays;

import org.junit.Test;

public class ClientCertificateTest
{
	private static byte[] message( X509Certificate certificate, X509Certificate... chain ) throws Exception
	{
		SessionState session = new SessionState();
		session.nowProto = 3;
		HandshakeState hand = new HandshakeState();
		hand.clientCertificate = certificate;
		hand.clientCertificateChain = chain;
		return new ClientCertificate( session, new ConnectionState(), hand ).toByteArray();
	}

	@Test
	public void writesHeaderBothLengthsAndTheCertificate() throws Exception
	{
		byte[] der = new byte[1000];
		Arrays.fill( der, (byte) 0x5A );
		X509Certificate cert = () -> der.clone();

		// The size is the type and message length (4), the list length (3), the certificate's own
		// length (3) and its 1000 bytes.
		byte[] expected = new byte[4 + 3 + 3 + 1000];
		// type 11, then 1006 = 0x0003EE; chain length plus 3 = 1003 = 0x0003EB; chain length 1000 = 0x0003E8
		System.arraycopy( new byte[] { 11, 0, 3, (byte) 0xEE, 0, 3, (byte) 0xEB, 0, 3, (byte) 0xE8 }, 0, expected, 0, 10 );
		System.arraycopy( der, 0, expected, 10, 1000 );
		// The chain holds only this certificate, so it appears once.
		assertArrayEquals( expected, message( cert, cert ) );
	}

	@Test
	public void withoutCertificateSendsAnEmptyListAndAChainGivesEachCertificateItsLength() throws Exception
	{
		// With no certificate and an empty chain, the message carries only a list length of 0,
		// which makes the message length 3.
		assertArrayEquals( new byte[] { 11, 0, 0, 3, 0, 0, 0 }, message( null ) );

		X509Certificate first = () -> new byte[] { 1, 2 };
		X509Certificate second = () -> new byte[] { 3 };
		// list of 5 + 4 = 9 bytes, message length 12
		assertArrayEquals( new byte[] { 11, 0, 0, 12, 0, 0, 9, 0, 0, 2, 1, 2, 0, 0, 1, 3 },
				message( first, first, second ) );
	}
}
