/*
 * Single-value enum; PaymentService sends the constant's name, INR, as the c parameter.
 */
package in.verse.mpayment.enums;

/*
 * The currency of an item's price; its name is sent to the payment server.
 */
public enum Currency {
	INR
}
