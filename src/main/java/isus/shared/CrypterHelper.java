/*
 * Encrypts and decrypts files with a key derived by hashing a passphrase, and signs files by
 * appending a trailer that the matching verifier later finds by seeking back from the end of the
 * file. Encrypt writes a 4-byte little-endian length and then zero-padded ciphertext; Decrypt
 * reads that length back and writes only that many plaintext bytes. Type 1 signing pairs with
 * VerifySignature and raw key files from GenerateKeys; type 2 pairs with VerifySignature2, a
 * PKCS12 keystore and a certificate. The static fields give the defaults that the short overloads
 * and main use, and main runs one operation chosen by argv[0].
 */
package isus.shared;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public final class CrypterHelper
{

    /**
     * Chunk size for every streaming loop; because 1024 is a multiple of the 8-byte DES block,
     * only a short read ever needs padding, and the padded count never exceeds the buffer.
     */
    static int iBufferSize =  1024;
    static String[] sAlgorithms = {"AES", "Blowfish", "DES", "DESede", "", "", "", "", "RSA"};
    static String[] sModes = {"", "", "", "", "", ""};
    static String[] sPaddings = {"NoPadding", "PKCS5Padding", "SSL3Padding"};
    static String sHashAlgorithm = "";
    static String sKeyAlgorithm = "DES";
    /**
     * Default cipher; with NoPadding the input to each cipher update must be a whole number of
     * 8-byte blocks, which is why Encrypt zero-pads and Decrypt trims by the stored length.
     */
    static String sTransformation = "DES/ECB/NoPadding";
    /**
     * Marker at the very end of a signed file; the verifiers use its length to find where the
     * trailer begins.
     */
    static String TYPE1_SIGNATURE_HEADER = "";
    static String TYPE2_SIGNATURE_HEADER = "";
    /**
     * Byte count of each length field in the type-2 trailer.
     */
    static int SIZEOF_INT = 4;
    /**
     * RSA modulus size in bits for GenerateKeys; an RSA signature is as long as the modulus, so
     * these keys give 128-byte signatures.
     */
    static int KEYSIZE = 1024;
    static String sSignatureKeyAlgorithm = "RSA";
    static String sSignatureAlgorithm = "";
    
    /**
     * Opens both files with try-with-resources so they are closed even when encryption throws; the
     * plain file's length is cast to int for the 4-byte header.
     */
    public boolean Encrypt(String plainFile, String cipherFile, String key, String hashAlgorithm, String keyAlgorithm, String transformation)
    {
        try (FileInputStream fis = new FileInputStream(plainFile); FileOutputStream fos = new FileOutputStream(cipherFile))
        {
            return Encrypt(fis, (int)new File(plainFile).length(), fos, key, hashAlgorithm, keyAlgorithm, transformation);
        }
        catch(Exception e)
        {
            System.out.println(e.getMessage());
            return false;
        }
    }
    
    /**
     * Same as the six-argument form but with the class-wide default algorithms.
     */
    public boolean Encrypt(String plainFile, String cipherFile, String key)
    {
        return Encrypt(plainFile, cipherFile, key, sHashAlgorithm, sKeyAlgorithm, sTransformation);
    }
    
    public boolean Encrypt(InputStream is, int fileLength, OutputStream os, String key, String hashAlgorithm, String keyAlgorithm, String transformation)
    {
        try
        {

            // The key is the digest of the passphrase's bytes in the platform charset; DESKeySpec
            // uses the first 8 bytes of it and throws if the digest is shorter, whatever
            // keyAlgorithm names.
            MessageDigest stringDigester = MessageDigest.getInstance(hashAlgorithm);
            stringDigester.update(key.getBytes());
            byte[] keyBytes = stringDigester.digest();

            DESKeySpec keySpec = new DESKeySpec(keyBytes);

            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(keyAlgorithm);           
            SecretKey yourKey = secretKeyFactory.generateSecret(keySpec);


            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, yourKey);

            // write the original length, little endian
            os.write(fileLength & 0xFF);
            // Example: a length of 1000 (0x3E8) is written as E8 03 00 00.
            os.write((fileLength & 0xFF00) >> 8);
            os.write((fileLength & 0xFF0000) >> 16);
            // The arithmetic shift sign-extends for large values, but write keeps only the low 8
            // bits, so the top byte still comes out right.
            os.write((fileLength & 0xFF000000) >> 24);

            byte[] planText = new byte[iBufferSize];

            int bytesRead = 0;
            int sumOfBytesReadBeforeColision = 0;
            int sumOfTotalBytesWritten = 0;
            while ((bytesRead = is.read(planText)) != -1)
            {
                // pad the block with zeros up to a multiple of 8
                if (bytesRead % 8 > 0)
                {
                    // Example: a final read of 13 bytes gets 3 zero bytes and is encrypted as 16;
                    // Decrypt later drops the extra 3 using the stored length.
                    int toSum = 8 - (bytesRead % 8);
                    for (int i = 0; i < toSum; ++i)
                    {
                        planText[bytesRead + i] = 0;
                    }
                    bytesRead += toSum;
                }
                byte[] ciphertext = cipher.update(planText, 0, bytesRead);

                sumOfBytesReadBeforeColision += bytesRead;
                sumOfTotalBytesWritten += ciphertext.length;

                os.write(ciphertext);
            }

            // With NoPadding and block-aligned input, doFinal normally has nothing left to emit,
            // but its result is still written so no buffered bytes are lost.
            byte[] lastBytes = cipher.doFinal();
            sumOfTotalBytesWritten += lastBytes.length;
            os.write(lastBytes);
            return true;
        }
        catch (Exception e)
        {
            // Errors are only printed and reported as false; any bytes already written to os stay
            // there.
            System.out.println(e.getMessage());         
            return false;
        }
    }

    public boolean Encrypt(InputStream is, int fileLength, OutputStream os, String key)
    {
        return Encrypt(is, fileLength, os, key, sHashAlgorithm, sKeyAlgorithm, sTransformation);
    }

    /**
     * Mirrors the file overload of Encrypt, passing the cipher file's length, and reports any
     * failure as false.
     */
    public boolean Decrypt(String cipherFile, String plainFile, String key, String hashAlgorithm, String keyAlgorithm, String transformation)
    {
        try (FileInputStream fis = new FileInputStream(cipherFile); FileOutputStream fos = new FileOutputStream(plainFile))
        {
            return Decrypt(fis, (int)new File(cipherFile).length(), fos, key, hashAlgorithm, keyAlgorithm, transformation);

        }
        catch(Exception e)
        {
            System.out.println(e.getMessage());
            return false;
        }
    }

    public boolean Decrypt(String cipherFile, String plainFile, String key)
    {
        return Decrypt(cipherFile, plainFile, key, sHashAlgorithm, sKeyAlgorithm, sTransformation);
    }

    /**
     * Derives the key exactly as Encrypt does, so decryption only succeeds with the same
     * passphrase and algorithm names that were used to encrypt.
     */
    public boolean Decrypt(InputStream is, int fileLength, OutputStream os, String key, String hashAlgorithm, String keyAlgorithm, String transformation)
    {
        try
        {

            MessageDigest stringDigester = MessageDigest.getInstance(hashAlgorithm);
            stringDigester.update(key.getBytes());
            byte[] keyBytes = stringDigester.digest();

            DESKeySpec keySpec = new DESKeySpec(keyBytes);

            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(keyAlgorithm);
            SecretKey yourKey = secretKeyFactory.generateSecret(keySpec);

            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.DECRYPT_MODE, yourKey);

            // read the original file length
            byte[] fileSize = new byte[4];
            is.read(fileSize);
            // Reverses the four header bytes so the big-endian ByteArrayToInt reads the
            // little-endian length: E8 03 00 00 becomes 00 00 03 E8, which is 1000.
            fileSize = ConvertLittleEndian(fileSize);
            int intToRead = ByteArrayToInt(fileSize, 0);

            // The whole plaintext is held in memory because the zero padding can only be cut off
            // once every block has been decrypted.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            int bytesRead = 0;
            byte[] ciphertext = new byte[iBufferSize];
            int sumOfTotalBytesProcessedDec = 0;
            int sumOfTotalBytesWrittenDec = 0;

            while ((bytesRead = is.read(ciphertext)) != -1)
            {
                byte[] plaintext = cipher.update(ciphertext, 0, bytesRead);
                sumOfTotalBytesProcessedDec += bytesRead;
                sumOfTotalBytesWrittenDec += plaintext.length;

                baos.write(plaintext);

            }
            // If the ciphertext after the header is not a multiple of 8 bytes, doFinal throws and
            // the method returns false.
            byte[] lastBytes = cipher.doFinal();
            sumOfTotalBytesWrittenDec += lastBytes.length;

            baos.write(lastBytes);

            // Writes only the original length, dropping the padding: a 13-byte file decrypts to 16
            // bytes and 13 are kept.
            os.write(baos.toByteArray(), 0, intToRead);
            return true;

        }
        catch (Exception e)
        {   
            System.out.println(e.getMessage());
            return false;
        }
    }

    public boolean Decrypt(InputStream is, int fileLength, OutputStream os, String key)
    {
        return Decrypt(is, fileLength, os, key, sHashAlgorithm, sKeyAlgorithm, sTransformation);
    }
    
    /**
     * Makes an RSA pair of KEYSIZE bits and writes each key in its default encoding, PKCS#8 for
     * the private key and X.509 for the public key, which are the forms Sign and VerifySignature
     * decode.
     */
    public boolean GenerateKeys(String privateKeyFile, String publicKeyFile)
    {
        try
        {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance(sSignatureKeyAlgorithm);
            SecureRandom random = SecureRandom.getInstance("");
            keyGen.initialize(KEYSIZE, random);

            KeyPair keys = keyGen.generateKeyPair();
            PrivateKey privateKey = keys.getPrivate();
            PublicKey publicKey = keys.getPublic();

            // Saving the Key in a file
            FileOutputStream kos = new FileOutputStream(privateKeyFile);
            byte[] key = privateKey.getEncoded();
            kos.write(key);
            kos.close();

            FileOutputStream pos = new FileOutputStream(publicKeyFile);
            key = publicKey.getEncoded();
            pos.write(key);
            pos.close();

            System.out.println("Private Key : algorithm = " + privateKey.getAlgorithm() + " format = " + privateKey.getFormat());

            System.out.println("Public Key : algorithm = " + publicKey.getAlgorithm() + " format = " + publicKey.getFormat());
            return true;
        }
        catch (Exception e)
        {
            System.out.println(e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    public boolean Sign(String fileToSign, String fileKey)
    {

        try
        {
            FileInputStream kfis = new FileInputStream(fileKey);

            // Reads the entire key file into one array sized by available().
            byte[] encPrivKey = new byte[kfis.available()];
            kfis.read(encPrivKey);
            kfis.close();

            // Generating PrivateKey Object

            PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(encPrivKey);
            // Rebuilds the RSA private key from the PKCS#8 bytes that GenerateKeys wrote.
            KeyFactory keyFactory = KeyFactory.getInstance(sSignatureKeyAlgorithm);
            PrivateKey privateKey = keyFactory.generatePrivate(privKeySpec);

            Signature sig = Signature.getInstance(sSignatureAlgorithm);

            sig.initSign(privateKey);
            FileInputStream fis = new FileInputStream(fileToSign);
            BufferedInputStream bufin = new BufferedInputStream(fis);
            int len;

            byte[] buffer = new byte[iBufferSize];
            // Feeds the whole file to the signature in buffer-sized chunks until no bytes remain.
            while (bufin.available() != 0)
            {
                len = bufin.read(buffer);
                sig.update(buffer, 0, len);
            }

            bufin.close();
            fis.close();

            byte[] realSig = sig.sign();

            // Opens in append mode so the trailer follows the signed contents: signature bytes,
            // one length byte, then the header.
            FileOutputStream fos = new FileOutputStream(fileToSign, true);
            fos.write(realSig);
            // write(int) keeps only the low 8 bits, so the type-1 layout holds signatures of up to
            // 255 bytes; a 128-byte one is stored as 0x80.
            fos.write(realSig.length);
            fos.write(TYPE1_SIGNATURE_HEADER.getBytes());
            fos.close();

            return true;
        }
        catch (Exception e)
        {
            System.out.println(e.getMessage());
            e.printStackTrace();
            return false;
        }

    }
    
    /**
     * Reads the trailer that the type-1 Sign appends, checks the signature over the bytes before
     * it, and removes the trailer only when the check passes.
     */
    public boolean VerifySignature(String fileToSign, String keyFile)
    {
        try
        {
            // Import public key from keyfile

            FileInputStream kfis = new FileInputStream(keyFile);
            byte[] encKey = new byte[kfis.available()];
            kfis.read(encKey);
            kfis.close();

            X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(encKey);
            KeyFactory keyFactory = KeyFactory.getInstance(sSignatureKeyAlgorithm);
            PublicKey pubKey = keyFactory.generatePublic(pubKeySpec);

            // Verify the file with the file signature

            Signature sig = Signature.getInstance(sSignatureAlgorithm);
            sig.initVerify(pubKey);

            RandomAccessFile raf = new RandomAccessFile(new File(fileToSign), "");
            // Lands on the single length byte that sits just before the header.
            raf.seek(raf.length() - TYPE1_SIGNATURE_HEADER.length() - 1);
            int signatureLength = raf.read();
            byte[] header = new byte[TYPE1_SIGNATURE_HEADER.length()];

            raf.read(header);
            if (!TYPE1_SIGNATURE_HEADER.equals(new String(header)))
            {
                return false;
            }
            // Example: with 1000 content bytes, a 128-byte signature and an h-byte header the file
            // is 1129+h long, so this seeks to 1000 and the signature is read from 1000 to 1127.
            raf.seek(raf.length() - TYPE1_SIGNATURE_HEADER.length() - 1 - signatureLength);
            byte[] realSig = new byte[signatureLength];
            raf.read(realSig);
            // the signed contents end where the signature starts; they are cut off only once verified
            long signedLength = raf.length() - TYPE1_SIGNATURE_HEADER.length() - 1 - signatureLength;

            FileInputStream fis = new FileInputStream(fileToSign);
            BufferedInputStream bufin = new BufferedInputStream(fis);

            byte[] buffer = new byte[iBufferSize];
            // Reads exactly signedLength bytes so that none of the trailer enters the digest.
            for (long left = signedLength; left > 0; )
            {
                int len = bufin.read(buffer, 0, (int)Math.min(buffer.length, left));
                sig.update(buffer, 0, len);
                left -= len;
            }
            bufin.close();
            fis.close();

            boolean verified = sig.verify(realSig);
            if (verified)
                raf.setLength(signedLength);
            raf.close();
            return verified;
        }
        catch (Exception e)
        {
            System.out.println(e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Signs with a private key from a PKCS12 keystore opened with passwd, and appends the type-2
     * trailer that VerifySignature2 reads.
     */
    public boolean Sign(String fileToSign, String keyFile, String passwd)
    {
        try
        {           
            InputStream kis = new FileInputStream(keyFile);
            KeyStore store = KeyStore.getInstance("PKCS12", "");
            store.load(kis, passwd.toCharArray());
            kis.close();
             
            // get my private key
            Enumeration aliasesEnum = store.aliases();
            String keyName = null;
            // Keeps the last key-entry alias found; a store with no key entry makes the method
            // return false.
            while (aliasesEnum.hasMoreElements())
            {
                String alias = (String) aliasesEnum.nextElement();
                if (store.isKeyEntry(alias))
                    keyName = alias;
            }
            if (keyName == null)
                return false;
             
           // A key that is not an RSA CRT private key fails the cast, and the catch below turns
           // that into false.
           RSAPrivateCrtKey privKey = (RSAPrivateCrtKey) store.getKey(keyName, passwd.toCharArray());
           
           Signature sig = Signature.getInstance(sSignatureAlgorithm);
           sig.initSign(privKey);
            
            FileInputStream fis = new FileInputStream(fileToSign);
            BufferedInputStream bufin = new BufferedInputStream(fis);
            int len;

            byte[] buffer = new byte[iBufferSize];
            while (bufin.available() != 0)
            {
                len = bufin.read(buffer);
                sig.update(buffer, 0, len);
            }

            bufin.close();
            fis.close();

            byte[] realSig = sig.sign();

            // writeInt writes big-endian, so each length is byte-swapped first and lands on disk
            // little-endian; a 128-byte signature gives 80 00 00 00, the reversed signature, 84 00
            // 00 00, then the header.
            DataOutputStream fos = new DataOutputStream(new FileOutputStream(fileToSign, true));
            fos.writeInt(ConvertLittleEndian(realSig.length));
            fos.write(Reverse(realSig));
            fos.writeInt(ConvertLittleEndian(realSig.length + SIZEOF_INT));
            fos.write(TYPE2_SIGNATURE_HEADER.getBytes());
            fos.close();

            return true;
        }
        catch (Exception e)
        {
            System.out.println(e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    
    /**
     * Checks files signed by the three-argument Sign, taking the public key from a certificate,
     * and removes the trailer only when the signature verifies.
     */
    public boolean VerifySignature2(String fileToSign, String keyFile)
    {
        try
        {
            // Import public key from keyfile

            FileInputStream kfis = new FileInputStream(keyFile);
            CertificateFactory cf = CertificateFactory.getInstance("");
            Certificate cert = cf.generateCertificate(kfis);
            PublicKey pubKey = cert.getPublicKey();
            kfis.close();

            // Verify the file with the file signature

            Signature sig = Signature.getInstance(sSignatureAlgorithm);
            sig.initVerify(pubKey);

            RandomAccessFile raf = new RandomAccessFile(new File(fileToSign), "");
            raf.seek(raf.length() - TYPE2_SIGNATURE_HEADER.length());
            byte[] header = new byte[TYPE2_SIGNATURE_HEADER.length()];

            raf.read(header);
            if (!TYPE2_SIGNATURE_HEADER.equals(new String(header)))
            {
                return false;
            }
            // Reads the trailing length field, which counts the signature plus the 4-byte field
            // before it.
            raf.seek(raf.length() - TYPE2_SIGNATURE_HEADER.length() - SIZEOF_INT);
            byte[] temp1 = new byte[SIZEOF_INT];

            raf.read(temp1);
            temp1 = ConvertLittleEndian(temp1);
            int signatureLength = ByteArrayToInt(temp1, 0);

            // Example: with C content bytes, a 128-byte signature and an h-byte header the file is
            // C+136+h long; signatureLength is 132, so this seeks to C+4, the first signature
            // byte.
            raf.seek(raf.length() - TYPE2_SIGNATURE_HEADER.length() - signatureLength);
            byte[] realSig = new byte[signatureLength - SIZEOF_INT];
            raf.read(realSig);
            // the signed contents end where the signature starts; they are cut off only once verified
            long signedLength = raf.length() - TYPE2_SIGNATURE_HEADER.length() - SIZEOF_INT - signatureLength;

            FileInputStream fis = new FileInputStream(fileToSign);
            BufferedInputStream bufin = new BufferedInputStream(fis);

            byte[] buffer = new byte[iBufferSize];
            for (long left = signedLength; left > 0; )
            {
                int len = bufin.read(buffer, 0, (int)Math.min(buffer.length, left));
                sig.update(buffer, 0, len);
                left -= len;
            }
            bufin.close();

            // The stored signature is byte-reversed, so it is turned back before verifying.
            boolean verified = sig.verify(Reverse(realSig));
            if (verified)
                raf.setLength(signedLength);
            raf.close();
            return verified;
        }
        catch (Exception e)
        {
            System.out.println(e.getMessage());
            e.printStackTrace();
            return false;
        }
    }   
    
    // convert to little endian
    public static int ConvertLittleEndian(int bigEndian)
    {
        // Swaps all four bytes: 0x00000080 becomes 0x80000000.
        return bigEndian >>> 24 | bigEndian << 24 | (bigEndian << 8) & 0xff0000 | (bigEndian >> 8) & 0xff00;
    }
    
    /**
     * Swaps the first four bytes in place and returns the same array, so the caller's array is
     * changed; it needs at least 4 elements.
     */
    public static byte[] ConvertLittleEndian(byte[] bigEndian)
    {
        byte tmp1 = bigEndian[3];
        bigEndian[3] = bigEndian[0];
        bigEndian[0] = tmp1;

        tmp1 = bigEndian[2];
        bigEndian[2] = bigEndian[1];
        bigEndian[1] = tmp1;
        return bigEndian;
    }
    
    /**
     * Returns a new reversed copy and leaves the input untouched.
     */
    public static byte[] Reverse(byte[] array)
    {
        byte[] temp = new byte[array.length];
        for (int i = 0; i < array.length; ++i)
        {
            temp[i] = array[array.length - i - 1];
        }
        return temp;
    }
    
    /**
     * Reads four bytes from offset as a big-endian int: 00 00 03 E8 gives 1000; b must hold
     * offset+4 bytes.
     */
    public static int ByteArrayToInt(byte[] b, int offset)
    {
        int value = 0;
        for (int i = 0; i < 4; ++i)
        {
            value += (((int)b[i + offset]) & 0xFF) << (8 * (3 - i));
        }
        return value;
    }
    
    /**
     * argv[0] picks the operation by case-insensitive comparison, and the rest are option/value
     * pairs; with no arguments, or an option given as the last argument, indexing past the array
     * throws.
     */
    public static void main(String[] argv)
    {

        CrypterHelper helper = new CrypterHelper();
        int encrypt = 0;
        int decrypt = 0;
        int generatekeys = 0;
        int sign = 0;
        int sign2 = 0;
        int verify = 0;
        int verify2 = 0;

        if (0 == argv[0].compareToIgnoreCase(""))
        {
            encrypt = 1;
        }
        else if (0 == argv[0].compareToIgnoreCase(""))
        {
            encrypt = 1;
        }
        else if (0 == argv[0].compareToIgnoreCase(""))
        {
            decrypt = 1;
        }
        else if (0 == argv[0].compareToIgnoreCase(""))
        {
            decrypt = 1;
        }
        else if (0 == argv[0].compareToIgnoreCase(""))
        {
            generatekeys = 1;
        }
        else if (0 == argv[0].compareToIgnoreCase(""))
        {
            generatekeys = 1;
        }
        else if (0 == argv[0].compareToIgnoreCase(""))
        {
            sign = 1;
        }
        else if (0 == argv[0].compareToIgnoreCase(""))
        {
            sign = 1;
        }
        else if (0 == argv[0].compareToIgnoreCase(""))
        {
            sign2 = 1;
        }
        else if (0 == argv[0].compareToIgnoreCase(""))
        {
            sign2 = 1;
        }
        else if (0 == argv[0].compareToIgnoreCase(""))
        {
            verify = 1;
        }
        else if (0 == argv[0].compareToIgnoreCase(""))
        {
            verify = 1;
        }
        else if (0 == argv[0].compareToIgnoreCase(""))
        {
            verify2 = 1;
        }
        else if (0 == argv[0].compareToIgnoreCase(""))
        {
            verify2 = 1;
        }

        String input = null;
        String output = null;
        String key = null;
        String pubKey = null;
        String privKey = null;

        for (int i = 1; i < argv.length; ++i)
        {
            if (0 == argv[i].compareToIgnoreCase(""))
            {
                // Each option consumes the following argument by advancing i, so a value is never
                // examined as an option itself.
                input = new String(argv[++i]);
            }
            else if (0 == argv[i].compareToIgnoreCase(""))
            {
                input = new String(argv[++i]);
            }
            else if (0 == argv[i].compareToIgnoreCase(""))
            {
                output = new String(argv[++i]);
            }
            else if (0 == argv[i].compareToIgnoreCase(""))
            {
                output = new String(argv[++i]);
            }
            else if (0 == argv[i].compareToIgnoreCase(""))
            {
                key = new String(argv[++i]);
            }
            else if (0 == argv[i].compareToIgnoreCase(""))
            {
                key = new String(argv[++i]);
            }
            else if (0 == argv[i].compareToIgnoreCase(""))
            {
                pubKey = new String(argv[++i]);
            }
            else if (0 == argv[i].compareToIgnoreCase(""))
            {
                pubKey = new String(argv[++i]);
            }
            else if (0 == argv[i].compareToIgnoreCase(""))
            {
                privKey = new String(argv[++i]);
            }
            else if (0 == argv[i].compareToIgnoreCase(""))
            {
                privKey = new String(argv[++i]);
            }

        }

        //hashAlgorithm, keyAlgorithm, transformation folosite default
        if ( encrypt != 0)
        {
            // Encrypt and decrypt use input, output and key; failure prints only the exception
            // message and no summary.
            if (helper.Encrypt(input, output, key))
            {
                System.out.println("Encrypted file successfully!");
            }
        }
        else if ( decrypt != 0)
        {
            if (helper.Decrypt(input, output, key))
            {
                System.out.println("Decrypted file successfully!");
            }
        }
        else if ( generatekeys != 0)
        {
            // The key file paths come from the private and public key options.
            if (helper.GenerateKeys(privKey, pubKey))
            {
                System.out.println("Generated private and public keys successfully!");
            }
        }
        else if ( sign != 0)
        {
            if (helper.Sign(input, privKey))
            {
                System.out.println("Signed file successfully!");
            }
        }
        else if ( sign2 != 0)
        {
            // Type-2 signing reuses the key option as the keystore password.
            if (helper.Sign(input, privKey, key))
            {
                System.out.println("Signed file successfully!");
            }
        }
        else if ( verify != 0)
        {
            if (helper.VerifySignature(input, pubKey))
            {
                System.out.println("Verified file successfully!");
            }
        }
        else if ( verify2 != 0)
        {
            // Type-2 verification takes a certificate file through the public key option.
            if (helper.VerifySignature2(input, pubKey))
            {
                System.out.println("Verified file successfully!");
            }
        }
    }
    
    
}
