/*
 * Checks the Intent that PaymentService builds: its target, its plain extras and, decrypted with
 * the server page's key, the exact set of parameters sent. Optional values that are blank or null
 * are left out, and a missing merchant key or item gives no Intent.
 */
package in.verse.mpayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.Intent;

import in.verse.mpayment.enums.Currency;
import in.verse.mpayment.handler.IPayyHandler;
import in.verse.mpayment.request.Item;
import in.verse.mpayment.request.ItemDetail;
import in.verse.mpayment.request.PaymentRequest;
import in.verse.mpayment.server.PaymentServerPage;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaymentServiceTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final Item item = new Item(new ItemDetail("gold-100", "100 gold coins", new BigDecimal("10.5")),
			Currency.INR);

	@Test
	public void buildsAnIntentWithTheEncryptedRequest() throws Exception {
		final IPayyHandler handler = new RecordingHandler();
		// The ninth argument, dark, is the theme sent as th; the eight-argument overload sends
		// none.
		final Intent intent = PaymentService.getInstance().getPaymentIntent("tx-42", "merchant-key", "app-key",
				"9812345678", "Airtel", context, handler, item, "dark");

		assertEquals(PaymentActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("tx-42", ((PaymentRequest) intent.getSerializableExtra("PAYMENT_REQUEST")).getRequestId());
		assertSame(handler, intent.getSerializableExtra("IPAYY_HANDLER"));
		final Map<String, String> params =
				PaymentServerPage.decryptParameters(intent.getStringExtra("ENC_PAYMENT_STRING"));
		// Exact map equality, so any added, dropped or renamed parameter fails here; ip shows the
		// price 10.5 sent with two decimals.
		assertEquals(Map.ofEntries(Map.entry("m", "merchant-key"), Map.entry("a", "app-key"),
				Map.entry("co", "INDIA"), Map.entry("c", "INR"), Map.entry("ic", "gold-100"),
				Map.entry("in", "100 gold coins"), Map.entry("ip", "10.50"), Map.entry("r", "tx-42"),
				Map.entry("th", "dark"), Map.entry("mn", "9812345678"), Map.entry("op", "Airtel")), params);
	}

	@Test
	public void leavesOutBlankOptionsAndRefusesMissingOnes() throws Exception {
		// A msisdn of one space counts as blank, and a null handler adds no handler extra.
		final Intent intent = PaymentService.getInstance().getPaymentIntent("tx-43", "merchant-key", "app-key",
				" ", null, context, null, item);
		final Map<String, String> params =
				PaymentServerPage.decryptParameters(intent.getStringExtra("ENC_PAYMENT_STRING"));
		assertFalse(params.containsKey("th") || params.containsKey("mn") || params.containsKey("op"));
		assertFalse(intent.hasExtra("IPAYY_HANDLER"));

		// Both refusals return null rather than throwing.
		assertNull(PaymentService.getInstance().getPaymentIntent("tx-44", null, "app-key", null, null, context,
				null, item));
		assertNull(PaymentService.getInstance().getPaymentIntent("tx-44", "merchant-key", "app-key", null, null,
				context, null, null));
	}
}
