package isus.shared;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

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

	private byte[] m_data;
	private int m_pos = 0;
	private boolean m_closed = false;

	public EncryptedFileInputStream(File file) throws IOException {
		super(file);
		byte[] raw;
		try {
			raw = readFully(file.length());
		} finally {
			super.close();
		}
		m_data = decrypt(raw, file);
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
		if (m_pos >= m_data.length)
			return -1;
		return m_data[m_pos++] & 0xFF;
	}

	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		ensureOpen();
		if (off < 0 || len < 0 || len > b.length - off)
			throw new IndexOutOfBoundsException();
		if (len == 0)
			return 0;

		int remaining = m_data.length - m_pos;
		if (remaining <= 0)
			return -1;

		int n = Math.min(len, remaining);
		System.arraycopy(m_data, m_pos, b, off, n);
		m_pos += n;
		return n;
	}

	// Overridden so newer JDKs do not read the (closed) file directly.
	public byte[] readAllBytes() throws IOException {
		ensureOpen();
		byte[] rest = new byte[m_data.length - m_pos];
		System.arraycopy(m_data, m_pos, rest, 0, rest.length);
		m_pos = m_data.length;
		return rest;
	}

	public long transferTo(OutputStream out) throws IOException {
		byte[] rest = readAllBytes();
		out.write(rest);
		return rest.length;
	}

	public long skip(long n) throws IOException {
		ensureOpen();
		if (n <= 0)
			return 0;
		int k = (int)Math.min(n, (long)(m_data.length - m_pos));
		m_pos += k;
		return k;
	}

	public int available() throws IOException {
		ensureOpen();
		return m_data.length - m_pos;
	}

	public void close() throws IOException {
		m_closed = true;
		super.close();
	}
}
