/*
 * Loads and shows a single Google Mobile Ads interstitial and reports its lifecycle to native
 * code. requestInterstitialAd starts a load on the UI thread and sets a waiting flag that blocks
 * further requests. The flag is cleared only when a load fails or a shown ad is closed. Load
 * success or failure is reported through onInterstitialAdReceived, and showInterstitialAd displays
 * the loaded ad. onPresentScreen marks the ad as shown so that onResume can report the close.
 */
package com.privotec.mobile.services;

import android.app.Activity;
import android.util.Log;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;

public class AdMobInterstitialAdGeneratorService extends InterstitialAdGeneratorService
		implements AdListener {

	private static final String TAG = AdMobInterstitialAdGeneratorService.class.getName();

	private InterstitialAd mInterstitial;
	/**
	 * Set in onPresentScreen and cleared in onResume, so onInterstitialAdClose fires only after an
	 * ad actually appeared.
	 */
	private boolean mInterstitialIsShown = false;

	public AdMobInterstitialAdGeneratorService(Activity activity, String interstitialAdKey) {
		Log.d(TAG, "AdMobInterstitialAdGeneratorService interstitialAdKey: " + interstitialAdKey);
		mActivity = activity;
		mInterstitial = new InterstitialAd(activity, interstitialAdKey);
		mInterstitial.setAdListener(this);
	}

	// AdListener

	@Override
	public void onDismissScreen(Ad ad) {
		Log.d(TAG, "onDismissScreen");
		// Reports the close once, whichever of this and the activity's resume comes first.
		onResume();
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errCode) {
		Log.d(TAG, "onInterstitialFailed with error: " + errCode);
		// Clearing the flag lets the next requestInterstitialAd start a new load.
		mWaitingForInterstitialAd = false;
		mActionUtilsWrapperJni.onInterstitialAdReceived(false);		
	}

	@Override
	public void onLeaveApplication(Ad ad) {
		Log.d(TAG, "onLeaveApplication");
	}

	@Override
	public void onPresentScreen(Ad ad) {
		Log.d(TAG, "onPresentScreen");
		mInterstitialIsShown = true;
	}

	@Override
	public void onReceiveAd(Ad ad) {
		Log.d(TAG, "onReceiveAd");
		// The waiting flag stays set here, so no new load starts until the ad is shown and closed.
		mActionUtilsWrapperJni.onInterstitialAdReceived(true);
	}

	private void loadAd() {
		// The load is posted to the UI thread and runs later, so the catch in
		// requestInterstitialAd sees only failures to post.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				AdRequest adRequest = new AdMobRequestWrapper();
				mInterstitial.loadAd(adRequest);
			}
		});
	}

	// InterstitialAdGeneratorService

	@Override
	public void onResume() {
		Log.d(TAG, "onResume mInterstitialIsShown: " + mInterstitialIsShown);
		// Check if interstitial is shown and is dismissed.
		if (mInterstitialIsShown) { 
			mInterstitialIsShown = false;
			mWaitingForInterstitialAd = false;
			mActionUtilsWrapperJni.onInterstitialAdClose();
		}
	}

	@Override
	public boolean requestInterstitialAd() {
		boolean ret = false;
		Log.d(TAG, "requestNewInterstitialAd mWaitingForInterstitialAd: " + mWaitingForInterstitialAd);

		if (!mWaitingForInterstitialAd) {	
			try {
				loadAd();
				mWaitingForInterstitialAd = true;
				ret = true;
			} catch(Exception e) {
				Log.d(TAG, "requestNewInterstitialAd exception: " + e.getMessage());
			}
		}
		return ret;
	}

	@Override
	public void showInterstitialAd() {
		Log.d(TAG, "showInterstitialAd");
		mInterstitial.show();
	}
}
