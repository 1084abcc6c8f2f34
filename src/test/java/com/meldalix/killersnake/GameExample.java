/*
 * Drives the game once from launch to close under Robolectric, printing what each call returns
 * instead of asserting it. It launches MainActivity from the package's launcher intent, fills the
 * stub store's listing, sets up billing with a fresh key, starts and cancels a purchase, takes an
 * ad opportunity and opens the Facebook page, then destroys the activity.
 */
package com.meldalix.killersnake;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.example.android.trivialdrivesample.util.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.security.KeyPairGenerator;

// Plays the host's part: Android launches the game, the store lists its products, and the game's scripts make their
// calls. Run it with: mvn test -Dtest=GameExample -Drobolectric.logging=stdout
@RunWith(RobolectricTestRunner.class)
public class GameExample {
	@Test
	public void play() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.meldalix.killersnake");
		ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class, launch).setup();
		MainActivity activity = game.get();

		Store.listing.put("snake_skin", "$0.99");
		Store.listing.put("gold_coins", "$1.99");
		Store.listing.put("level_pack", "$2.99");

		// The game's public key; no purchase here is signed with its private key, so none is paid
		String publicKey = Base64.encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
		// snake_skin is passed as the unlockable and gold_coins as the consumable; level_pack is
		// listed but passed as neither, and Shop is the game object that billing messages name.
		MainActivity.staticInitializeInAppBilling(publicKey, new String[] {"snake_skin"}, new String[] {"gold_coins"}, "Shop");
		System.out.println("staticIsBillingSupported() = " + MainActivity.staticIsBillingSupported());
		System.out.println("staticHasInventory() = " + MainActivity.staticHasInventory());
		System.out.println("staticHasProduct(\"snake_skin\") = " + MainActivity.staticHasProduct("snake_skin"));
		System.out.println("staticGetProductPrice(\"gold_coins\") = " + MainActivity.staticGetProductPrice("gold_coins"));

		MainActivity.staticInitiatePurchase("snake_skin");
		// The purchase screen is read back here, and the result must be given for this same intent
		// so that Robolectric hands it to the activity with the request code it used.
		Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
		System.out.println("The store's purchase screen opens: " + screen + " " + screen.getExtras());
		shadowOf(activity).receiveResult(screen, Activity.RESULT_CANCELED, null); // unpaid

		MainActivity.AdvertisementOpportunity();

		MainActivity.displayFacebookPage("Menu");
		System.out.println("The browser opens: " + shadowOf(activity).getNextStartedActivity());

		// Destroying stops the ad still loading and disposes billing, as
		// closingStopsTheLoadingAdAndDisposesBilling checks.
		game.destroy();
	}
}
