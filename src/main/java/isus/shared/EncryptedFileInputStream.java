package isus.shared;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

// Reads a file in the "v01" encrypted format: CrypterHelper's Encrypt output (4-byte
// little-endian plaintext length, then the ciphertext) followed by the 3-byte trailer "v01".
// The constructor reads and decrypts the whole file and closes it; the stream then serves
// the plaintext from memory, so available() is the whole remaining plaintext length and a
// single read(byte[]) of that size returns all of it.

public class EncryptedFileInputStream extends FileInputStream {

	// Shared with EncryptedFileOutputStream.
	static final String TRAILER = "v01";
	static final String HASH_ALGORITHM = "MD5";
	static final String KEY_ALGORITHM = "DES";
	static final String TRANSFORMATION = "DES/ECB/NoPadding";
	static final String KEY = "isus.shared.v01.settings-key";

	private static final int LENGTH_SIZE = 4;
	private static final int BLOCK_SIZE = 8;

	private ByteArrayInputStream m_plain;
	private boolean m_closed = false;

	public EncryptedFileInputStream(File file) throws IOException {
		super(file);
		byte[] raw;
		try {
			raw = readFully(file.length());
		} finally {
			super.close();
		}
		m_plain = new ByteArrayInputStream(decrypt(raw, file));
	}

	// Reads the whole file through the inherited (plain) read.
	private byte[] readFully(long size) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(size > 0 && size < Integer.MAX_VALUE ? (int)size : 1024);
		byte[] buf = new byte[4096];
		int n;
		while ((n = super.read(buf, 0, buf.length)) != -1)
			bos.write(buf, 0, n);
		return bos.toByteArray();
	}

	private static byte[] decrypt(byte[] raw, File file) throws IOException {
		int cipherEnd = raw.length - TRAILER.length();

		if (cipherEnd < LENGTH_SIZE || !TRAILER.equals(new String(raw, cipherEnd, TRAILER.length(), "ISO-8859-1")))
			throw new IOException("Not a v01 encrypted file: " + file);

		// Check the header against the ciphertext before decrypting, so a damaged file
		// gives an IOException here instead of an error inside CrypterHelper.
		int cipherLength = cipherEnd - LENGTH_SIZE;
		int plainLength = (raw[0] & 0xFF) | ((raw[1] & 0xFF) << 8) | ((raw[2] & 0xFF) << 16) | ((raw[3] & 0xFF) << 24);

		if (cipherLength % BLOCK_SIZE != 0 || plainLength < 0 || plainLength > cipherLength)
			throw new IOException("Damaged v01 encrypted file: " + file);

		ByteArrayOutputStream plain = new ByteArrayOutputStream(cipherLength);
		boolean ok = new CrypterHelper().Decrypt(new ByteArrayInputStream(raw, 0, cipherEnd), cipherEnd, plain,
				KEY, HASH_ALGORITHM, KEY_ALGORITHM, TRANSFORMATION);

		if (!ok || plain.size() != plainLength)
			throw new IOException("Cannot decrypt v01 encrypted file: " + file);
		return plain.toByteArray();
	}

	private void ensureOpen() throws IOException {
		if (m_closed)
			throw new IOException("Stream Closed");
	}

	public int read() throws IOException {
		ensureOpen();
		return m_plain.read();
	}

	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		ensureOpen();
		Objects.checkFromIndexSize(off, len, b.length);
		return (len == 0) ? 0 : m_plain.read(b, off, len);
	}

	// Overridden so newer JDKs do not read the (closed) file directly.
	public byte[] readAllBytes() throws IOException {
		ensureOpen();
		return m_plain.readAllBytes();
	}

	public long transferTo(OutputStream out) throws IOException {
		ensureOpen();
		return m_plain.transferTo(out);
	}

	public long skip(long n) throws IOException {
		ensureOpen();
		return m_plain.skip(n);
	}

	public int available() throws IOException {
		ensureOpen();
		return m_plain.available();
	}

	public void close() throws IOException {
		m_closed = true;
		super.close();
	}
}
