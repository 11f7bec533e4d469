/*
 * Callback contract a merchant implements: the payment screen calls onIPayySuccess with the
 * server's result, onIPayyFailure with its error, or onIPayyCancel with the item. Extending
 * Serializable lets the handler ride in the payment Intent.
 */
package in.verse.mpayment.handler;

import in.verse.mpayment.enums.RequestType;
import in.verse.mpayment.request.Item;
import in.verse.mpayment.response.FailedPaymentResponse;
import in.verse.mpayment.response.SuccessPaymentResponse;

import java.io.Serializable;

/*
 * Implemented by the merchant app to be told how a payment ended. It travels in the payment Intent.
 */
public interface IPayyHandler extends Serializable {

	void onIPayySuccess(SuccessPaymentResponse response, RequestType requestType);

	void onIPayyFailure(FailedPaymentResponse response, RequestType requestType);

	void onIPayyCancel(Item item, RequestType requestType);
}
