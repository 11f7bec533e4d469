/*
 * Test double for IPayyHandler that records the last callback's name and argument in
 * package-private fields, which the activity tests read after each path; every call overwrites the
 * previous one.
 */
package in.verse.mpayment;

import in.verse.mpayment.enums.RequestType;
import in.verse.mpayment.handler.IPayyHandler;
import in.verse.mpayment.request.Item;
import in.verse.mpayment.response.FailedPaymentResponse;
import in.verse.mpayment.response.SuccessPaymentResponse;

// A merchant's handler that keeps the last callback it was given
class RecordingHandler implements IPayyHandler {

	/**
	 * Needed because IPayyHandler is Serializable and the handler travels in an Intent.
	 */
	private static final long serialVersionUID = 1L;

	String callback;
	Object result;

	@Override
	public void onIPayySuccess(SuccessPaymentResponse response, RequestType requestType) {
		callback = "success";
		result = response;
	}

	@Override
	public void onIPayyFailure(FailedPaymentResponse response, RequestType requestType) {
		callback = "failure";
		result = response;
	}

	@Override
	public void onIPayyCancel(Item item, RequestType requestType) {
		callback = "cancel";
		result = item;
	}
}
