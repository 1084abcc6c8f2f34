// Stand-in for Google Play billing's product details: a product's listed price.
package com.example.android.trivialdrivesample.util;

public class SkuDetails {
	private final String price;

	/**
	 * Built from a price alone; the sample's version parses the store's JSON.
	 */
	SkuDetails(String price) {
		this.price = price;
	}

	public String getPrice() {
		return price;
	}
}
