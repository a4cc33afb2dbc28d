package com.privotec.mobile.services;

import android.app.Activity;

/**
 * A full-screen ad provider. Only one ad is requested at a time: mWaitingForInterstitialAd stays
 * set from a request until the ad fails or is closed.
 */
public abstract class InterstitialAdGeneratorService {
	protected Activity mActivity;
	protected ActionUtilsWrapperJni mActionUtilsWrapperJni = new ActionUtilsWrapperJni();
	protected boolean mWaitingForInterstitialAd = false;

	public abstract void onResume();

	public abstract boolean requestInterstitialAd();

	public abstract void showInterstitialAd();
}
