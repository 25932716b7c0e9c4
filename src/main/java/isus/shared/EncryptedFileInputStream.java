package isus.shared;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;

// Reads a file in the "v01" encrypted format: CrypterHelper's Encrypt output (4-byte
// little-endian plaintext length, then the ciphertext) followed by the 3-byte trailer "v01".
// The constructor reads and decrypts the whole file; the stream then serves
// the plaintext from memory, so available() is the whole remaining plaintext length and a
// single read(byte[]) of that size returns all of it.

public class EncryptedFileInputStream extends FileInputStream {

    // Shared with EncryptedFileOutputStream.
    static final String TRAILER = "v01";
    static final String HASH_ALGORITHM = "MD5";
    static final String KEY_ALGORITHM = "DES";
    static final String TRANSFORMATION = "DES/ECB/NoPadding";
    static final String KEY = "isus.shared.v01.settings-key";

    private ByteArrayInputStream m_plain;

    public EncryptedFileInputStream(File file) throws IOException {
        super(file);
        close();
        byte[] raw = Files.readAllBytes(file.toPath());
        int cipherEnd = raw.length - TRAILER.length();
        int plainLength = (raw[0] & 0xFF) | ((raw[1] & 0xFF) << 8) | ((raw[2] & 0xFF) << 16) | ((raw[3] & 0xFF) << 24);

        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        boolean ok = new CrypterHelper().Decrypt(new ByteArrayInputStream(raw, 0, cipherEnd), cipherEnd, plain,
                KEY, HASH_ALGORITHM, KEY_ALGORITHM, TRANSFORMATION);
        if (!ok || plain.size() != plainLength)
            throw new IOException("Cannot decrypt v01 encrypted file: " + file);
        m_plain = new ByteArrayInputStream(plain.toByteArray());
    }

    public int read() throws IOException {
        return m_plain.read();
    }

    public int read(byte[] b) throws IOException {
        return m_plain.read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return m_plain.read(b, off, len);
    }

    public int available() throws IOException {
        return m_plain.available();
    }
}
