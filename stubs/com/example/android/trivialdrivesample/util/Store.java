// Stand-in for the Google Play store behind the billing helper: its state outlives a helper, as the store lives
// outside the app. Whoever plays the store fills the listing; a purchase is owned only once it has verified.
package com.example.android.trivialdrivesample.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class Store {
	/** Product id to its listed price. */
	public static final Map<String, String> listing = new LinkedHashMap<String, String>();
	/** Product id to the purchase held as owned. */
	public static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
}
