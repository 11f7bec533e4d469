/*
 * Shows a merchant activity starting a payment for a result and reading it back, with a handler
 * that prints each callback. Robolectric starts no activity itself, so the test takes the started
 * Intent, runs PaymentActivity on it, lets the server page answer, and delivers the result to the
 * merchant's onActivityResult. With the page's default answer, both the handler and the result
 * report an unpaid order.
 */
package in.verse.mpayment.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import in.verse.ipayy.crypto.CryptoException;
import in.verse.mpayment.PaymentActivity;
import in.verse.mpayment.PaymentService;
import in.verse.mpayment.enums.Currency;
import in.verse.mpayment.enums.RequestType;
import in.verse.mpayment.handler.IPayyHandler;
import in.verse.mpayment.request.Item;
import in.verse.mpayment.request.ItemDetail;
import in.verse.mpayment.response.FailedPaymentResponse;
import in.verse.mpayment.response.SuccessPaymentResponse;
import in.verse.mpayment.server.PaymentServerPage;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/*
 * An example merchant app taking a payment through the SDK, run under Robolectric with
 * mvn -B test -Dtest=PaymentExample
 * The payment server is its stand-in from stubs/, which answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentExample {

	/**
	 * Any request code works; onActivityResult here doesn't check it.
	 */
	private static final int PAYMENT_REQUEST_CODE = 1;

	public static class MerchantActivity extends Activity {

		void buyGoldCoins() throws CryptoException {
			final Item item = new Item(new ItemDetail("gold-100", "100 gold coins", new BigDecimal("10.50")),
					Currency.INR);
			// The current time makes the request id differ from order to order.
			final Intent intent = PaymentService.getInstance().getPaymentIntent("order-" + System.currentTimeMillis(),
					"merchant-key", "app-key", null, null, this, new PrintingHandler(), item);
			startActivityForResult(intent, PAYMENT_REQUEST_CODE);
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			System.out.println("Payment result code: " + resultCode);
			// Any result other than OK and FAILURE is read as a cancel, whose data holds the item.
			if (resultCode == PaymentService.RESULT_OK) {
				System.out.println(data.getSerializableExtra(PaymentService.SUCCESS_PAYMENT_RESPONSE));
			} else if (resultCode == PaymentService.RESULT_FAILURE) {
				final FailedPaymentResponse response =
						(FailedPaymentResponse) data.getSerializableExtra(PaymentService.FAILED_PAYMENT_RESPONSE);
				System.out.println("Request " + response.getRequestId() + ", transaction "
						+ response.getIPayyTransactionId() + ", error " + response.getErrorCategory() + " "
						+ response.getErrorCode() + ": " + response.getErrorMessage());
			} else {
				System.out.println("Cancelled: " + ((Item) data.getSerializableExtra(PaymentService.ITEM))
						.getItemDetail().getItemName());
			}
		}
	}

	/**
	 * Static, so it holds no reference to an enclosing instance and serializes on its own inside
	 * the Intent.
	 */
	static class PrintingHandler implements IPayyHandler {

		private static final long serialVersionUID = 1L;

		@Override
		public void onIPayySuccess(SuccessPaymentResponse response, RequestType requestType) {
			System.out.println("Handler: paid, " + response);
		}

		@Override
		public void onIPayyFailure(FailedPaymentResponse response, RequestType requestType) {
			System.out.println("Handler: not paid, " + response.getErrorMessage());
		}

		@Override
		public void onIPayyCancel(Item item, RequestType requestType) {
			System.out.println("Handler: cancelled, " + item.getItemDetail().getItemName());
		}
	}

	@Test
	public void takeAPayment() throws Exception {
		final MerchantActivity merchant = Robolectric.setupActivity(MerchantActivity.class);
		merchant.buyGoldCoins();

		// Android's part: it starts the payment screen, whose page the server answers, and hands back the result
		final Intent started = shadowOf(merchant).getNextStartedActivityForResult().intent;
		// Runs the payment screen on the very Intent the merchant started, so the encrypted
		// request and the handler reach it.
		final PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, started).setup().get();
		new PaymentServerPage().answer((WebView) shadowOf(payment).getContentView());
		// Feeds the payment screen's result code and Intent back to the merchant, whose
		// onActivityResult prints them.
		shadowOf(merchant).receiveResult(started, shadowOf(payment).getResultCode(),
				shadowOf(payment).getResultIntent());
	}
}
