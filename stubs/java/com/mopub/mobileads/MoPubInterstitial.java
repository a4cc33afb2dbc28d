/*
 * Stand-in for MoPub's old SDK (com.mopub.mobileads), which no registry serves: a full-screen ad.
 * No ad service is reached; a load answers at once with an ad loaded, and show() reports it shown.
 */
package com.mopub.mobileads;

import android.app.Activity;

public class MoPubInterstitial {
	public interface InterstitialAdListener {
		void onInterstitialLoaded(MoPubInterstitial interstitial);

		void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

		void onInterstitialShown(MoPubInterstitial interstitial);

		void onInterstitialDismissed(MoPubInterstitial interstitial);
	}

	private InterstitialAdListener mListener;

	public MoPubInterstitial(Activity activity, String adUnitId) {
	}

	public void setInterstitialAdListener(InterstitialAdListener listener) {
		mListener = listener;
	}

	public void load() {
		mListener.onInterstitialLoaded(this);
	}

	public void show() {
		mListener.onInterstitialShown(this);
	}
}
