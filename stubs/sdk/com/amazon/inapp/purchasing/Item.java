// Stand-in for Amazon's in-app purchasing SDK (billing), which no package registry serves.
// It exists so the game's code can compile and run; it talks to no server.

package com.amazon.inapp.purchasing;

public class Item {
	public enum ItemType {
		CONSUMABLE,
		ENTITLED,
		SUBSCRIPTION
	}

	private final String sku;
	private final String price;

	Item(String sku, String price) {
		this.sku = sku;
		this.price = price;
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}
}
