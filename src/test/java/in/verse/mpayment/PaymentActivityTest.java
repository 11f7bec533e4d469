package in.verse.mpayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import in.verse.mpayment.enums.Currency;
import in.verse.mpayment.request.Item;
import in.verse.mpayment.request.ItemDetail;
import in.verse.mpayment.response.FailedPaymentResponse;
import in.verse.mpayment.response.SuccessPaymentResponse;
import in.verse.mpayment.server.PaymentServerPage;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {

	private final RecordingHandler handler = new RecordingHandler();
	private final PaymentServerPage server = new PaymentServerPage();
	private PaymentActivity activity;
	private WebView webView;

	@Before
	public void openThePaymentPage() throws Exception {
		final Item item = new Item(new ItemDetail("gold-100", "100 gold coins", new BigDecimal("10.5")),
				Currency.INR);
		final Intent intent = PaymentService.getInstance().getPaymentIntent("tx-42", "merchant-key", "app-key",
				null, null, RuntimeEnvironment.getApplication(), handler, item);
		activity = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
		webView = (WebView) shadowOf(activity).getContentView();
	}

	private PaymentActivity.JSBridge bridge() {
		return (PaymentActivity.JSBridge) shadowOf(webView).getJavascriptInterface("PaymentHandler");
	}

	@Test
	public void paidAnswerReturnsTheSuccessResponse() throws Exception {
		server.setPaid(true);
		server.answer(webView);

		final ShadowActivity screen = shadowOf(activity);
		assertEquals(PaymentService.RESULT_OK, screen.getResultCode());
		final SuccessPaymentResponse response = (SuccessPaymentResponse) screen.getResultIntent()
				.getSerializableExtra(PaymentService.SUCCESS_PAYMENT_RESPONSE);
		assertEquals("tx-42", response.getRequestId());
		assertEquals(new BigDecimal("10.50"), response.getAmount());
		assertEquals("INR", response.getCurrency());
		assertEquals("success", handler.callback);
		assertSame(response, handler.result);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void unpaidAnswerReturnsTheFailedResponse() throws Exception {
		server.answer(webView);

		final ShadowActivity screen = shadowOf(activity);
		assertEquals(PaymentService.RESULT_FAILURE, screen.getResultCode());
		final FailedPaymentResponse response = (FailedPaymentResponse) screen.getResultIntent()
				.getSerializableExtra(PaymentService.FAILED_PAYMENT_RESPONSE);
		assertEquals("tx-42", response.getRequestId());
		assertEquals("Payment of 10.50 INR for 100 gold coins was not made", response.getErrorMessage());
		assertEquals("failure", handler.callback);
		assertSame(response, handler.result);
	}

	@Test
	public void failureWithoutDataEndsForAnUnknownReason() {
		bridge().failure();

		final FailedPaymentResponse response = (FailedPaymentResponse) shadowOf(activity).getResultIntent()
				.getSerializableExtra(PaymentService.FAILED_PAYMENT_RESPONSE);
		assertEquals(PaymentService.RESULT_FAILURE, shadowOf(activity).getResultCode());
		assertEquals("UXE0001", response.getErrorCode());
		assertEquals("The payment failed due to an unknown reason", response.getErrorMessage());
	}

	@Test
	public void cancelReturnsTheItem() {
		bridge().cancel("Cancelled by the user");

		assertEquals(PaymentService.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertEquals("cancel", handler.callback);
		assertSame(handler.result,
				shadowOf(activity).getResultIntent().getSerializableExtra(PaymentService.ITEM));
	}
}
