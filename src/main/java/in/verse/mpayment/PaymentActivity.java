/*
 * Runs a payment flow inside a WebView. onCreate reads the PaymentRequest and encrypted payment
 * string from the launching Intent, builds the payment URL from the server settings, and loads the
 * page with JavaScript enabled. The page reports its outcome through the JSBridge object, which is
 * registered as PaymentHandler. Each JSBridge result method builds a success, failure or cancel
 * result, notifies the optional IPayyHandler extra, sets the activity result and finishes. Setup
 * problems end the activity early, either through returnFailure (missing permission or extras) or
 * through the network error view (no connection). While a page is loading, back and up presses
 * call the page's notifyFinish, so the page decides how to close.
 */
package in.verse.mpayment;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.verse.mpayment.util.PaymentUtils;
import in.verse.mpayment.enums.RequestType;
import in.verse.mpayment.handler.IPayyHandler;
import in.verse.mpayment.request.Item;
import in.verse.mpayment.request.PaymentRequest;
import in.verse.mpayment.response.FailedPaymentResponse;
import in.verse.mpayment.response.SuccessPaymentResponse;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

@SuppressLint("SetJavaScriptEnabled")
public final class PaymentActivity extends Activity {

	/**
	 * Used for permission checks, toasts and the WebView. It is the context stored by
	 * PaymentService.getPaymentIntent when there is one, and otherwise the application context.
	 */
	Context context;

	// Endpoint used for initiating payment requests
	protected final String PAYMENT_URL = "c/android/dopayment";
	
	private WebView webView = null;
	/**
	 * Set only by JSBridge.notifyPaymentComplete. Once it is set, onPause asks the page to finish
	 * unless finishActivity has already run.
	 */
	private boolean paymentCompleted = false;
	/**
	 * Set by finishActivity, so onPause does not call notifyFinish on a page whose activity is
	 * already closing.
	 */
	private boolean finishing = false;
	
	/**
	 * Set in onDestroy. showProgress and both toast paths check it, so nothing is shown for a
	 * destroyed activity.
	 */
	boolean destroyed = false;
	
	ProgressDialog progressDialog;

	/**
	 * Non-null for 2 seconds after the back-disabled toast is shown, which keeps repeated calls
	 * from stacking toasts.
	 */
	private Toast disabledBackToast = null;
	/**
	 * Non-null while the exit hint is showing. It is cancelled and cleared after 1 second, so the
	 * hint appears at most once per second.
	 */
	Toast exitToast = null;
	
	// Set when a page starts loading; cleared once the page turns out to have no notifyFinish handler
	boolean pageLoading = false;

	/**
	 * Static and shared by all instances, so url.properties is read only while BASE_URL is still
	 * blank.
	 */
	private static String BASE_URL = null;
	private static String CONTEXT_PATH = null;
	private static String SDK_VERSION = null;
    
	@Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Initialize context
		if(context == null) {
			// The stored context is used only when this field is still null, which it is on every
			// fresh instance.
			if(PaymentService.getInstance().getContext() != null) {
				context = PaymentService.getInstance().getContext();
			} else {
				context = getApplicationContext();
			}
		}
		
		// Is the INTERNET permission set?
		if(!PaymentUtils.hasPermission(context, "android.permission.INTERNET")) {
			// The page cannot load without INTERNET, so the activity ends at once with error code
			// 2.
			returnFailure(2);
			return;
		}
		
		// Load server settings from url.properties if not already set
		if (PaymentUtils.isBlank(BASE_URL)) {
			
	        try {
	            // Reads all three keys from the bundled asset. A key absent from the file leaves
	            // its field null. If opening or reading throws, built-in defaults are used for all
	            // three.
	            final InputStream inputStream = getAssets().open("url.properties");
	 
	            final Properties properties = new Properties();
	            properties.load(inputStream);
	            inputStream.close();
	            BASE_URL = properties.getProperty("ipayy.baseurl");
	            CONTEXT_PATH = properties.getProperty("ipayy.context");
	            SDK_VERSION = properties.getProperty("sdk.version");
	        } catch (IOException e) {
	            BASE_URL = "https://api.payment.example";
	            SDK_VERSION = "1.1";
	            CONTEXT_PATH = "v001";
	        }
		}
        
