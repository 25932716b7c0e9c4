package isus.shared;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

// MD5 digest: write() the data, then toHash() returns the 16-byte digest.

public class MD5 {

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
        return (data == null) ? "" : HexFormat.of().formatHex(data);
    }
}
