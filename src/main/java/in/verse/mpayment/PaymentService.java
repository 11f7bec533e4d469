/*
 * Builds the Intent that starts PaymentActivity. getPaymentIntent checks the required arguments,
 * creates a PaymentRequest, and encrypts its fields with CryptoUtils into one payment string. It
 * then puts the request, the string and an optional handler into the extras. It also stores the
 * caller's Context in the singleton, which PaymentActivity reads through getContext. The result
 * codes and extra keys here are the ones PaymentActivity uses when it sets its result.
 */
package in.verse.mpayment;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import in.verse.ipayy.crypto.CryptoException;
import in.verse.ipayy.crypto.CryptoUtils;
import in.verse.mpayment.util.PaymentUtils;
import in.verse.mpayment.handler.IPayyHandler;
import in.verse.mpayment.request.Item;
import in.verse.mpayment.request.ItemDetail;
import in.verse.mpayment.request.PaymentRequest;

import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/*
 * This class provides an interface for your Android merchant / partner app to make an SDK call to initiate
 * a payment.
 */
public final class PaymentService {

	/**
	 * These codes arrive in the caller's onActivityResult. They are distinct from the platform's
	 * Activity.RESULT_OK (-1) and RESULT_CANCELED (0).
	 */
	public static final int RESULT_CANCELED = 1000;
	public static final int RESULT_OK = 2000;
	public static final int RESULT_FAILURE = 5000;
	
	/**
	 * Keys under which PaymentActivity puts the response object or item into its result Intent.
	 */
	public static final String SUCCESS_PAYMENT_RESPONSE = "SuccessPaymentResponse";
	public static final String FAILED_PAYMENT_RESPONSE = "FailedPaymentResponse";
	public static final String ITEM = "PaymentItem";

    private static PaymentService instance = new PaymentService();

    private PaymentService() {
        // Private constructor to prevent instantiation
    }

    public static PaymentService getInstance() {
        return instance;
    }
    
    /**
     * The context from the last getPaymentIntent call that passed validation and encryption.
     * PaymentActivity.onCreate reads it.
     */
    private Context context;
    
    // Accessible only to classes within the same package as this one
    final Context getContext() {
    	return context;
    }

	public final Intent getPaymentIntent(final String clientTransactionId, final String merchantKey, String appKey,
			final String msisdn, final String operatorName, final Context context, 
			IPayyHandler iPayyHandler, final Item item)
			throws CryptoException {
		// Same as the overload below, with no theme.
		return getPaymentIntent(clientTransactionId, merchantKey, appKey, msisdn, operatorName, 
				context, iPayyHandler, item, null);
	}    
    
	/*
	 * Builds a payment request, encrypts its parameters and returns an Intent which should be passed on to
	 * startActivityForResult, or null if a required parameter is missing.
	 */
	public final Intent getPaymentIntent(final String clientTransactionId, final String merchantKey, String appKey,
			final String msisdn, final String operatorName, final Context context, 
			IPayyHandler iPayyHandler, final Item item, final String theme)
			throws CryptoException {

    	// msisdn, operatorName and clientTransactionId may be null. A null in any of these four
    	// makes the method log and return null rather than throw.
    	if (merchantKey == null || appKey == null
               || item == null || context == null) {
        	
        	Log.w("payment-service", "A required parameter was missing. Merchant Key:" + merchantKey 
        			+ ", Application Key:" + appKey + ", Item:" + item  + ", Context:" + context);
            Log.w("payment-service", "Returning null intent");
            return null;
        }
        
		PaymentRequest request = new PaymentRequest(merchantKey, appKey, msisdn, operatorName, 
				null, clientTransactionId, item, new Date());
		
		// Parameters that are encrypted into the payment string
		final Map<String, Object> params = new HashMap<>();
		final Item requestItem = request.getItem();
		final ItemDetail itemDetail = requestItem.getItemDetail();
		params.put("m", request.getMerchantKey());
		params.put("a", request.getApplicationKey());
		params.put("co", "INDIA");
		params.put("c", requestItem.getCurrency().name());
		params.put("ic", itemDetail.getItemId());
		params.put("in", itemDetail.getItemName());
		// Rounded to two places, half up, and written without an exponent. For example, 9.995
		// becomes "10.00" and 1E+1 becomes "10.00".
		params.put("ip", itemDetail.getPreferredPrice().setScale(2, RoundingMode.HALF_UP).toPlainString());
		params.put("r", request.getRequestId());
		if (PaymentUtils.isNotBlank(theme)) {
			params.put("th", theme);
		}
		if (PaymentUtils.isNotBlank(request.getMsisdn())) {
			params.put("mn", request.getMsisdn());
		}
		if (PaymentUtils.isNotBlank(request.getOperatorName())) {
			params.put("op", request.getOperatorName());
		}
		
		final String paymentString;
       
        // On failure the exception is logged and rethrown before the context is stored or an
        // Intent is built.
        try {
           paymentString = CryptoUtils.getEncryptedString(params);
        } catch (CryptoException cex) {
            Log.e("payment-service", cex.getMessage(), cex);
            throw cex;
        }
        
        // Stored only after encryption succeeds, so a failed call leaves the previous context in
        // place.
        this.context = context;
        
        Intent intent = new Intent(context, PaymentActivity.class);
        intent.putExtra("PAYMENT_REQUEST", request);
		intent.putExtra("ENC_PAYMENT_STRING", paymentString);
		// Omitted when null; PaymentActivity checks hasExtra before reading it.
		if (iPayyHandler != null) {
			intent.putExtra("IPAYY_HANDLER", iPayyHandler);
		}
        return intent; 
    }
}
