/*
 * Stand-in for the payment server's page, which can't be had here (test code). It holds the private key that
 * matches the SDK's bundled public key and does the server's side of the RSA exchange: given the payment screen's
 * WebView, it reads the request from the URL it loaded and answers through the page's PaymentHandler bridge.
 * As a billing service it answers unpaid unless a test sets it to paid.
 */
package in.verse.mpayment.server;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import in.verse.mpayment.PaymentActivity;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.robolectric.shadows.ShadowWebView;

public final class PaymentServerPage {

	private static final Key PRIVATE_KEY = loadPrivateKey();

	private boolean paid = false;

	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	// Answers the request that the WebView loaded, as the page's script would
	public void answer(WebView webView) throws Exception {
		final ShadowWebView page = shadowOf(webView);
		final Map<String, String> request =
				decryptParameters(Uri.parse(page.getLastLoadedUrl()).getQueryParameter("gh"));
		final PaymentActivity.JSBridge bridge =
				(PaymentActivity.JSBridge) page.getJavascriptInterface("PaymentHandler");
		final long now = System.currentTimeMillis();
		final String transaction = "r=" + encode(request.get("r")) + "&cc=IP" + now;
		if (paid) {
			bridge.success(encrypt(transaction + "&tx=" + now % 1000000007L + "&td=" + now + "&c=" + request.get("c")
					+ "&ac=" + request.get("ip")));
		} else {
			bridge.failure(encrypt(transaction + "&tf=BL&ec=BL000001&em=" + encode("Payment of " + request.get("ip")
					+ " " + request.get("c") + " for " + request.get("in") + " was not made")));
		}
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static Key loadPrivateKey() {
		try {
			return KeyFactory.getInstance("RSA").generatePrivate(
					new PKCS8EncodedKeySpec(Files.readAllBytes(Paths.get("stubs/payment_server_privateKey"))));
		} catch (Exception e) {
			throw new IllegalStateException("Could not load the payment server's private key", e);
		}
	}

	// The query string that the SDK encrypted, read back 128-byte block by block
	public static String decrypt(String encrypted) throws Exception {
		final byte[] bytes = Base64.getUrlDecoder().decode(encrypted);
		final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, PRIVATE_KEY);
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i += 128) {
			sb.append(new String(cipher.doFinal(bytes, i, 128), StandardCharsets.UTF_8));
		}
		return sb.toString();
	}

	// Encrypts an answer the way the SDK reads it back: blocks of at most 117 bytes, each 128 bytes encrypted
	public static String encrypt(String queryString) throws Exception {
		final byte[] bytes = queryString.getBytes(StandardCharsets.UTF_8);
		final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, PRIVATE_KEY);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < bytes.length; i += 117) {
			out.write(cipher.doFinal(bytes, i, Math.min(117, bytes.length - i)));
		}
		return Base64.getUrlEncoder().encodeToString(out.toByteArray());
	}

	// The request's parameters, URL-decoded as the server reads them
	public static Map<String, String> decryptParameters(String encrypted) throws Exception {
		final Map<String, String> params = new HashMap<>();
		for (String pair : decrypt(encrypted).split("&")) {
			final String[] keyValue = pair.split("=", 2);
			params.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
		}
		return params;
	}
}
