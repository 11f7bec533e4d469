/*
 * Immutable record of one payment that the service stores in the Intent under PAYMENT_REQUEST,
 * beside the encrypted string the page actually receives. Nothing is validated here; the service
 * returns no Intent at all for a null merchant key or item.
 */
package in.verse.mpayment.request;

import java.io.Serializable;
import java.util.Date;

/*
 * A payment request as PaymentService builds it; the request id is the merchant's client transaction id.
 */
public class PaymentRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String merchantKey;
	private final String applicationKey;
	private final String msisdn;
	private final String operatorName;
	private final String circle;
	/**
	 * Echoed back by getRequestId() in both success and failure responses, which is how the
	 * merchant matches a result to its order.
	 */
	private final String requestId;
	private final Item item;
	private final Date requestTime;

	public PaymentRequest(String merchantKey, String applicationKey, String msisdn, String operatorName,
			String circle, String requestId, Item item, Date requestTime) {
		this.merchantKey = merchantKey;
		this.applicationKey = applicationKey;
		this.msisdn = msisdn;
		this.operatorName = operatorName;
		this.circle = circle;
		this.requestId = requestId;
		this.item = item;
		this.requestTime = requestTime;
	}

	public String getMerchantKey() {
		return merchantKey;
	}

	public String getApplicationKey() {
		return applicationKey;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public String getOperatorName() {
		return operatorName;
	}

	public String getRequestId() {
		return requestId;
	}

	public Item getItem() {
		return item;
	}
}
