/*
 * Checked exception for crypto work that fails; the crypto tests expect it for empty or disallowed
 * parameters and for answers that are not valid ciphertext or key=value pairs.
 */
package in.verse.ipayy.crypto;

/*
 * Thrown when the payment parameters or the server's answer can't be encrypted or decrypted.
 */
public class CryptoException extends Exception {

    private static final long serialVersionUID = 1L;

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(Throwable cause) {
        super(cause);
    }
}
