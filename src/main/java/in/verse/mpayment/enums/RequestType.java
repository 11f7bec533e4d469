/*
 * Passed to every handler callback; NEW_PAYMENT is its only value.
 */
package in.verse.mpayment.enums;

/*
 * The kind of request that a handler's callback answers.
 */
public enum RequestType {
	NEW_PAYMENT
}
