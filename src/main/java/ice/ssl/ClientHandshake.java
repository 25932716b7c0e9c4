package ice.ssl;

import java.io.IOException;

/**
 * ClientHandshake messages.
 */
abstract class ClientHandshake {

	/**
	 * Version 2 codes overlap the others (both hello types are 1), so messageType alone does not
	 * tell the protocol.
	 */
	static final int
	CLIENT_HELLO = 1,
	CERTIFICATE  = 11,
	CERTIFICATE_VERIFY = 15,
	CLIENT_KEY_EXCHANGE = 16,
	CLIENT_FINISHED = 20,
	V2_CLIENT_HELLO = 1,
	V2_CERTIFICATE = 8,
  V2_CLIENT_MASTER_KEY = 2,
	V2_CLIENT_FINISHED = 3;
	
	
	
	protected SessionState sesState;
	protected ConnectionState conState;

	protected int messageType, length;

	ClientHandshake(int type, SessionState sessionState, ConnectionState connState) {
		this.messageType = type;
		this.sesState = sessionState;
		this.conState = connState;
	}

	/**
	 * Converts self to a byte[] suitable for sending over the network.
	 */
	byte[] toByteArray() throws IOException {
		byte[] b;
		// Protocol 1 gets a one-byte header. Other protocols get type plus getLength() in bytes 1
		// to 3, so length must be final before this call.
		if (sesState.nowProto == 1) {
			// one-byte header without length field
			b = new byte[1];
			b[0] = (byte)messageType;
		}	else {
			b = new byte[4];
			b[0] = (byte)messageType;
			Util.toByteArray(getLength(), b, 1, 3);
		}
		return b;
	} //toByteArray

	protected int getLength() {
		return length;
	}
} //ClientHandshake
