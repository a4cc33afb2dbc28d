/*
 * Loads and shows a full-screen interstitial and reports each stage to native code through
 * mActionUtilsWrapperJni. The inherited mWaitingForInterstitialAd flag allows only one ad cycle at
 * a time. A request sets it, and only a failure or a dismissal that onResume observes clears it. A
 * dismissal is only recorded in onInterstitialDismissed. The close event is sent to native code on
 * the next onResume, once the activity is back in front.
 */
package com.privotec.mobile.services;

import android.app.Activity;
import android.util.Log;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

public class MoPubInterstitialAdGeneratorService extends InterstitialAdGeneratorService implements MoPubInterstitial.InterstitialAdListener {
	private final static String TAG = MoPubInterstitialAdGeneratorService.class.getName();
	MoPubInterstitial mMoPubInterstitial;
	/**
	 * Set on dismissal and consumed by onResume, so each dismissal triggers onInterstitialAdClose
	 * once.
	 */
	private boolean mInterstitialDismissed = false;

	public MoPubInterstitialAdGeneratorService(Activity activity, String interstitialAdKey) {
		mMoPubInterstitial = new MoPubInterstitial(activity, interstitialAdKey);
		mMoPubInterstitial.setInterstitialAdListener(this);
	}

	@Override
	public void onInterstitialDismissed(MoPubInterstitial interstitial) {
		Log.d(TAG, "onInterstitialDismissed");
		mInterstitialDismissed = true;
	}
		
	@Override
	public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errCode) {
		Log.d(TAG, "onInterstitialFailed with error: " + errCode);
		// Clearing the flag lets the next requestInterstitialAd start a new load. On success the
		// flag stays true until the dismissal is handled.
		mWaitingForInterstitialAd = false;
		mActionUtilsWrapperJni.onInterstitialAdReceived(false);
	}

	@Override
	public void onInterstitialLoaded(MoPubInterstitial interstitial) {
		Log.d(TAG, "onInterstitialLoaded");
		// The waiting flag is left set, so further requests are refused while the loaded ad is
		// waiting to be shown.
		mActionUtilsWrapperJni.onInterstitialAdReceived(true);
	}
	@Override
	public void onInterstitialShown(MoPubInterstitial interstitial) {
		Log.d(TAG, "onInterstitialShown");
	}
	
	@Override
	public void onResume(){
		Log.d(TAG, "onResume mInterstitialDismissed: " + mInterstitialDismissed);
	    if (mInterstitialDismissed) {
	        mInterstitialDismissed = false;
	        mWaitingForInterstitialAd = false;
	        mActionUtilsWrapperJni.onInterstitialAdClose();
	    }
	}
	
	@Override
	public boolean requestInterstitialAd(){
		boolean requested = false;
		Log.d(TAG, "requestNewInterstitialAd mWaitingForInterstitialAd: " + mWaitingForInterstitialAd);
		// For example, a first call loads and returns true. A second call made before failure or
		// dismissal returns false without loading.
		if (!mWaitingForInterstitialAd) {
			mMoPubInterstitial.load();
			mWaitingForInterstitialAd = true;
			// Clears a leftover dismissal so that a later onResume does not report a close for the
			// new ad.
			mInterstitialDismissed = false;
			requested = true;
		}
		return requested;
	}

	@Override
    public void showInterstitialAd()  {
		Log.d(TAG, "showInterstitialAd");
		mMoPubInterstitial.show();
    }

}
