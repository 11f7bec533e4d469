/*
 * Immutable failure result, put in the result Intent under FAILED_PAYMENT_RESPONSE and also handed
 * to onIPayyFailure. Errors raised in the SDK itself carry codes such as UXE0001 or, for a network
 * error, category NE with code NE000001.
 */
package in.verse.mpayment.response;

import in.verse.mpayment.request.Item;

import java.io.Serializable;

/*
 * The result of a payment that was not made, with the error that the payment server or the SDK gave.
 */
public class FailedPaymentResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String requestId;
	private final Item item;
	private final String iPayyTransactionId;
	private final String errorCategory;
	private final String errorCode;
	/**
	 * For a failure reported by the server this is the answer's em parameter, URL-decoded.
	 */
	private final String errorMessage;

	public FailedPaymentResponse(String requestId, Item item, String iPayyTransactionId, String errorCategory,
			String errorCode, String errorMessage) {
		this.requestId = requestId;
		this.item = item;
		this.iPayyTransactionId = iPayyTransactionId;
		this.errorCategory = errorCategory;
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public String getRequestId() {
		return requestId;
	}

	public Item getItem() {
		return item;
	}

	public String getIPayyTransactionId() {
		return iPayyTransactionId;
	}

	public String getErrorCategory() {
		return errorCategory;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
