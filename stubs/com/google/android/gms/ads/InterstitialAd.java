// Stand-in for Google Mobile Ads' full-screen ad, which no registry here serves: loadAd makes it
// ready at once, and show() uses it up and reports it closed to the listener at once.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	private boolean loaded = false;
	private AdListener listener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
		loaded = true;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		System.out.println("[ads stand-in] interstitial shown");
		loaded = false;
		if (listener != null)
			listener.onAdClosed();
	}
}
