/*
 * Checks MainActivity's ad, Facebook and billing behaviour under Robolectric against the stubbed
 * billing helper, store, ad SDK and Unity player. Each test launches the activity from its
 * launcher intent, usually sets up billing with GAME_KEYS's public key, then plays the store or ad
 * network and reads the outcome back from Robolectric's log. Lines tagged Unity are messages to
 * the game's scripts, and lines under MainActivity.TAG that start with "on" are ad callbacks. A
 * purchase signed with GAME_KEYS's private key counts as paid, while one signed with OTHER_KEYS
 * does not verify.
 */
package com.meldalix.killersnake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.Purchase;
import com.example.android.trivialdrivesample.util.Store;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	// The game's key pair: only a test signs a purchase, as the store's purchase screen would
	static final KeyPair GAME_KEYS = keys(), OTHER_KEYS = keys();

	@Before
	public void listProducts() {
		// Store's maps are static and outlive a test, so both are emptied before the listing is
		// refilled; otherwise a purchase owned in one test would be restored by the next.
		Store.listing.clear();
		Store.owned.clear();
		Store.listing.put("skin", "$0.99");
		Store.listing.put("coins", "$1.99");
	}

	@Test
	public void launcherStartsTheGameAndLoadsAnAd() {
		Intent launch = launchIntent();
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		// setup() lets the main looper run, so the load the stub ad posted has been filled by now:
		// the ad is ready and exactly one onReceiveAd is logged.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		assertSame(activity, MainActivity.instance);
		assertTrue(activity.interstitialAd.isReady());
		assertEquals(List.of("onReceiveAd"), adEvents());
	}

	@Test
	public void facebookPageOpensInABrowserAndUnityIsTold() {
		MainActivity activity = launch();
		MainActivity.displayFacebookPage("Menu");
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://www.facebook.com/ExampleStudio", browser.getDataString());
		assertEquals(List.of("Menu.LikedOnFacebook(null)"), unity());
	}

	@Test
	public void readyAdIsShownAndANewOneIsPrepared() {
		MainActivity activity = launch();
		InterstitialAd shown = activity.interstitialAd;
		// The ready ad is shown, and the stub reports present then dismiss at once; the activity
		// must then swap in a new ad whose load is posted but not yet run, so it is not ready.
		MainActivity.AdvertisementOpportunity();
		assertEquals(List.of("onReceiveAd", "onPresentScreen", "onDismissScreen"), adEvents());
		assertNotSame(shown, activity.interstitialAd);
		assertFalse(activity.interstitialAd.isReady());
	}

	@Test
	public void adNotReadyIsStoppedAndANewOneIsPrepared() {
		MainActivity activity = launch();
		MainActivity.AdvertisementOpportunity();
		InterstitialAd loading = activity.interstitialAd;
		MainActivity.AdvertisementOpportunity();
		assertNotSame(loading, activity.interstitialAd);
		// The first opportunity showed the launch ad and started a new load, and the second found
		// that ad still loading, so it had to stop it and swap in another. Idling proves the stop:
		// only the replacement's load runs, adding one onReceiveAd, while the stopped ad stays not
		// ready.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(loading.isReady());
		assertTrue(activity.interstitialAd.isReady());
		assertEquals(List.of("onReceiveAd", "onPresentScreen", "onDismissScreen", "onReceiveAd"), adEvents());
	}

	@Test
	public void failedAdIsDroppedAndTheNextOpportunityPreparesAgain() {
		MainActivity activity = launch();
		// Called as the ad network would call it; the failed ad is dropped to null, so the next
		// opportunity has nothing to show and only prepares an ad, which idling then fills.
		activity.onFailedToReceiveAd(activity.interstitialAd, AdRequest.ErrorCode.NO_FILL);
		assertNull(activity.interstitialAd);
		MainActivity.AdvertisementOpportunity();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.interstitialAd.isReady());
	}

	@Test
	public void setUpRestoresOwnedUnlockablesAndConsumesOwnedConsumables() throws Exception {
		own("skin", GAME_KEYS.getPrivate());
		own("coins", GAME_KEYS.getPrivate());
		launch();
		setUpBilling();
		// The unlockable is restored and stays owned; the consumable is reported and consumed,
		// which removes it from Store.owned and leaves only skin.
		assertEquals(List.of("Shop.UnlockablePurchase(skin)", "Shop.ConsumablePurchase(coins)"), unity());
		assertEquals(List.of("skin"), new ArrayList<String>(Store.owned.keySet()));
		assertTrue(MainActivity.staticIsBillingSupported());
	}

	@Test
	public void ownedPurchaseThatDoesNotVerifyFailsTheQuery() throws Exception {
		own("skin", OTHER_KEYS.getPrivate());
		launch();
		setUpBilling();
		// The wrongly signed purchase makes the inventory query fail as a whole with no inventory,
		// so an error alert is shown, billing and inventory both read false, and nothing reaches
		// Unity.
		assertTrue(alert().startsWith("Error: Failed to query inventory"));
		assertFalse(MainActivity.staticIsBillingSupported());
		assertFalse(MainActivity.staticHasInventory());
		assertEquals(List.of(), unity());
	}

	@Test
	public void billingStateFollowsSetUpAndNeedsTheActivity() {
		// Each static accessor reaches the activity through MainActivity.instance; with it null,
		// each must throw a RuntimeException with this exact message.
		MainActivity.instance = null;
		assertEquals("Billing Activity not set", assertThrows(RuntimeException.class, MainActivity::staticIsBillingSupported).getMessage());
		assertEquals("Billing Activity not set", assertThrows(RuntimeException.class, MainActivity::staticHasInventory).getMessage());
		assertEquals("Billing Activity not set", assertThrows(RuntimeException.class, () -> MainActivity.staticHasProduct("skin")).getMessage());
		launch();
		setUpBilling();
		assertTrue(MainActivity.staticIsBillingSupported());
		assertTrue(MainActivity.staticHasInventory());
		assertTrue(MainActivity.staticHasProduct("skin"));
		// unlisted is neither in Store.listing nor passed at set-up, so the query gives it no
		// details.
		assertFalse(MainActivity.staticHasProduct("unlisted"));
	}

	@Test
	public void productPriceIsTheStoresListedPrice() {
		launch();
		setUpBilling();
		assertEquals("$1.99", MainActivity.staticGetProductPrice("coins"));
	}

	@Test
	public void unpaidPurchaseFails() {
		MainActivity activity = launch();
		setUpBilling();
		MainActivity.staticInitiatePurchase("skin");
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("skin", screen.intent.getStringExtra(IabHelper.ITEM_ID));
		// A cancel with no data yields no Purchase, so FailedPurchase carries null, an error alert
		// appears and nothing is owned.
		shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
		assertEquals(List.of("Shop.FailedPurchase(null)"), unity());
		assertTrue(alert().startsWith("Error: Error purchasing"));
		assertTrue(Store.owned.isEmpty());
	}

	@Test
	public void paidUnlockableIsUnlocked() throws Exception {
		buy("skin", GAME_KEYS.getPrivate());
		assertEquals(List.of("Shop.PurchaseSuccessful(skin)", "Shop.UnlockablePurchase(skin)"), unity());
		assertTrue(Store.owned.containsKey("skin"));
	}

	@Test
	public void paidConsumableIsConsumed() throws Exception {
		buy("coins", GAME_KEYS.getPrivate());
		assertEquals(List.of("Shop.PurchaseSuccessful(coins)", "Shop.ConsumablePurchase(coins)"), unity());
		assertTrue(Store.owned.isEmpty());
	}

	@Test
	public void purchaseThatDoesNotVerifyFails() throws Exception {
		buy("skin", OTHER_KEYS.getPrivate());
		// The helper rejects the signature but still passes the parsed purchase on, so
		// FailedPurchase names skin, unlike an unpaid one; a rejected purchase never enters
		// Store.owned.
		assertEquals(List.of("Shop.FailedPurchase(skin)"), unity());
		assertTrue(Store.owned.isEmpty());
	}

	@Test
	public void closingStopsTheLoadingAdAndDisposesBilling() {
		ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class, launchIntent()).setup();
		MainActivity activity = game.get();
		setUpBilling();
		MainActivity.staticInitiatePurchase("skin");
		IabHelper helper = activity.mHelper;
		MainActivity.AdvertisementOpportunity();
		game.destroy();
		// Idling after destroy would run a load that is still posted; none runs, so the ad stays
		// not ready and no second onReceiveAd is logged.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.interstitialAd.isReady());
		assertEquals(List.of("onReceiveAd", "onPresentScreen", "onDismissScreen"), adEvents());
		assertNull(activity.mHelper);
		// The disposed helper no longer holds the purchase listener, so a late result for the
		// pending purchase is refused.
		assertFalse(helper.handleActivityResult(MainActivity.RC_REQUEST, Activity.RESULT_CANCELED, null));
	}

	static Intent launchIntent() {
		return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.meldalix.killersnake");
	}

	static MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class, launchIntent()).setup().get();
	}

	static void setUpBilling() {
		// The key is GAME_KEYS's public key in X.509 encoding, as Base64 without line breaks,
		// which is the form IabHelper.verify decodes; skin is the only unlockable and coins the
		// only consumable.
		String publicKey = Base64.encodeToString(GAME_KEYS.getPublic().getEncoded(), Base64.NO_WRAP);
		MainActivity.staticInitializeInAppBilling(publicKey, new String[] {"skin"}, new String[] {"coins"}, "Shop");
	}

	// Buys a product, the store's purchase screen returning purchase data signed with the given key
	static void buy(String sku, PrivateKey signer) throws Exception {
		MainActivity activity = launch();
		setUpBilling();
		MainActivity.staticInitiatePurchase(sku);
		Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The payload is copied from the screen's intent, so the signed data carries whatever
		// payload the activity sent with the request.
		String data = purchaseData(sku, screen.getStringExtra(IabHelper.DEVELOPER_PAYLOAD));
		Intent paid = new Intent().putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, data).putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, sign(data, signer));
		shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, paid);
	}

	/**
	 * Puts a signed purchase straight into Store.owned, as if it had been bought before the game
	 * started; nothing checks it here, so a wrongly signed one is left for the inventory query to
	 * reject.
	 */
	static void own(String sku, PrivateKey signer) throws Exception {
		String data = purchaseData(sku, "sku:" + sku);
		Store.owned.put(sku, new Purchase(data, sign(data, signer)));
	}

	static String purchaseData(String sku, String payload) throws Exception {
		return new JSONObject().put("productId", sku).put("developerPayload", payload).toString();
	}

	/**
	 * Signs the exact UTF-8 bytes with SHA1withRSA and encodes the signature in Base64 without
	 * line breaks, as IabHelper.verify expects; changing the data after signing makes verification
	 * fail.
	 */
	static String sign(String data, PrivateKey key) throws Exception {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(key);
		signature.update(data.getBytes("UTF-8"));
		return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
	}

	/**
	 * Rethrows the checked exception as an AssertionError so that the static field initialiser can
	 * call this.
	 */
	static KeyPair keys() {
		try {
			return KeyPairGenerator.getInstance("RSA").generateKeyPair();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static List<String> unity() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
		return messages;
	}

	// What the ad reported to the activity
	static List<String> adEvents() {
		List<String> events = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MainActivity.TAG)) {
			// Other lines under the tag are skipped, so only callbacks such as onReceiveAd count.
			if (item.msg.startsWith("on")) events.add(item.msg);
		}
		return events;
	}

	static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
