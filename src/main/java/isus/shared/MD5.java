package isus.shared;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// MD5 digest: write() the data, then toHash() returns the 16-byte digest.

public class MD5 {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private MessageDigest m_digest;

	public MD5() {
		try {
			m_digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException nsae) {
			// Every Java platform must provide MD5.
			throw new IllegalStateException("MD5 is not available: " + nsae.getMessage());
		}
	}

	public void write(byte[] data) {
		if (data != null)
			m_digest.update(data);
	}

	// Returns the digest of everything written so far and resets the digest.
	public byte[] toHash() {
		return m_digest.digest();
	}

	// Lower-case hex, two digits per byte.
	public static String toHex(byte[] data) {
		if (data == null)
			return "";
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			sb.append(HEX[(data[i] >> 4) & 0x0F]);
			sb.append(HEX[data[i] & 0x0F]);
		}
		return sb.toString();
	}
}
