/*
 * Immutable pair of an item's detail and price currency, neither checked for null; the service
 * reads both into the encrypted request, and the same item comes back in responses and in a
 * cancelled result.
 */
package in.verse.mpayment.request;

import in.verse.mpayment.enums.Currency;

import java.io.Serializable;

/*
 * An item of the merchant's, with the currency of its price.
 */
public class Item implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ItemDetail itemDetail;
	private final Currency currency;

	public Item(ItemDetail itemDetail, Currency currency) {
		this.itemDetail = itemDetail;
		this.currency = currency;
	}

	public ItemDetail getItemDetail() {
		return itemDetail;
	}

	public Currency getCurrency() {
		return currency;
	}
}
