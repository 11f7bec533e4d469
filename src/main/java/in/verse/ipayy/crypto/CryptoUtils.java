/*
 * Packs a map of whitelisted parameters into an RSA-encrypted, URL-safe Base64 token, and turns
 * such a token back into a map. A public key is loaded once from a classpath resource when the
 * class initialises, and both directions share it. Encoding builds a query string, cuts it into
 * 116-character pieces, encrypts each piece separately and joins the ciphertexts. Decoding splits
 * the bytes into 128-byte blocks, decrypts and concatenates them, then parses the text as a query
 * string. Null values and values made only of '#' pass through a reversible '#' escape.
 */
package in.verse.ipayy.crypto;

import android.util.Base64;
import android.util.Log;

import in.verse.mpayment.util.PaymentUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.Key;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class CryptoUtils {
    /**
     * Set once during class initialisation and null if loading failed; both public methods check
     * for null and throw before any crypto work.
     */
    private static Key publicKey = loadPublicKey();
    // Values made only of '#' get one extra '#' so that a lone "#" can stand for null
    private static final Pattern hashPattern = Pattern.compile("(^(#)+$)");
    /**
     * Whitelist of parameter names; getEncryptedString rejects any other key, including a null
     * key.
     */
    private static final String[] allowedKeys = {"a", "gh", "m", "r", "p", "cf", "ti", "tx", "co", "in", "ic", "ip",
            "c", "mn", "op", "w", "v", "th"};

    /**
     * Reads at most 1024 bytes of the bundled key resource and parses them as an X.509-encoded RSA
     * public key, returning null on any read or parse error.
     */
    private static PublicKey loadPublicKey() {
        InputStream inputStream = CryptoUtils.class.getResourceAsStream("ipayy_global_publicKey");
        byte[] byteArray = new byte[1024];
        try {
            int len = byteArray.length;

            int read = 0;

            int remaining;
            // Keeps reading until the buffer is full or the stream ends, since one read call may
            // return fewer bytes than requested.
            for (remaining = len; remaining > 0; remaining -= read) {
                read = inputStream.read(byteArray, len - remaining, remaining);
                if (-1 == read){
                    break;
                }
            }

            // Turns the unused space into the byte count: if 294 bytes were read, remaining is 730
            // and len becomes 294.
            len = len - remaining;

            if(inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // We close quietly
                }
            }
            // Trims the buffer to the bytes actually read so the key parser does not see trailing
            // zeros.
            return EncryptionUtils.toPublicKey(Arrays.copyOf(byteArray, len));
        } catch (IOException e) {
            Log.w("ipayy-loadKeyFile", "Error during reading from Keyfile");
            Log.e("ipayy-loadKeyFile", "Error while reading global key file. Error:" + e.getMessage());
        } catch (CryptoException e) {
            Log.w("ipayy-loadKeyFile", "Error while creating public key from Key file contents");
            Log.e("ipayy-loadKeyFile", e.getMessage());
        }

        return null;
    }

    /**
     * Method to get the encrypted string for the parameters passed.
     *
     * @param params
     *            - Parameters passed for encryption.
     * @return String
     * @throws CryptoException
     *             if any error occurs while encryption
     */
    public static String getEncryptedString(Map params)
            throws CryptoException {
        if (publicKey == null) {
            throw new CryptoException(
                    "Unable to load Encryption Key! Please verify that the jar is not corrupted!");
        }
        if (params == null || params.isEmpty()) {
            throw new CryptoException("No Parameters specified!");
        }
        Set<String> keySet = params.keySet();
        boolean found = false;
        for (String key : keySet) {
            found = false;
            for (int i = 0; i < allowedKeys.length; i++) {
                if (key != null && key.equals(allowedKeys[i])) {
                    found = true;
                    break;
                }
            }
            if(!found){
                throw new CryptoException("The parameter " + key + " with value:"
                        + params.get(key) + " is not allowed to be encrypted");
            }
        }
        // Keys are joined in the map's own iteration order, so the same map may not always produce
        // the same plaintext.
        String parameters = buildQueryString(params);
        int len = parameters.length();
        // Example: a 250-character string gives ceil(250/116) = 3 pieces, covering 0–116, 116–232
        // and 232–250, with the last end clamped to len.
        int splits = (int) Math.ceil(len / 116.0d);

        String[] parametersArray = new String[splits];

        if (splits > 1) {
            for (int i = 0; i < splits; i++) {
                int end = (i + 1) * 116;
                if (end > len){
                    end = len;
                }
                parametersArray[i] = parameters.substring((i * 116), end);
            }
        } else {
            parametersArray[0] = parameters;
        }
        byte[] encryptedString = null;
        for (int i = 0; i < parametersArray.length; i++) {
            byte[] rsa = EncryptionUtils.encrypt(parametersArray[i], publicKey);
            // The first ciphertext starts the output and each later one is appended, so block
            // order matches piece order, which decryptBlocks relies on.
            if (i == 0) {
                encryptedString = PaymentUtils.concat(rsa, null);
            } else {
                encryptedString = PaymentUtils.concat(encryptedString, rsa);
            }
        }
        // URL-safe alphabet with no line breaks, so the token can travel inside a URL parameter.
        return Base64.encodeToString(encryptedString, Base64.NO_WRAP
                | Base64.URL_SAFE);
    }

    /**
     * Reverses getEncryptedString; a blank input throws rather than returning an empty map.
     */
    public static Map getDecryptedString(String encryptedString)
            throws CryptoException {
        if (publicKey == null) {
            throw new CryptoException(
                    "Unable to load Encryption Key! Please verify that the jar is not corrupted!");
        }
        Map params = new HashMap();
        if (PaymentUtils.isNotBlank(encryptedString)) {
            String decryptedString = decryptBlocks(encryptedString);
            Scanner scanner = new Scanner(decryptedString);
            List<NameValuePair> parsedParams = new ArrayList<NameValuePair>();
            // The decrypted text is parsed as a UTF-8 query string, which undoes the URL encoding
            // applied in encodeValue.
            URLEncodedUtils.parse(parsedParams, scanner, "utf-8");
            if (!parsedParams.isEmpty()) {

                for (NameValuePair parsedParam : parsedParams) {
                    String name = parsedParam.getName();
                    String value = parsedParam.getValue();
                    if (value == null) {
                        throw new CryptoException("value cannot be null");
                    }
                    // A lone "#" means the value was null, and a run of n '#' characters stands
                    // for n-1 of them, e.g. "###" becomes "##".
                    if (value.equals("#")) {
                        value = null;
                    } else {
                        Matcher matcher = hashPattern.matcher(value);
                        if (matcher.matches()) {
                            String matchedValue = matcher.group();
                            value = matchedValue.substring(1);
                        }
                    }
                    params.put(name, value);
                }
            }
        } else {
            throw new CryptoException(
                    "Could not find encrypted String from request parameters!");
        }
        return params;
    }

    /**
     * Produces "key=value" pairs joined with '&'; only values are URL-encoded, and every value
     * must be a String or the cast fails.
     */
    private static String buildQueryString(Map params) {
        String queryString = "";
        StringBuilder sb = new StringBuilder();
        List<String> values = new ArrayList<String>();
        if (params == null || params.keySet() == null
                || params.keySet().size() == 0) {
            return "";
        } else {
            Set<String> keySet = params.keySet();
            for (String key : keySet) {
                String value = (String) params.get(key);
                String encodedValue = encodeValue(value);
                String keyValueJoin = key + "=" + encodedValue;
                values.add(keyValueJoin);
            }
            if (!values.isEmpty()) {
                queryString = PaymentUtils.join(values.iterator(), '&');
                sb.append(queryString);
            }
        }
        return sb.toString();
    }

    /**
     * URL encoding turns a literal '#' into "%23", so a raw '#' can only come from this escape:
     * null becomes "#" and "##" becomes "###".
     */
    private static String encodeValue(String value) {

        if (value == null) {
            return "#";
        }

        Matcher matcher = hashPattern.matcher(value);
        if (matcher.matches()) {
            String matchedValue = matcher.group();
            return matchedValue + "#";
        }

        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
            return URLEncoder.encode(value);
        }
    }

    /**
     * Decodes the token and decrypts it block by block, returning the joined plaintext.
     */
    private static String decryptBlocks(String input) throws CryptoException {
        if (input == null || input.length() == 0) {
            throw new CryptoException(
                    "null or empty encrypted string passed for decryption");
        }
        byte[] inputInByte = Base64.decode(input, Base64.NO_WRAP
                | Base64.URL_SAFE);
        int len = inputInByte.length;
        // Every encrypted piece is exactly 128 bytes, so any other total length means the token is
        // truncated or corrupted.
        if (len % 128 != 0) {
            throw new CryptoException("invalid encrypted string block size!");
        }
        int noOfsplits = len / 128;
        byte[] block = new byte[128];
        StringBuilder decryptedString = new StringBuilder();
        for (int i = 0; i < noOfsplits; i++) {
            System.arraycopy(inputInByte, i * 128, block, 0, 128);
            // Each block decrypts to one original piece; appending them in order rebuilds the full
            // query string.
            decryptedString.append(EncryptionUtils.decrypt(block, publicKey));
        }
        return decryptedString.toString();
    }
}
