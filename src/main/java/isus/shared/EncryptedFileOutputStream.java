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

    public EncryptedFileOutputStream(File file) {
        m_file = file;
    }

    public void write(int b) throws IOException {
        m_buffer.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        m_buffer.write(b, off, len);
    }

    public void close() throws IOException {
        byte[] plain = m_buffer.toByteArray();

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
