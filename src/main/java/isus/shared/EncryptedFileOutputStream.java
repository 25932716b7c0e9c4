package isus.shared;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

// Writes a file in the "v01" encrypted format read by EncryptedFileInputStream. Everything
// written is kept in memory; close() encrypts it with CrypterHelper and writes the
// ciphertext followed by the "v01" trailer to the file, replacing its contents.

public class EncryptedFileOutputStream extends OutputStream {

	private File m_file;
	private ByteArrayOutputStream m_buffer = new ByteArrayOutputStream();
	private boolean m_closed = false;

	public EncryptedFileOutputStream(File file) {
		if (file == null)
			throw new NullPointerException("file");
		m_file = file;
	}

	private void ensureOpen() throws IOException {
		if (m_closed)
			throw new IOException("Stream Closed");
	}

	public void write(int b) throws IOException {
		ensureOpen();
		m_buffer.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		ensureOpen();
		m_buffer.write(b, off, len);
	}

	// Nothing reaches the file before close(); flush only checks the stream is open.
	public void flush() throws IOException {
		ensureOpen();
	}

	public void close() throws IOException {
		if (m_closed)
			return;
		m_closed = true;

		byte[] plain = m_buffer.toByteArray();
		m_buffer = null;

		ByteArrayOutputStream encrypted = new ByteArrayOutputStream(plain.length + 16);
		boolean ok = new CrypterHelper().Encrypt(new ByteArrayInputStream(plain), plain.length, encrypted,
				EncryptedFileInputStream.KEY, EncryptedFileInputStream.HASH_ALGORITHM,
				EncryptedFileInputStream.KEY_ALGORITHM, EncryptedFileInputStream.TRANSFORMATION);
		if (!ok)
			throw new IOException("Cannot encrypt " + m_file);

		encrypted.write(EncryptedFileInputStream.TRAILER.getBytes("ISO-8859-1"));

		FileOutputStream fos = new FileOutputStream(m_file);
		try {
			encrypted.writeTo(fos);
		} finally {
			fos.close();
		}
	}
}
