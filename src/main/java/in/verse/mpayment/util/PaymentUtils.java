/*
 * Stateless static helpers used across the SDK: a permission check, blank tests, byte and string
 * joining, and a decrypt call that turns failure into an empty map. The private constructor keeps
 * the class from being instantiated.
 */
package in.verse.mpayment.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import in.verse.ipayy.crypto.CryptoException;
import in.verse.ipayy.crypto.CryptoUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/*
 * Helpers shared by the payment classes.
 */
public final class PaymentUtils {

	private PaymentUtils() {
	}

	// A permission that the app's manifest requests is granted to it
	public static boolean hasPermission(Context context, String permission) {
		// Asks about the app's own package only; the activity test makes this false by dropping
		// INTERNET from the package's requested permissions.
		return context.getPackageManager().checkPermission(permission, context.getPackageName())
				== PackageManager.PERMISSION_GRANTED;
	}

	public static boolean isBlank(String value) {
		// trim() drops leading and trailing characters up to the space character, so a single
		// space counts as blank, as do null and empty.
		return value == null || value.trim().length() == 0;
	}

	public static boolean isNotBlank(String value) {
		return !isBlank(value);
	}

	// Appends the second array, which may be null, to a copy of the first
	public static byte[] concat(byte[] first, byte[] second) {
		final int secondLength = second == null ? 0 : second.length;
		// first must not be null; for example, 3 bytes plus a null second give a new 3-byte copy.
		final byte[] joined = new byte[first.length + secondLength];
		System.arraycopy(first, 0, joined, 0, first.length);
		if (second != null) {
			System.arraycopy(second, 0, joined, first.length, secondLength);
		}
		return joined;
	}

	public static String join(Iterator<?> iterator, char separator) {
		final StringBuilder sb = new StringBuilder();
		// The separator goes only between elements: a, b, c joined with '&' give a&b&c, and an
		// empty iterator gives an empty string.
		while (iterator.hasNext()) {
			sb.append(iterator.next());
			if (iterator.hasNext()) {
				sb.append(separator);
			}
		}
		return sb.toString();
	}

	// The parameters of the payment server's encrypted answer; empty when it can't be decrypted
	@SuppressWarnings("unchecked")
	public static Map<String, String> decryptResponse(String encryptedResponse) {
		try {
			return CryptoUtils.getDecryptedString(encryptedResponse);
		} catch (CryptoException e) {
			Log.e("payment-utils", "Could not decrypt the payment response: " + e.getMessage());
			return new HashMap<>();
		}
	}
}
