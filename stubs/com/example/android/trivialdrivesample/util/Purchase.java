// Stand-in for Google Play billing's purchase: the purchase data (JSON) and its signature, as the store returns them.
package com.example.android.trivialdrivesample.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	final String originalJson;
	final String signature;
	private final String sku;
	private final String developerPayload;

	/**
	 * Reads only productId and developerPayload; the sample's version also reads the order, time,
	 * state and token.
	 */
	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		sku = o.getString("productId");
		developerPayload = o.optString("developerPayload");
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String toString() {
		return "PurchaseInfo:" + originalJson;
	}
}
