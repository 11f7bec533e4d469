/*
 * Immutable success result built from the server's decrypted answer, stored under
 * SUCCESS_PAYMENT_RESPONSE in the result Intent and given to onIPayySuccess. The amount keeps the
 * scale the server sent, so 10.50 and 10.5 are not equal under BigDecimal.equals.
 */
package in.verse.mpayment.response;

import in.verse.mpayment.request.Item;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/*
 * The result of a payment that was made, as the payment server reported it.
 */
public class SuccessPaymentResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String requestId;
	private final Item item;
	private final String iPayyTransactionId;
	private final Long clgReferenceNumber;
	private final Date transactionTime;
	private final BigDecimal amount;
	/**
	 * A plain string from the answer, such as INR, not the Currency enum.
	 */
	private final String currency;

	public SuccessPaymentResponse(String requestId, Item item, String iPayyTransactionId, Long clgReferenceNumber,
			Date transactionTime, BigDecimal amount, String currency) {
		this.requestId = requestId;
		this.item = item;
		this.iPayyTransactionId = iPayyTransactionId;
		this.clgReferenceNumber = clgReferenceNumber;
		this.transactionTime = transactionTime;
		this.amount = amount;
		this.currency = currency;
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

	public Long getClgReferenceNumber() {
		return clgReferenceNumber;
	}

	public Date getTransactionTime() {
		return transactionTime;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public String getCurrency() {
		return currency;
	}

	/**
	 * Leaves out the item; the example's handler prints this text for a paid order.
	 */
	@Override
	public String toString() {
		return "SuccessPaymentResponse [requestId=" + requestId + ", iPayyTransactionId=" + iPayyTransactionId
				+ ", clgReferenceNumber=" + clgReferenceNumber + ", transactionTime=" + transactionTime
				+ ", amount=" + amount + ", currency=" + currency + "]";
	}
}