        // The spinner covers the wait for the first page; onPageFinished, onReceivedError or the
        // no-network branch dismiss it.
        showProgress();
        
        // Retrieve payment request and encrypted payment string
        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        final PaymentRequest request = (PaymentRequest) extras.getSerializable("PAYMENT_REQUEST");
        final String encPaymentString = (String) extras.getSerializable("ENC_PAYMENT_STRING");
	        
	    // Both extras are put there by PaymentService.getPaymentIntent. A missing request or a
	    // blank string ends the activity with error code 1.
	    if (request == null || !PaymentUtils.isNotBlank(encPaymentString)) {
	    	returnFailure(1);
	    	return;
	    } 
        
	    // Stays true when ACCESS_NETWORK_STATE is not granted, because the state cannot be queried
	    // then. In that case a failed load is reported through onReceivedError instead.
	    boolean networkConnection = true;
		if (PaymentUtils.hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
			ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			networkConnection = activeNetworkInfo != null && activeNetworkInfo.isConnected();
		}
		// With no connection the WebView is never created, and the only way out of the error view
		// is its OK button, which returns a failure.
		if (!networkConnection) {
			Toast.makeText(context, "No internet connection found!", Toast.LENGTH_LONG).show();
			dismissProgress();
			showNetworkErrorView(request);
			return;
		}
		
		// Joins the parts with slashes. For example, context path v001 gives
		// <base>/v001/c/android/dopayment.
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(BASE_URL);
		urlBuilder.append("/");
		urlBuilder.append(CONTEXT_PATH);
		urlBuilder.append("/");
		urlBuilder.append(PAYMENT_URL);

		// Build the URL
		if (PaymentUtils.isNotBlank(encPaymentString)) {
			urlBuilder.append("?").append("gh").append("=").append(encPaymentString);
			urlBuilder.append("&").append("v").append("=").append(SDK_VERSION);
			
		}
		String url = urlBuilder.toString();
		
		// Clears session cookies before the load, so the payment page starts without cookies from
		// earlier sessions.
		CookieSyncManager.createInstance(context); 
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeSessionCookie();
		
		// WebView is used to provide a browser like experience 
		webView = new WebView(context);
		
		// These headers are sent only with the initial loadUrl below, not with later navigations
		// inside the page.
		Map<String, String> headers = new HashMap<>();
		headers.put("Content-Type", "text/plain");
		headers.put("Accept", "text/html");
		
		// We need to make certain function available to the JS
		webView.addJavascriptInterface(new JSBridge(), "PaymentHandler");
		
