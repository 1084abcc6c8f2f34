// Stand-in for the ad network SDK's full-screen ad. There is no ad network here: every load is filled,
// later on the main looper, and a shown ad is closed at once, as no ad page is drawn.
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable load = new Runnable() {
		public void run() {
			ready = true;
			listener.onReceiveAd(InterstitialAd.this);
		}
	};
	private AdListener listener;
	private boolean ready;

	/**
	 * The activity and ad unit id are ignored; the SDK's ad requests ads for that unit.
	 */
	public InterstitialAd(Activity activity, String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		handler.post(load);
	}

	public boolean isReady() {
		return ready;
	}

	public void show() {
		if (!ready) return;
		ready = false;
		listener.onPresentScreen(this);
		listener.onDismissScreen(this);
	}

	public void stopLoading() {
		handler.removeCallbacks(load);
	}
}
