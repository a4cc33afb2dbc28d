/*
 * Stand-in for MoPub's old SDK (com.mopub.mobileads), which no registry serves: a banner view. No
 * ad service is reached; a load answers at once through the loaded listener.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {
	public interface OnAdLoadedListener {
		void OnAdLoaded(MoPubView mpv);
	}

	public interface OnAdFailedListener {
		void OnAdFailed(MoPubView mpv);
	}

	public interface OnAdWillLoadListener {
		void OnAdWillLoad(MoPubView mpv, String url);
	}

	public interface OnAdPresentedOverlayListener {
		void OnAdPresentedOverlay(MoPubView mpv);
	}

	public interface OnAdClosedListener {
		void OnAdClosed(MoPubView mpv);
	}

	private OnAdLoadedListener mOnAdLoadedListener;
	private OnAdFailedListener mOnAdFailedListener;

	public MoPubView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd() {
		mOnAdLoadedListener.OnAdLoaded(this);
	}

	public void setOnAdLoadedListener(OnAdLoadedListener listener) {
		mOnAdLoadedListener = listener;
	}

	// No load fails here, but a test can answer a failure through this listener.
	public void setOnAdFailedListener(OnAdFailedListener listener) {
		mOnAdFailedListener = listener;
	}

	// No overlay opens and no ad closes here, so these listeners are never called.

	public void setOnAdWillLoadListener(OnAdWillLoadListener listener) {
	}

	public void setOnAdPresentedOverlayListener(OnAdPresentedOverlayListener listener) {
	}

	public void setOnAdClosedListener(OnAdClosedListener listener) {
	}
}
