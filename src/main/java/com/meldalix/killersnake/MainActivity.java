/*
 * Connects a Unity game to Android ads and in-app billing. Static methods called from Unity reach
 * the live activity through the static instance, and results go back to the game through
 * UnitySendMessage to a named game object. An interstitial ad starts loading at creation and is
 * reloaded after each dismissal, or whenever an opportunity finds it not ready. Billing is a chain
 * of asynchronous callbacks: setup, then an inventory query that restores owned unlockables and
 * consumes owned consumables, then the purchase and consumption listeners.
 * staticInitializeInAppBilling must run before any purchase, price or product call, because
 * mHelper, the SKU arrays and the callback object are only assigned there.
 */
package com.meldalix.killersnake;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own ad listener, so every ad callback arrives here and is matched against the
 * current interstitialAd.
 */
public class MainActivity extends UnityPlayerActivity implements AdListener
{
	// The current activity, used by the static methods called from Unity
	static MainActivity instance;
	
	static final String TAG = "KillerSnakeAndroidLib";
	/**
	 * Request code passed to launchPurchaseFlow; onActivityResult offers every result to the
	 * helper before the superclass sees it.
	 */
	static final int RC_REQUEST = 10001;
	
	IabHelper mHelper;
	
	Inventory inventory;
	
	/**
	 * Both flags start false and are reset on each initialization, then set only by the setup and
	 * inventory callbacks.
	 */
	boolean setupFailed = false;
	boolean inventoryFailed = false;
	
	String callbackObjName;
	String base64EncodedPublicKey;
	/**
	 * Together with consumableSkus this lists every SKU queried; any SKU not in consumableSkus is
	 * treated as unlockable when a purchase finishes.
	 */
	String[] unlockableSkus;
	String[] consumableSkus;
	
	/**
	 * The static wrappers throw when no activity exists yet, so a call made too early fails with a
	 * clear message.
	 */
	public static boolean staticIsBillingSupported() { if (instance == null) throw new RuntimeException("Billing Activity not set"); return instance.isBillingSupported(); }
	/**
	 * Also returns true before setup has finished, since neither flag has been set at that point.
	 */
	private boolean isBillingSupported() { return !setupFailed && !inventoryFailed; 	}
	
	public static boolean staticHasInventory() { if (instance == null) throw new RuntimeException("Billing Activity not set"); return instance.hasInventory(); }
	/**
	 * Stays null until an inventory query succeeds, and is reset to null on each initialization.
	 */
	private boolean hasInventory() { return (inventory != null); }
	
	public static boolean staticHasProduct(String sku) { if (instance == null) throw new RuntimeException("Billing Activity not set"); return instance.hasProduct(sku); }
	private boolean hasProduct(String sku) { return inventory.hasDetails(sku); }
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set before the first ad load so that Unity calls arriving afterwards can reach this
		// activity.
		instance = this;
		
