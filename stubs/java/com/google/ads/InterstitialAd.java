/*
 * Stand-in for AdMob's old SDK (com.google.ads), which no registry serves: a full-screen ad. No ad
 * service is reached; a load answers at once with an ad received, and show() reports it presented.
 */
package com.google.ads;

import android.app.Activity;

public class InterstitialAd implements Ad {
	private AdListener mListener;

	public InterstitialAd(Activity activity, String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void loadAd(AdRequest request) {
		mListener.onReceiveAd(this);
	}

	public void show() {
		mListener.onPresentScreen(this);
	}
}
