package net.talveren.asdk.api.wallet;

/**
 * Stand-in for the talveren asdk's payment item (see Payment): what the game pays for, made on
 * Unity's side.
 */
public class PaymentItem {

	private final String itemId, itemName;
	private final int unitPrice, quantity;

	public PaymentItem(String itemId, String itemName, int unitPrice, int quantity) {
		this.itemId = itemId;
		this.itemName = itemName;
		this.unitPrice = unitPrice;
		this.quantity = quantity;
	}

	public String getItemName() {
		return itemName;
	}

	/** One line of the payment dialog. */
	@Override
	public String toString() {
		return itemName + " (" + itemId + ") " + quantity + " x " + unitPrice;
	}

	int getTotal() {
		return unitPrice * quantity;
	}
}
