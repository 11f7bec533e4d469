/*
 * Wraps the platform RSA primitives: it builds a public key from X.509 bytes and encrypts or
 * decrypts single blocks with RSA/ECB/PKCS1Padding. CryptoUtils calls these for key loading, for
 * each 116-character piece and for each 128-byte block.
 */
package in.verse.ipayy.crypto;

import android.util.Log;

import java.security.Key;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class EncryptionUtils {
    /**
     * Any failure, from malformed bytes to a missing algorithm, is logged and rethrown as
     * CryptoException.
     */
    static PublicKey toPublicKey(byte[] keyBytes) throws CryptoException {
        try {
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(x509KeySpec);
        } catch (Throwable e) {
            Log.w("ipayy-loadKey", "Could not load Public Key!!");
            Log.e("ipayy-loadKey", e.getMessage());
            throw new CryptoException(e);
        }
    }

    /**
     *
     * This method is responsible for encryption of plain text string.
     *
     * @param str
     *            : Plain text to be encrypted
     * @param keyObj
     *            : Public key object
     * @return byte[]: Containing the encrypted content
     */
    static byte[] encrypt(String str, Key keyObj) {
        // Stays null if anything fails; the error is only logged, and the null goes back to the
        // caller.
        byte[] cipherText = null;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keyObj);
            // String.getBytes() uses the platform default charset, and decrypt rebuilds the text
            // with the same default.
            cipherText = cipher.doFinal(str.getBytes());
        } catch (Exception e) {
            Log.w("ipayy-encrypt", "Error occurred during encryption!");
            Log.e("ipayy-encrypt", e.getMessage());
        }
        return cipherText;
    }

    /**
     *
     * This method is responsible for decryption of an encrypted block.
     *
     * @param encrypted
     *            : Encrypted byte[] to be decrypted
     * @param keyObj
     *            : Public key object
     * @return String: Containing the decrypted content of the byte[]
     */
    static String decrypt(byte[] encrypted, Key keyObj) throws CryptoException {
        // Unlike encrypt, a failure here is rethrown as CryptoException, so getDecryptedString
        // stops instead of appending a null.
        byte[] decryptedText = null;
        final Cipher cipher;
        try {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keyObj);
            decryptedText = cipher.doFinal(encrypted);
        } catch (Exception e) {
            Log.w("ipayy-decrypt", "Error occurred during encryption!");
            Log.e("ipayy-decrypt", e.getMessage());
            throw new CryptoException(e);
        }
        // Decodes the plaintext bytes with the platform default charset, the reverse of getBytes()
        // in encrypt.
        return new String(decryptedText);
    }
}
