/*
 * Checks the SDK's RSA helpers against the server page's key: parameters go out encrypted in
 * 128-byte blocks and come back as a decoded map, with null and '#'-only values escaped.
 * Robolectric supplies android.util.Base64.
 */
package in.verse.ipayy.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.util.Base64;

import in.verse.mpayment.server.PaymentServerPage;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoUtilsTest {

	@Test
	public void encryptsNullAndHashOnlyValuesIn116CharacterBlocks() throws Exception {
		final Map<String, String> params = new HashMap<>();
		params.put("r", null);
		params.put("th", "##");
		params.put("in", "a".repeat(200) + " & more");

		final String encrypted = CryptoUtils.getEncryptedString(params);

		// Null travels as #, ## as ###, and values are form-encoded, space as + and & as %26.
		final String queryString = PaymentServerPage.decrypt(encrypted);
		assertEquals(Set.of("r=#", "th=###", "in=" + "a".repeat(200) + "+%26+more"),
				Set.of(queryString.split("&")));
		// This query string has 223 characters; at 116 per block that is 2 blocks, so 256 bytes of
		// URL-safe Base64 without line breaks.
		assertEquals(128 * (int) Math.ceil(queryString.length() / 116.0),
				Base64.decode(encrypted, Base64.NO_WRAP | Base64.URL_SAFE).length);
	}

	@Test
	public void refusesKeysThatAreNotAllowedAndEmptyParameters() {
		final Map<String, String> params = new HashMap<>();
		// An empty map is refused, and so is one holding a key outside the allowed set, even
		// beside an allowed m.
		assertThrows(CryptoException.class, () -> CryptoUtils.getEncryptedString(params));
		params.put("m", "merchant-key");
		params.put("password", "secret");
		assertThrows(CryptoException.class, () -> CryptoUtils.getEncryptedString(params));
	}

	@Test
	public void decryptsTheServersAnswer() throws Exception {
		// This 170-byte answer spans two server blocks, 117 plus 53 bytes, so decrypting must join
		// the blocks before splitting pairs.
		final Map<?, ?> answer = CryptoUtils.getDecryptedString(
				PaymentServerPage.encrypt("r=#&tf=###&em=" + "b".repeat(150) + "+%26+c"));

		assertNull(answer.get("r"));
		assertEquals("##", answer.get("tf"));
		assertEquals("b".repeat(150) + " & c", answer.get("em"));
		assertEquals(3, answer.size());
	}

	@Test
	public void refusesBlankOrBrokenAnswers() {
		assertThrows(CryptoException.class, () -> CryptoUtils.getDecryptedString(PaymentServerPage.encrypt("r")));
		assertThrows(CryptoException.class, () -> CryptoUtils.getDecryptedString(""));
		assertThrows(CryptoException.class, () -> CryptoUtils.getDecryptedString(
				Base64.encodeToString(new byte[100], Base64.NO_WRAP | Base64.URL_SAFE)));
	}
}
