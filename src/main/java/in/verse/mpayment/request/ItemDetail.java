/*
 * Immutable description of the purchase; the service sends itemId as ic, itemName as in and
 * preferredPrice as ip with two decimals, so 10.5 goes out as 10.50 in the service test.
 */
package in.verse.mpayment.request;

import java.io.Serializable;
import java.math.BigDecimal;

/*
 * What is being paid for, and its price.
 */
public class ItemDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String itemId;
	private final String itemName;
	private final BigDecimal preferredPrice;

	public ItemDetail(String itemId, String itemName, BigDecimal preferredPrice) {
		this.itemId = itemId;
		this.itemName = itemName;
		this.preferredPrice = preferredPrice;
	}

	public String getItemId() {
		return itemId;
	}

	public String getItemName() {
		return itemName;
	}

	public BigDecimal getPreferredPrice() {
		return preferredPrice;
	}
}
