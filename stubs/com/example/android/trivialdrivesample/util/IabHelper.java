// Stand-in for Google Play in-app billing (version 3) and the helper that talks to it; the billing service is not
// rebuilt. The store is always there and lists what Store.listing holds. Its purchase screen is opened for a result,
// and the purchase it returns is held as owned only when its signature verifies against the app's public key.
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

public class IabHelper {
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_VERIFICATION_FAILED = -1003;

	// The store's purchase screen: what its intent carries, and what it returns
	private static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
	public static final String ITEM_ID = "ITEM_ID";
	public static final String DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final String signatureBase64;
	private boolean debugLog;
	private int requestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	/**
	 * The context is ignored; the sample's helper keeps it to bind to the billing service.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		signatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		debugLog = enable;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	/**
	 * Answers on the calling thread before returning; the sample's helper queries on a background
	 * thread and posts its answer back.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		Inventory inv = new Inventory();
		for (Purchase purchase : Store.owned.values()) {
			if (!verify(purchase)) {
				listener.onQueryInventoryFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), null);
				return;
			}
			inv.purchaseMap.put(purchase.getSku(), purchase);
		}
		if (querySkuDetails) {
			for (String sku : moreSkus) {
				if (Store.listing.containsKey(sku)) inv.skuMap.put(sku, new SkuDetails(Store.listing.get(sku)));
			}
		}
		logDebug("Inventory: " + inv.skuMap.keySet() + " listed, " + inv.purchaseMap.keySet() + " owned.");
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		logDebug("Launching the purchase screen for " + sku);
		this.requestCode = requestCode;
		purchaseListener = listener;
		// Starts a plain intent for a result; the sample's helper gets a buy intent from the
		// billing service and starts it with startIntentSenderForResult.
		act.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra(ITEM_ID, sku).putExtra(DEVELOPER_PAYLOAD, extraData), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (purchaseListener == null || requestCode != this.requestCode) return false;
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;

		// A cancel with no data gives a user-canceled result here; the sample's helper answers any
		// null data with IABHELPER_BAD_RESPONSE.
		IabResult result = new IabResult(resultCode == Activity.RESULT_OK ? IABHELPER_BAD_RESPONSE : BILLING_RESPONSE_RESULT_USER_CANCELED, "No purchase returned.");
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(RESPONSE_INAPP_PURCHASE_DATA)) {
			try {
				purchase = new Purchase(data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA), data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
				result = verify(purchase) ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
						: new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
			} catch (JSONException e) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		}
		if (result.isSuccess()) Store.owned.put(purchase.getSku(), purchase);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		String sku = purchase.getSku();
		boolean owned = Store.owned.remove(sku) != null;
		listener.onConsumeFinished(purchase, owned ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + sku)
				: new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + sku));
	}

	/**
	 * Only drops the pending listener; the sample's helper also unbinds the billing service.
	 */
	public void dispose() {
		logDebug("Disposing.");
		purchaseListener = null;
	}

	private boolean verify(Purchase purchase) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT))));
			sig.update(purchase.originalJson.getBytes("UTF-8"));
			return sig.verify(Base64.decode(purchase.signature, Base64.DEFAULT));
		} catch (Exception e) {
			logDebug("Signature does not verify: " + e);
			return false;
		}
	}

	private void logDebug(String msg) {
		if (debugLog) Log.d("IabHelper", msg);
	}
}
