/*
 * Replaces the base class's image button with a Google Mobile Ads AdView banner. initAds builds a
 * disabled AdView sized by the same longer-side rule as getAdWidth. requestBannerAds enables the
 * view, starts a load and attaches it to a container, and removeBannerAds stops and detaches it.
 * The view's enabled flag records whether it is attached. Load results reach the game through
 * Cocos2dxActivity: a shared failure flag is set, and a what 13 message is sent either way.
 */
package com.privotec.mobile.services;

import android.app.Activity;
import android.graphics.Color;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AdMobAdGeneratorService extends AdGeneratorService implements AdListener {
	
	private AdView mAdView;
	
	/**
	 * Runs the no-argument base constructor, so no refresh thread starts. The base class's static
	 * activity, layout and handler are left as they were.
	 */
	public AdMobAdGeneratorService(ConfigurationService conf, Activity ac, String adKey){
		mConfigurationService = conf;
		
		initAds(ac, adKey);
	}
	
	private void initAds(Activity ac, String adKey) {
		DisplayMetrics metrics = new DisplayMetrics();
		ac.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int size;
		if (metrics.widthPixels > metrics.heightPixels) 
			size = metrics.widthPixels;
		else
			size = metrics.heightPixels;

		// Longer side in dp times 0.7: 1920x1080 at density 2 gives 672, above 468 but below 728,
		// so IAB_BANNER.
		if (728.0f < size/metrics.density*0.7f) // This is the 728x90
			mAdView = new AdView(ac, AdSize.IAB_LEADERBOARD, adKey);
		else if (468.0f < size/metrics.density*0.7f) // This is the 468x60
			mAdView = new AdView(ac, AdSize.IAB_BANNER, adKey);
		else
			mAdView = new AdView(ac, AdSize.BANNER, adKey);

		// Disabled means not attached; requestBannerAds relies on this starting state.
		mAdView.setEnabled(false);
		mAdView.setAdListener(this);
	}
	
	@Override
	public void removeBannerAds() {
		if (mAdView != null && mAdView.isEnabled()) {
			mAdView.stopLoading();
			mAdView.setEnabled(false);
			// Detached, so that the next requestBannerAds() can add it again.
			((ViewGroup) mAdView.getParent()).removeView(mAdView);
		}
	}
	
	@Override
	public ViewGroup requestBannerAds(RelativeLayout adContainerLayout) {

		// Prevents adding the view twice; a second call just returns the attached view.
		if (!mAdView.isEnabled()) {
			mAdView.setEnabled(true);
		
			AdRequest adRequest = new AdMobRequestWrapper();
	
			mAdView.loadAd(adRequest);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT , RelativeLayout.LayoutParams.WRAP_CONTENT);

			String showAdsAtTop = mConfigurationService.get("showAdsAtTop");
			if (showAdsAtTop != null && showAdsAtTop.equals("yes")) {
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}
			else {
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
	
			String scaleScene = mConfigurationService.get("scaleScene");
			if (scaleScene != null && scaleScene.equals("yes") ) {
				// A black background fills the full-width row used for scaled scenes.
				mAdView.setBackgroundColor(Color.BLACK);
			}
			
			adContainerLayout.addView(mAdView, lp);
		}
		
		return mAdView;
	}
	
	/**
	 * Empty overrides keep the base class's image button from being created or removed for this ad
	 * type.
	 */
	@Override
	public void createButton(DisplayMetrics metrics) {
		
	}
	
	@Override
	public void removeButton() {
		
	}
		
	@Override
	public void onReceiveAd(Ad ad) {
		if (Cocos2dxActivity.LOG_ENABLE)
			System.out.println("ADS(MainActivity::onReceiveAd)");
		
	    // Success and failure send the same message, and handlers tell them apart by this flag, so
	    // it must be set before sending.
	    Cocos2dxActivity.mFailedToGetAd = false;
	    
	    Message message = new Message();
		message.what = 13;
		Cocos2dxActivity.mHandler.sendMessage(message);	
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
		if (Cocos2dxActivity.LOG_ENABLE)
			System.out.println("ADS(MainActivity::onFailedToReceiveAd: " + error.toString() + ")");
		
		Cocos2dxActivity.mFailedToGetAd = true;

		Message message = new Message();
		message.what = 13;
		Cocos2dxActivity.mHandler.sendMessage(message);	
	}

	@Override
	public void onPresentScreen(Ad ad) {
		if (Cocos2dxActivity.LOG_ENABLE)
			System.out.println("ADS(MainActivity::onPresentScreen)");
	}

	@Override
	public void onDismissScreen(Ad ad) {
		if (Cocos2dxActivity.LOG_ENABLE)
			System.out.println("ADS(MainActivity::onDismissScreen)");	
	}

	@Override
	public void onLeaveApplication(Ad ad) {
		if (Cocos2dxActivity.LOG_ENABLE)
			System.out.println("ADS(MainActivity::onLeaveApplication)");			
	}
}
