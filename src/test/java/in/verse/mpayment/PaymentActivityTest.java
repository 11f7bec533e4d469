/*
 * Drives PaymentActivity under Robolectric with an Intent built by PaymentService and a server
 * page that answers through the page's PaymentHandler bridge. Each test opens the screen, triggers
 * one path (server answer, bridge call, network or WebView error, back or Up, page events) and
 * checks the result code, the response in the result Intent, the handler's last callback and
 * whether the activity finishes.
 */
package in.verse.mpayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import in.verse.mpayment.enums.Currency;
import in.verse.mpayment.request.Item;
import in.verse.mpayment.request.ItemDetail;
import in.verse.mpayment.request.PaymentRequest;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {

	/**
	 * Its fields are read after each path, which relies on the activity calling this very
	 * instance.
	 */
	private final RecordingHandler handler = new RecordingHandler();
	private final PaymentServerPage server = new PaymentServerPage();
	private Intent intent;
	private ActivityController<PaymentActivity> controller;
	private PaymentActivity activity;
	private WebView webView;

	/**
	 * Built fresh for each test, with no msisdn, operator or theme, so a test may change its
	 * extras freely.
	 */
	@Before
	public void buildThePaymentIntent() throws Exception {
		final Item item = new Item(new ItemDetail("gold-100", "100 gold coins", new BigDecimal("10.5")),
				Currency.INR);
		intent = PaymentService.getInstance().getPaymentIntent("tx-42", "merchant-key", "app-key", null, null,
				RuntimeEnvironment.getApplication(), handler, item);
	}

	private void open() {
		// setup() runs create, start, postCreate, resume and visible; the content view must then
		// be the WebView, so tests that expect the error view build the activity themselves.
		controller = Robolectric.buildActivity(PaymentActivity.class, intent).setup();
		activity = controller.get();
		webView = (WebView) shadowOf(activity).getContentView();
	}

	private FailedPaymentResponse failedResponse() {
		assertEquals(PaymentService.RESULT_FAILURE, shadowOf(activity).getResultCode());
		return (FailedPaymentResponse) shadowOf(activity).getResultIntent()
				.getSerializableExtra(PaymentService.FAILED_PAYMENT_RESPONSE);
	}

	private void assertNetworkErrorEndsWithItsFailure() {
		assertFalse(activity.progressDialog.isShowing());
		// The error view's children are read by position, 0 the heading text and 2 the view that
		// ends the screen, so reordering them breaks this check.
		final ViewGroup errorView = (ViewGroup) shadowOf(activity).getContentView();
		assertEquals("Network Error", ((TextView) errorView.getChildAt(0)).getText().toString());
		errorView.getChildAt(2).performClick();

		// Closing the error view reports category NE with code NE000001 to both the result and the
		// handler.
		final FailedPaymentResponse response = failedResponse();
		assertEquals("NE", response.getErrorCategory());
		assertEquals("NE000001", response.getErrorCode());
		assertEquals("failure", handler.callback);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void loadsThePaymentPageWithTheEncryptedRequest() {
		open();

		// The encrypted request goes out as gh exactly as it sits in the Intent extra, followed by
		// a version parameter.
		assertEquals("https://api.payment.example/v001/c/android/dopayment?gh="
				+ intent.getStringExtra("ENC_PAYMENT_STRING") + "&v=1.1", shadowOf(webView).getLastLoadedUrl());
		assertTrue(activity.progressDialog.isShowing());
		assertTrue(activity.getActionBar().isShowing());
	}

	@Test
	public void refusesToStartWithoutInternetPermissionOrEncryptedString() {
		final Context application = RuntimeEnvironment.getApplication();
		// Robolectric grants what the package requests, so dropping INTERNET from that list makes
		// the permission check fail.
		final PackageInfo packageInfo = shadowOf(application.getPackageManager())
				.getInternalMutablePackageInfo(application.getPackageName());
		final String[] requested = packageInfo.requestedPermissions;
		packageInfo.requestedPermissions = new String[] {"android.permission.ACCESS_NETWORK_STATE"};
		open();
		assertEquals("UXE0001", failedResponse().getErrorCode());
		assertEquals("Permission INTERNET has not been granted", failedResponse().getErrorMessage());

		// Permissions are restored first so the second open gets past the permission check and
		// fails on the missing encrypted string instead.
		packageInfo.requestedPermissions = requested;
		intent.removeExtra("ENC_PAYMENT_STRING");
		open();
		assertEquals("The request object is null. Cannot proceed with payment", failedResponse().getErrorMessage());
	}

	private PaymentActivity.JSBridge bridge() {
		// The activity registers its bridge under this name; the page's script and the server page
		// call this same object.
		return (PaymentActivity.JSBridge) shadowOf(webView).getJavascriptInterface("PaymentHandler");
	}

	@Test
	public void paidAnswerReturnsTheSuccessResponse() throws Exception {
		open();
		server.setPaid(true);
		server.answer(webView);

		final ShadowActivity screen = shadowOf(activity);
		assertEquals(PaymentService.RESULT_OK, screen.getResultCode());
		final SuccessPaymentResponse response = (SuccessPaymentResponse) screen.getResultIntent()
				.getSerializableExtra(PaymentService.SUCCESS_PAYMENT_RESPONSE);
		assertEquals("tx-42", response.getRequestId());
		// BigDecimal.equals compares scale, so this proves the amount came back as 10.50, not the
		// item's 10.5.
		assertEquals(new BigDecimal("10.50"), response.getAmount());
		assertEquals("INR", response.getCurrency());
		assertEquals("success", handler.callback);
		assertSame(response, handler.result);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void unpaidAnswerReturnsTheFailedResponse() throws Exception {
		open();
		server.answer(webView);

		final FailedPaymentResponse response = failedResponse();
		assertEquals("tx-42", response.getRequestId());
		// The text is the server page's em parameter, URL-decoded, built from the request's price,
		// currency and item name.
		assertEquals("Payment of 10.50 INR for 100 gold coins was not made", response.getErrorMessage());
		assertEquals("failure", handler.callback);
		assertSame(response, handler.result);
	}

	@Test
	public void failureWithoutDataEndsForAnUnknownReason() {
		open();
		// failure() without an argument has no answer to decrypt, so the SDK's own unknown-reason
		// error is returned.
		bridge().failure();

		assertEquals("UXE0001", failedResponse().getErrorCode());
		assertEquals("The payment failed due to an unknown reason", failedResponse().getErrorMessage());
	}

	@Test
	public void cancelReturnsTheItem() {
		open();
		// A cancel returns the request's item as the ITEM extra, the same object the handler was
		// given.
		bridge().cancel("Cancelled by the user");

		assertEquals(PaymentService.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertEquals("cancel", handler.callback);
		assertSame(handler.result,
				shadowOf(activity).getResultIntent().getSerializableExtra(PaymentService.ITEM));
	}

	@Test
	public void noConnectionAtStartShowsTheNetworkError() {
		final ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network before setup the activity shows the error view at start, so
		// open() and its WebView cast are not used.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		activity = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();

		assertNetworkErrorEndsWithItsFailure();
	}

	@Test
	public void webViewErrorShowsTheNetworkError() {
		open();
		// A host-lookup error on the loaded URL takes the same path as having no connection.
		shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP,
				"Host not found", shadowOf(webView).getLastLoadedUrl());

		assertNetworkErrorEndsWithItsFailure();
	}

	@Test
	public void backAndUpWhileAPageLoadsAskThePageToFinish() {
		open();
		// A started page marks the WebView as loading; back and Up then ask the page's script to
		// finish instead of closing the screen.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://api.payment.example/next", null);

		activity.onBackPressed();
		assertEquals("javascript:notifyFinish()", shadowOf(webView).getLastLoadedUrl());
		// Loading another URL first makes the next assertion prove that Up, not the earlier back,
		// loaded notifyFinish.
		webView.loadUrl("https://api.payment.example/next");
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals("javascript:notifyFinish()", shadowOf(webView).getLastLoadedUrl());
		assertFalse(activity.isFinishing());

		// A console error naming notifyFinish means the page can't finish itself; the activity
		// then warns, and the next back closes the screen.
		shadowOf(webView).getWebChromeClient().onConsoleMessage(new ConsoleMessage(
				"Uncaught ReferenceError: notifyFinish is not defined", "", 1, ConsoleMessage.MessageLevel.ERROR));
		assertEquals("Please press back again to exit.", ShadowToast.getTextOfLatestToast());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pageCallbacksShowTheirToastAndFinishOnPause() {
		open();
		bridge().displayBackDisabledToast();
		assertEquals("Back button is currently disabled. Use Cancel button instead.",
				ShadowToast.getTextOfLatestToast());

		// Once the page reports completion, pausing the activity asks the page to finish.
		bridge().notifyPaymentComplete();
		controller.pause();
		assertEquals("javascript:notifyFinish()", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void upWithoutALoadingPageCancels() {
		open();
		// Without onPageStarted the WebView isn't marked loading, so Up cancels at once and
		// returns the request's item.
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

		assertEquals(PaymentService.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertSame(((PaymentRequest) intent.getSerializableExtra("PAYMENT_REQUEST")).getItem(),
				shadowOf(activity).getResultIntent().getSerializableExtra(PaymentService.ITEM));
	}

	@Test
	public void progressFollowsThePageLoads() {
		open();
		final WebViewClient client = shadowOf(webView).getWebViewClient();
		// Page events are delivered by calling the client directly: the dialog hides when a page
		// finishes and shows when one starts, and a progress of 60 alone doesn't hide it.
		client.onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
		assertFalse(activity.progressDialog.isShowing());

		client.onPageStarted(webView, "https://api.payment.example/next", null);
		assertTrue(activity.progressDialog.isShowing());
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 60);
		client.onPageFinished(webView, "https://api.payment.example/next");
		assertFalse(activity.progressDialog.isShowing());
	}
}