		webView.setWebViewClient(new WebViewClient() {
            
			@Override
            public final void onReceivedError(WebView webview, int errorCode, String description, String failingUrl) {
            	// Any load error replaces the WebView with the network error view, so from there
            	// the user can only return a failure.
            	dismissProgress();
            	showNetworkErrorView(request);
            } 

            // Needed to fix the up button 
            @Override
            public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            	// Makes back and up presses call notifyFinish instead of leaving. The flag stays
            	// set until the console reports that notifyFinish is undefined.
            	pageLoading = true;
            	showProgress();
                super.onPageStarted(view, url, favicon);
            }
            
            @Override
            public final void onPageFinished(WebView view, String url) {
            	// Also hides a spinner that was shown again by onPageStarted for in-page
            	// navigations.
            	dismissProgress();
            	super.onPageFinished(view,url);
            }
        });
		
		// Need to set webSettings in order to allow JS to be run
		WebSettings webSettings = webView.getSettings();
		// JavaScript is needed both by the page and by the javascript:notifyFinish() URL that
		// notifyPageFinish loads.
		webSettings.setJavaScriptEnabled(true);
        // Every load fetches fresh content, and no entered form values are saved.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setLayoutAlgorithm(LayoutAlgorithm.NORMAL);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSaveFormData(false);
        webSettings.setSupportZoom(true);        

        // Watches the console for a missing notifyFinish handler, so that the next back press can exit
        webView.setWebChromeClient(new WebChromeClient() {
        	public final void onProgressChanged(WebView view, int progress) {
        		// Forwards the page's load progress (0 to 100) to the dialog, but only while it is
        		// showing.
        		if (progressDialog != null && progressDialog.isShowing()) {
        			progressDialog.setProgress(progress);
        		}
        	}
        	
        	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        		String message = consoleMessage.message();
        		// A ReferenceError naming notifyFinish means the current page has no such
        		// function, so the last back press did nothing. Clearing pageLoading lets the next
        		// back press leave through onBackPressed, and the toast says so.
        		if (message != null && message.contains("notifyFinish") && message.contains("ReferenceError")) {
        			pageLoading = false;
        			if (!destroyed && exitToast == null) {
    					exitToast = Toast.makeText(context, "Please press back again to exit.", Toast.LENGTH_SHORT);
    					exitToast.show();
    					
    					// Cancels and clears the hint after 1 second, so it can be shown again on
    					// a later failed press.
    					new Handler().postDelayed(new Runnable() {
    						
    						@Override
    						public final void run() {
    							exitToast.cancel();
    							exitToast = null;
    						}
    					}, 1000);
    				}
        		}
        		return super.onConsoleMessage(consoleMessage);
        	}
        });
        
		// The result is set later, by a JSBridge method or by a back or up path.
		webView.loadUrl(url, headers);
		
		// requestFeature must run before setContentView, or the framework throws. This is what
		// makes the up button below available.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		}
		setContentView(webView);
	
		// Show the up button
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar = getActionBar();
			if(actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
	    }

	}
	
	@Override
	public final void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
	}
	
	@Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public final boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
            case android.R.id.home:
            	// While a page is loading, up asks the page to finish. Otherwise it returns
            	// PaymentService.RESULT_CANCELED with the request's item.
            	if (pageLoading) {
            		notifyPageFinish();
            	} else {
            		returnCancelledPayment();
            	}
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
	}
	
	@Override
	protected final Dialog onCreateDialog(int id) {
		// Every dialog id returns the one shared progress dialog.
		ensureProgressDialog();
		return progressDialog;
	}
	
	// Shows error page to the user
	final void showNetworkErrorView(final PaymentRequest request) {
		
		// Kept for the click listener below, where this would refer to the listener rather than
		// the activity.
		final Activity activity = this;
		
		// The whole view is built in code and replaces any content view already set.
		LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setBackgroundColor(Color.parseColor("#f5f5f5"));

		TextView header = new TextView(context);
		header.setText("Network Error");
		header.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		header.setGravity(Gravity.CENTER);
		header.setTextColor(Color.parseColor("#6d6c6c"));
		header.setTextSize(13);
		header.setPadding(10, 10, 10, 10);
		header.setBackgroundColor(Color.rgb(221,221,221));

		mainLayout.addView(header);
		
		TextView textView = new TextView(context);
		textView.setText("Sorry!! Request failed due to network error. Kindly check your network connection settings and retry.");
		textView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(12);
		textView.setPadding(10, 10, 10, 10);
		textView.setTextColor(Color.parseColor("#6d6c6c"));
		mainLayout.addView(textView);
		
		Button button = new Button(context);
		button.setText("OK");
		button.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		button.setGravity(Gravity.CENTER);
		button.setTextSize(12);
		button.setTextColor(Color.WHITE);
		button.setPadding(10, 10, 10, 10);
		button.setBackgroundColor(Color.parseColor("#60b54b"));
		button.setOnClickListener(new OnClickListener() {
			
			@Override
			public final void onClick(View view) {
				
				// A fixed category NE and code NE000001 mark a network failure, with an empty
				// transaction id.
				final FailedPaymentResponse response = new FailedPaymentResponse(request.getRequestId(),
						request.getItem(), "", "NE",
						"NE000001",
						"Network Failure. Please check your internet connection.");
				
				final Intent intent = new Intent();
				// The handler is optional, and it is notified before the result is set, in the
				// same order as in JSBridge.
				IPayyHandler handler = activity.getIntent().hasExtra("IPAYY_HANDLER")?(IPayyHandler) 
						activity.getIntent().getExtras().getSerializable("IPAYY_HANDLER") : null;
				if (handler != null) {
					handler.onIPayyFailure(response, RequestType.NEW_PAYMENT);
				}
				
				intent.putExtra(PaymentService.FAILED_PAYMENT_RESPONSE, response);
				
				activity.setResult(PaymentService.RESULT_FAILURE, intent);
				activity.finish();
			}
		});
		mainLayout.addView(button);
		
		setContentView(mainLayout);
	}

	private void ensureProgressDialog() {
		
		// Created once and reused. It starts non-cancelable, so neither touch nor back dismisses
		// it until a timer in showProgress makes it cancelable.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Please wait...");
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
		}
	}

	// Shows the progress dialog unless the activity is destroyed; it becomes cancelable after 30 seconds
	final void showProgress() {
		
		if (!destroyed) {
			if (progressDialog == null) {
				ensureProgressDialog();
			}
			if (!progressDialog.isShowing()) {
				progressDialog.show();
				
				// Each show starts its own 30-second timer, and nothing resets cancelable to
				// false. Once any timer has fired, the dialog stays cancelable for all later
				// shows.
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public final void run() {
						progressDialog.setCancelable(true);
					}
				}, 30000);
			}
		}
	}
	
	@Override
	protected final void onPause() {
		
		// The dialog goes away whenever the activity leaves the foreground; onPageStarted shows it
		// again on the next load.
		dismissProgress();
		
		// After the page has reported completion, leaving the screen asks it to finish, unless a
		// result path has already called finishActivity.
		if (paymentCompleted && !finishing) {
			notifyPageFinish();
		}
		
		super.onPause();
	}
	
	@Override
	protected final void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}
	
	@Override
	public final void onBackPressed() {
		// Otherwise the default back handling finishes the activity. Unless a result was set
		// earlier, the caller then gets Activity.RESULT_CANCELED (0) with no data, not
		// PaymentService.RESULT_CANCELED.
		if (pageLoading) {
			notifyPageFinish();
		} else {
			super.onBackPressed();
		}
	}
	
	private void finishActivity() {
		// Every result path finishes through here, so finishing is already true when onPause runs.
		finishing = true;
		super.finish();
	}

	final void dismissProgress() {
		
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	private void notifyPageFinish() {
		// Runs the page's notifyFinish. If the page has none, the resulting console ReferenceError
		// is handled in onConsoleMessage.
		webView.loadUrl("javascript:notifyFinish()");
	}
	
	// Error codes: 1 missing request, 2 missing INTERNET permission, 3 missing RECEIVE_SMS permission
	public final void returnFailure(final int errorCode) {
		
		final Intent parent = getIntent();
	    final Bundle extras = parent.getExtras();
	    // The request may be absent here, so its id and item stay null in that case.
	    final PaymentRequest request = (PaymentRequest) extras.get("PAYMENT_REQUEST");

	    String reqId = null;
	    Item item = null;
	    if (request != null) {
	    	reqId = request.getRequestId();
	    	item = request.getItem();
	    }
	    
		String message;
		
		// Code 4, which comes from JSBridge.failure(), has no case of its own and falls to the
		// default message.
		switch (errorCode) {
		
			case 1:
				message = "The request object is null. Cannot proceed with payment";
				break;
				
			case 2:
				message = "Permission INTERNET has not been granted";
				break;
				
			case 3:
				message = "Permission RECEIVE_SMS has not been granted";
				break;
				
			default :
				message = "The payment failed due to an unknown reason";
				break;
		}

		// All codes share UXE0001 and differ only in their message. The transaction id and
		// category are null.
		final FailedPaymentResponse failedResponse = new FailedPaymentResponse(reqId, item, null, null
				, "UXE0001", message);
	    
	    Intent intent = new Intent();
		intent.putExtra(PaymentService.FAILED_PAYMENT_RESPONSE, failedResponse);
		
		setResult(PaymentService.RESULT_FAILURE, intent);
		
		finishActivity();
	}
	
	public final void returnCancelledPayment() {
		
		final Intent parent = getIntent();
	    final Bundle extras = parent.getExtras();
	    final PaymentRequest request = (PaymentRequest) extras.get("PAYMENT_REQUEST");
	    
	    Item item = null;
	    if (request != null) {
	    	item = request.getItem();
	    }

	    // The cancel result carries only the item, which is null when the request extra is absent.
	    Intent intent = new Intent();
		intent.putExtra(PaymentService.ITEM, item);
		
		setResult(PaymentService.RESULT_CANCELED, intent);
		
		finishActivity();
	}

	public class JSBridge {

		/**
		 * Successful completion of 3p txn
		 * 
		 * @param jsonData
		 * 			the encrypted response string
		 */
		@JavascriptInterface
		public  void success(String jsonData) {
			
			// Turns the page's string into a map, whose values are read below by their short keys.
			final Map<String, String> decryptedResponse = PaymentUtils.decryptResponse(jsonData);
			
			Intent intent = new Intent();
			// If any step throws, for example on a missing td or ac value or a non-numeric tx, the
			// catch leaves the intent without SUCCESS_PAYMENT_RESPONSE while the result is still
			// RESULT_OK. Callers must therefore check for the extra.
			try {
				
				final Intent parent 				= getIntent();
			    final Bundle extras 				= parent.getExtras();
			    final PaymentRequest request 		= (PaymentRequest) extras.get("PAYMENT_REQUEST");
			    
			    String requestId				= decryptedResponse.get("r");
			    Item item						= request.getItem();
			    String iPayyTransactionId 		= decryptedResponse.get("cc");
			    String clgReference 			= decryptedResponse.get("tx");
			    // An absent or empty tx gives a null reference number. Any other value must parse
			    // as a long, e.g. "12345" gives 12345L.
			    Long clgReferenceNumber 		= clgReference == null || clgReference.length() <= 0? null : Long.valueOf(clgReference);
			    // td is read as milliseconds since the epoch. A null value makes parseLong throw,
			    // which lands in the catch.
			    long transactionTimeInMillis	= Long.parseLong(decryptedResponse.get("td"));
			    Date transactionTime 			= new Date(transactionTimeInMillis);
			    String currency 				= decryptedResponse.get("c");
			    // Parsed as an exact decimal that keeps its scale, e.g. "10.00" keeps two decimal
			    // places.
			    BigDecimal amount 				= new BigDecimal(decryptedResponse.get("ac"));
				
				final SuccessPaymentResponse successResponse = new SuccessPaymentResponse(requestId, item, iPayyTransactionId, 
						clgReferenceNumber, transactionTime, amount, currency);

				IPayyHandler handler = getIntent().hasExtra("IPAYY_HANDLER")?(IPayyHandler) 
						getIntent().getExtras().getSerializable("IPAYY_HANDLER") : null;
				if (handler != null) {
					handler.onIPayySuccess(successResponse, RequestType.NEW_PAYMENT);
				}
			    intent.putExtra(PaymentService.SUCCESS_PAYMENT_RESPONSE, successResponse);
			} catch(Exception e) {
				// Do nothing
			}
			
			// Set outside the try, so every call to success finishes with RESULT_OK.
			setResult(PaymentService.RESULT_OK, intent);
			
			finishActivity();
		}
		
		/**
		 * A failure occurred, the flow could not be completed.
		 * 
		 * @param jsonData
		 * 			the encrypted response string
		 */
		@JavascriptInterface
		public void failure(String jsonData) {
			
			final Map<String, String> decryptedResponse = PaymentUtils.decryptResponse(jsonData);
			
			final Intent intent = new Intent();
			try {
				
				final Intent parent = getIntent();
			    final Bundle extras = parent.getExtras();
			    final PaymentRequest request = (PaymentRequest) extras.get("PAYMENT_REQUEST");
			    
			    // Unlike in success, every value here is taken as a plain string. Mainly a null
			    // map or a missing request can throw.
			    String requestId			= decryptedResponse.get("r");
			    Item item					= request.getItem();
			    String iPayyTransactionId 	= decryptedResponse.get("cc");
			    String errorCategory 		= decryptedResponse.get("tf");
			    // error codes
			    String errorCode 			= decryptedResponse.get("ec");
			    String errorMessage		= decryptedResponse.get("em");

				final FailedPaymentResponse failedResponse = new FailedPaymentResponse(requestId, item, iPayyTransactionId, 
						errorCategory, errorCode, errorMessage);
			    IPayyHandler handler = getIntent().hasExtra("IPAYY_HANDLER")?(IPayyHandler) 
						getIntent().getExtras().getSerializable("IPAYY_HANDLER") : null;
				if (handler != null) {
					handler.onIPayyFailure(failedResponse, RequestType.NEW_PAYMENT);
				}
			    intent.putExtra(PaymentService.FAILED_PAYMENT_RESPONSE, failedResponse);
			    
			} catch(Exception e) {
				// Do nothing
			}
			
			// Set outside the try, so a call to failure always finishes with RESULT_FAILURE.
			setResult(PaymentService.RESULT_FAILURE, intent);
			
			finishActivity();
		}
		
		/**
		 * The client cancelled the flow
		 *
		 * @param message
		 * 			A description message of the cancellation
		 */
		@JavascriptInterface
		public  void cancel(String message) {
			
			final Intent intent = new Intent();
			try {
				
				IPayyHandler handler = getIntent().hasExtra("IPAYY_HANDLER")?(IPayyHandler) 
						getIntent().getExtras().getSerializable("IPAYY_HANDLER") : null;
	    		// If the request extra is missing, this throws and the catch skips both the
	    		// handler call and the ITEM extra.
	    		Item item = ((PaymentRequest) getIntent().getExtras().getSerializable(
	    				"PAYMENT_REQUEST")).getItem();
				if (handler != null) {
					handler.onIPayyCancel(item, RequestType.NEW_PAYMENT);
				}
			    intent.putExtra(PaymentService.ITEM, item);
			    
			} catch(Exception e) {
				// Do nothing
			}
			
			// The cancel result is returned even when the item could not be read.
			setResult(PaymentService.RESULT_CANCELED, intent);
			
			finishActivity();
		}
		
		@JavascriptInterface
		public  void failure() {
			// Returns a failure that carries no page data.
			returnFailure(4);
		}
		
		@JavascriptInterface
		public  void displayBackDisabledToast() {
			// The 2-second window keeps repeated calls from queueing more toasts. Unlike
			// exitToast, this toast is never cancelled early.
			if (!destroyed && disabledBackToast == null) {
				disabledBackToast = Toast.makeText(context, "Back button is currently disabled. Use Cancel button instead.", Toast.LENGTH_SHORT);
				disabledBackToast.show();
				
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public final void run() {
						disabledBackToast = null;
					}
				}, 2000);
			}
		}
		
		@JavascriptInterface
		public  void notifyPaymentComplete() {
			// Only records completion. The result itself still comes from success, failure or
			// cancel, while onPause reads this flag.
			paymentCompleted = true;
		}
	}
}
