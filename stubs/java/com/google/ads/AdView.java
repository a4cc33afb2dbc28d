/*
 * Stand-in for AdMob's old SDK (com.google.ads), which no registry serves: a banner view. No ad
 * service is reached; a load answers at once through the listener with an ad received.
 */
package com.google.ads;

import android.app.Activity;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {
	private AdListener mListener;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void loadAd(AdRequest request) {
		mListener.onReceiveAd(this);
	}

	public void stopLoading() {
	}
}
