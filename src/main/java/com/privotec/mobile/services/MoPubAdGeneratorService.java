/*
 * Keeps one banner view for a Cocos2d-x activity and moves it in and out of a container supplied
 * by the caller. The constructor creates the view disabled and then attaches listeners. Whether
 * the view is enabled records whether it is currently attached, so each of requestBannerAds and
 * removeBannerAds acts only from the opposite state. Load and failure callbacks set
 * Cocos2dxActivity.mFailedToGetAd and post a message to Cocos2dxActivity.mHandler, which is how
 * results reach the game side.
 */
package com.privotec.mobile.services;

import android.app.Activity;
import android.graphics.Color;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mopub.mobileads.MoPubView;

import org.cocos2dx.lib.Cocos2dxActivity;

public class MoPubAdGeneratorService extends AdGeneratorService {
	
	/**
	 * The view is created once and reused across every request/remove cycle.
	 */
	private MoPubView mAdView;
	
	 /**
	  * mActivity must be set before requestBannerAds reads it. Listeners are added after initAds
	  * because they are registered on mAdView.
	  */
	 public MoPubAdGeneratorService(ConfigurationService configurationService, Activity ac, String adKey) {
		mActivity = ac;
		mConfigurationService = configurationService;
		initAds(ac, adKey);
		addAdsListeners();	 
	 }
	
	private void initAds(Activity ac, String adKey){
		
		mAdView = new MoPubView(ac);
		mAdView.setAdUnitId(adKey); 
	    // Starting disabled lets the first requestBannerAds call pass its isEnabled() == false
	    // check and attach the view.
	    mAdView.setEnabled(false); 
	}
	 
	    @Override
	    public void removeBannerAds(){
	    	if (mAdView != null ){
	    		// Only an enabled view has been added to a container, so getParent() is non-null
	    		// here. A second call finds the view disabled and does nothing.
	    		if (mAdView.isEnabled() == true){
	    			mAdView.setEnabled(false);
	    			// Detached, so that the next requestBannerAds call can add it again.
	    			((ViewGroup) mAdView.getParent()).removeView(mAdView);
	    		}
	    	}
	    }
	    
	    @Override
	    public ViewGroup requestBannerAds(RelativeLayout adContainerLayout){
	    	// Without this guard a repeat call would add a view that already has a parent, which
	    	// ViewGroup.addView rejects.
	    	if (mAdView.isEnabled() == false){
	    		DisplayMetrics metrics = new DisplayMetrics();
		        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		        RelativeLayout.LayoutParams rlParams = getAdLayoutParams(metrics);
		        mAdView.setBackgroundColor(Color.BLACK);
		        adContainerLayout.addView(mAdView, rlParams);
		        mAdView.setEnabled(true);
		        mAdView.loadAd();
		    }
	        
	    	// The same view is returned whether it was attached by this call or by an earlier one.
	    	return mAdView;
	    }

	@Override
	public void createButton(DisplayMetrics metrics) {

	}

	@Override
	public void removeButton() {

	}


	private void addAdsListeners(){
		mAdView.setOnAdLoadedListener(new MoPubView.OnAdLoadedListener() {
			@Override
			public void OnAdLoaded(MoPubView mpv) {
				if(Cocos2dxActivity.LOG_ENABLE) System.out.println("ADS(MainActivity::onAdLoaded)");
				// Load and failure both send a message with what = 13, so the receiver can only
				// tell them apart through this flag. That is why the flag is set before
				// sendMessage.
				Cocos2dxActivity.mFailedToGetAd = false;
	            Message message = new Message();	
	            message.what = 13;
	        	Cocos2dxActivity.mHandler.sendMessage(message);
			}
		});

		mAdView.setOnAdFailedListener(new MoPubView.OnAdFailedListener() {
			@Override
			public void OnAdFailed(MoPubView mpv) {
				if(Cocos2dxActivity.LOG_ENABLE) System.out.println("ADS(MainActivity::onAdFailed: moPub)");
				Cocos2dxActivity.mFailedToGetAd = true;
	            Message message = new Message();	
	            message.what = 13;
	        	Cocos2dxActivity.mHandler.sendMessage(message);
			}
		});
		
		mAdView.setOnAdWillLoadListener(new MoPubView.OnAdWillLoadListener() {
			@Override
			public void OnAdWillLoad(MoPubView mpv, String url) {
				if(Cocos2dxActivity.LOG_ENABLE) System.out.println("ADS(MainActivity::onAdWillLoad: " + url + ")");
			}
		});
		
		mAdView.setOnAdPresentedOverlayListener(new MoPubView.OnAdPresentedOverlayListener() {
			@Override
			public void OnAdPresentedOverlay(MoPubView mpv) {
				if(Cocos2dxActivity.LOG_ENABLE) System.out.println("ADS(MainActivity::onAdPresentedOverlay)");
			}
		});
		
		mAdView.setOnAdClosedListener(new MoPubView.OnAdClosedListener() {
			@Override
			public void OnAdClosed(MoPubView mpv) {
				if(Cocos2dxActivity.LOG_ENABLE) System.out.println("ADS(MainActivity::onAdClosed)");
			}
		});
	}


}