		prepareInterstitial();
	} 
	
	/**
	 * Opens the page in a viewing activity and then immediately sends the callback with a null
	 * parameter, without waiting for anything to happen on the page.
	 */
	public static void displayFacebookPage(String objectName)
	{
		String url = "https://www.facebook.com/ExampleStudio";
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		instance.startActivity(i);
		
		String method = "LikedOnFacebook";
		String parameters = null;
		Log.d(TAG, "Calling method \"" + method + "\" for \"" + objectName + "\" with \"" + parameters + "\"");
		UnityPlayer.UnitySendMessage(objectName, method, parameters);
	}
	
    static final String INTERSTITIAL_AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	InterstitialAd interstitialAd;
    
    public static void AdvertisementOpportunity()
    {
    	// Work is posted to the UI thread so that creating, checking and showing the ad all happen
    	// there, whatever thread Unity called from.
    	instance.runOnUiThread(new Runnable(){public void run(){
    		Log.d(TAG, "AdvertisementOpportunity on ui thread.");

    		// If no ad existed, one is created here but is almost never ready yet, so
    		// tryShowInterstitial then stops it and starts a fresh load. That load can be shown at
    		// the next opportunity.
    		instance.tryPrepareInterstitial();
        	instance.tryShowInterstitial();
        	
    		Log.d(TAG, "End AdvertisementOpportunity on ui thread.");
    	}});	
    }
    
    private void tryPrepareInterstitial()
    {
    	if (interstitialAd != null)
    	{
    		Log.d(TAG, "Interstitial ad was already preparing to be shown.");
    	}
    	else
    	{
    		prepareInterstitial();
    	}
    }
    
    /**
     * Overwrites interstitialAd unconditionally, so callers first check for an existing ad or
     * clear the field themselves.
     */
    private void prepareInterstitial()
    {
    	Log.d(TAG, "Interstitial ad is now preparing to be shown.");
    	
    	interstitialAd = new InterstitialAd(this, INTERSTITIAL_AD_UNIT_ID); // Note that this is different from an AdView, since it's an interstitial ad class.
    	AdRequest adRequest = new AdRequest();
    	// The listener is attached before loadAd, so that callbacks from this load reach this
    	// activity.
    	interstitialAd.setAdListener(this);
    	interstitialAd.loadAd(adRequest);
    }
    
    private void tryShowInterstitial()
    {
    	// Three cases: no ad, which only logs; a loaded ad, which is shown and later replaced in
    	// onDismissScreen; or an ad still loading, which is abandoned and replaced at once.
    	if (interstitialAd == null)
    	{
    		Log.d(TAG, "Interstitial ad had not been assigned.");
    	}
    	else if (interstitialAd.isReady())
    	{
    		Log.d(TAG, "Interstitial ad will now be shown.");
    		
    		interstitialAd.show();
    	}
    	else
    	{
    		Log.d(TAG, "Interstitial ad was not ready to be shown. Clear reference and prepare new. ");
    		
    		interstitialAd.stopLoading(); // Stop the current loading ad (if there is one)
    		interstitialAd = null; // Make it possible for the ad to be reclaimed. In case this is happening after the activity stopped, onDismiss or onFailedToReceiveAd might never be called
    		prepareInterstitial(); // Since that is what will happen later on.
    	}
    }
    
	public void onDismissScreen(Ad ad) {
		Log.d(TAG, "onDismissScreen");
		// Identity comparison makes callbacks from an abandoned ad leave the current one alone.
		if (ad == interstitialAd)
		{
			Log.d(TAG, "Interstitial ad was dismissed. Clear reference and prepare new. ");
			interstitialAd = null;
			prepareInterstitial();
		}
	}

	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
		Log.d(TAG, "onFailedToReceiveAd (" + error + ")");
		if (ad == interstitialAd)
		{
			Log.d(TAG, "Interstitial ad failed to be received. Clear reference and postpone loading. ");
			// No reload happens here; the next AdvertisementOpportunity creates a new ad through
			// tryPrepareInterstitial.
			interstitialAd = null;
			//TODO: Add callAdvertisement to queue, so that it is shown once it is ready
		}
	}

	@Override
	public void onReceiveAd(Ad ad) {
		Log.d(TAG, "onReceiveAd");
	}

	@Override
	public void onLeaveApplication(Ad ad) {
		Log.d(TAG, "onLeaveApplication");
	}

	@Override
	public void onPresentScreen(Ad ad) {
		Log.d(TAG, "onPresentScreen");
	}
	
	public static void staticInitializeInAppBilling(String base64EncodedPublicKey, String[] unlockableSkus, String[] consumableSkus, String callbackObjName) {
		instance.InitializeInAppBilling(base64EncodedPublicKey, unlockableSkus, consumableSkus, callbackObjName);
	}
	
	/**
	 * Stores the configuration and creates a new helper; everything after that is driven by the
	 * setup callback and then the inventory listener.
	 */
	private void InitializeInAppBilling(String base64EncodedPublicKey, String[] unlockableSkus, String[] consumableSkus, String callbackObjName) {
		this.base64EncodedPublicKey = base64EncodedPublicKey;
		this.unlockableSkus = unlockableSkus;
		this.consumableSkus = consumableSkus;
		this.callbackObjName = callbackObjName;
		
		// Create the helper, passing it our context and the public key to verify signatures with
		Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(this, this.base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        // Cleared so that hasInventory reports false, and the flags describe only this attempt,
        // until the callbacks run.
        inventory = null;
        setupFailed = false;
        inventoryFailed = false;
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");
                
                setupFailed = !result.isSuccess();

                if (setupFailed) {
                    // Oh noes, there was a problem.
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                
                // For example, 2 unlockable and 3 consumable SKUs give a list of 5, unlockables
                // first; duplicates are kept.
                int skuCount = MainActivity.this.unlockableSkus.length + MainActivity.this.consumableSkus.length;
                List<String> allSkus = new ArrayList<String>(skuCount);
                for (String sku : MainActivity.this.unlockableSkus) allSkus.add(sku);
                for (String sku : MainActivity.this.consumableSkus) allSkus.add(sku);
                
                // Passing true asks for product details as well, which hasProduct and
                // staticGetProductPrice later read from the stored inventory.
                mHelper.queryInventoryAsync(true, allSkus, mGotInventoryListener);
            }
        });
	}
	
	// Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            Log.d(TAG, "Query inventory finished.");
            
            // On failure inventory is left null, since it was cleared at initialization.
            inventoryFailed = result.isFailure();

            // Is it a failure?
            if (inventoryFailed) {
                complain("Failed to query inventory: " + result);
            }
            else {
            inventory = inv;
            
            Log.d(TAG, "Query inventory was successful.");
                
                // Check for non-consumable products that we own.
                
                for (String sku : unlockableSkus)
                {
                	Purchase purchase = inv.getPurchase(sku);
                	if (purchase != null)
                	{
	                    if (verifyDeveloperPayload(purchase)) {
	                        // A restored unlockable sends the same UnlockablePurchase message as a
	                        // new purchase.
	                        RestoredUnlockable(purchase); // This is correct. In the querying, we only restore the things in the inventory
	                    }
	                    else {
	                        complain("Could not verify payload for SKU: " + sku);
	                        
	                        // We don't want to risk that the customer can use this product, so remove it from the inventory
	                        inv.erasePurchase(sku);
	                    }
                	}
                	else {
                		Log.d(TAG, "No purchase for unlockable SKU: " + sku);
                	}
                }

                // Check for consumable products that we own. If we do, we MUST consume them before we can attempt to buy them again.
                for (String sku : consumableSkus)
                {
                	Purchase purchase = inv.getPurchase(sku);
                	if (purchase != null)
                	{
	                    if (verifyDeveloperPayload(purchase)) {
	                        // Owned consumables are consumed here, and mConsumeFinishedListener
	                        // then sends ConsumablePurchase. Leftover consumables therefore reach
	                        // the game at startup.
	                        mHelper.consumeAsync(purchase, mConsumeFinishedListener);
	                    }
	                    else {
	                        complain("Could not verify payload for SKU: " + sku);
	                        
	                        // We don't want to risk that the customer can use this product, so remove it from the inventory
	                        inv.erasePurchase(sku);
	                    }
                	}
                	else {
                		Log.d(TAG, "No purchase for consumable SKU: " + sku);
                	}
                }

                // Done checking for things already owned and possibly need to be consumed.
                Log.d(TAG, "Initial inventory query finished; enabling main UI.");
                
            }
        }
    };
    
 // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // For a verified purchase PurchaseSuccessful is always sent first. Then either consumption
        // starts, ending in ConsumablePurchase or FailedPurchase, or UnlockablePurchase is sent.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                // purchase may be null on failure; PurchaseFailed then sends a null SKU.
                PurchaseFailed(purchase);
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                PurchaseFailed(purchase);
                return;
            }

            Log.d(TAG, "Purchase successful.");

            PurchaseSuccessful(purchase);
            
            // Decided only by membership in consumableSkus, so a SKU missing from both arrays is
            // reported as an unlockable.
            if (isConsumablePurchase(purchase.getSku())) {
            	Log.d(TAG, "Purchase completed, starting consumption...");
            	mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }
            else {
                PurchasedUnlockable(purchase);
            }
        }
    };
    
 // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // We know this is the product we purchased.
            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful. Provisioning.");
                // The same listener serves consumption started from the inventory query and from a
                // new purchase, so the game receives the same message either way.
                ConsumedPurchase(purchase);
            }
            else {
                complain("Error while consuming: " + result);
                // For a new consumable purchase this FailedPurchase follows the PurchaseSuccessful
                // already sent for the same SKU.
                PurchaseFailed(purchase);
            }
            
            Log.d(TAG, "End consumption flow.");
        }
    };
    
    private void PurchaseSuccessful(Purchase purchase)
    {
		String method = "PurchaseSuccessful";
		String parameters = purchase.getSku();
		Log.d(TAG, "Calling method \"" + method + "\" for \"" + callbackObjName + "\" with \"" + parameters + "\"");
		UnityPlayer.UnitySendMessage(callbackObjName, method, parameters);
    }
    
    private void PurchaseFailed(Purchase purchase)
    {
    	String sku = null;
    	if (purchase != null) sku = purchase.getSku();
    	
		String method = "FailedPurchase"; // Unfortunately this has to be failed NOT failure
		String parameters = sku;
		Log.d(TAG, "Calling method \"" + method + "\" for \"" + callbackObjName + "\" with \"" + parameters + "\"");
		UnityPlayer.UnitySendMessage(callbackObjName, method, parameters);
    }
    
    private void PurchasedUnlockable(Purchase purchase)
    {
		String method = "UnlockablePurchase";
		String parameters = purchase.getSku();
		Log.d(TAG, "Calling method \"" + method + "\" for \"" + callbackObjName + "\" with \"" + parameters + "\"");
		UnityPlayer.UnitySendMessage(callbackObjName, method, parameters);
    }
    
    /**
     * Sends the same message as PurchasedUnlockable, so the game cannot tell a restore from a new
     * purchase.
     */
    private void RestoredUnlockable(Purchase purchase) // Basically the same as above, but that matters in regards to the unity game.
    {
		String method = "UnlockablePurchase";
		String parameters = purchase.getSku();
		Log.d(TAG, "Calling method \"" + method + "\" for \"" + callbackObjName + "\" with \"" + parameters + "\"");
		UnityPlayer.UnitySendMessage(callbackObjName, method, parameters);
    }
    
    private void ConsumedPurchase(Purchase purchase)
    {
		String method = "ConsumablePurchase";
		String parameters = purchase.getSku();
		Log.d(TAG, "Calling method \"" + method + "\" for \"" + callbackObjName + "\" with \"" + parameters + "\"");
		UnityPlayer.UnitySendMessage(callbackObjName, method, parameters);
    }
	
	/**
	 * Reads from the inventory stored by a successful query made with details, so initialization
	 * must have finished successfully first.
	 */
	public static String staticGetProductPrice(String productId) { return instance.inventory.getSkuDetails(productId).getPrice(); } 
	
	public static void staticInitiatePurchase(String productId)
	{
		instance.initiatePurchase(productId);
	}
	
	/**
	 * The payload is attached to the purchase and comes back through getDeveloperPayload when the
	 * purchase is verified.
	 */
	public void initiatePurchase(String productId) { 
		Log.d(TAG, "Launching purchase flow for: " + productId);

        /* TODO: for security, generate a stronger payload here for verification. See the comments on
         *        verifyDeveloperPayload() for more info. For now the payload is just derived from the SKU. */
        String payload = generatePayload(productId);

        mHelper.launchPurchaseFlow(this, productId, RC_REQUEST, mPurchaseFinishedListener, payload);
	}
	
	
    /*
     * See verifyDeveloperPayload() for more info.
     */
	
	public String generatePayload(String productId) { return "sku:" + productId; }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the helper for handling
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    // Verifies the developer payload of a purchase.
	
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        
        //TODO: IMPORTANT!
        /* Add logic here to prevent hacking!
         * 
         * This can verify the payload that was generated when the purchase was sent, since this may be done by a third party.
         *
         * Only the developer can figure out a way to verify that a purchase was done over consents by the user.
         *
         * You can also generate this pay load, store it, and check if if is used/reused later on.
         */

        /*
         * Returning true for now...
         */
        return true;
    }
    
    /**
     * Linear scan over consumableSkus; a null sku returns false, because equals(null) is false.
     */
    public boolean isConsumablePurchase(String sku)
    {
    	boolean calledForConsumable = false;
    	for (String s : consumableSkus) {
			if (s.equals(sku)) {
				calledForConsumable = true;
				break;
			}
		}
    	
    	return calledForConsumable;
    }
    
    // We're being destroyed. It's important to dispose of the helper here!
    @Override
    public void onDestroy() {
        super.onDestroy();
        
     // Destroy interstitial ad
        if (interstitialAd != null)
        {
        	// Stops any load in progress so that the ad does not keep working after the activity
        	// is gone.
        	interstitialAd.stopLoading();
        }

        // very important:
        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) mHelper.dispose();
        // Cleared after dispose so that later activity results bypass the released helper.
        mHelper = null;
    }

    /**
     * Every billing error is both logged and shown to the user in a dialog built on this activity.
     */
    void complain(String message) {
        Log.e(TAG, "**** Error: " + message);
        alert("Error: " + message);
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }
}
