/*
 * Stand-in for AdMob's old SDK (com.google.ads), which no registry serves: a banner view, shown as a
 * plain grey banner of its AdSize. No ad service is reached; a load answers at once through the
 * listener with an ad received.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {
	private AdListener mListener;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		setMinimumWidth((int) (adSize.mWidth * density));
		setMinimumHeight((int) (adSize.mHeight * density));
		setBackgroundColor(Color.GRAY);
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
