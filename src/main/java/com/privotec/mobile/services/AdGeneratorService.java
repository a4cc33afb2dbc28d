/*
 * Shows banner-area ads. A background thread posts a message with what 3 to the main-thread
 * handler every mAdDisplayTime seconds. createButton builds an image button from a path, link and
 * bundle id, which it reads right after the native getHouseAd call. The 6-argument constructor
 * stores the activity, layout and handler in static fields shared by every instance and then
 * starts that thread. removeBannerAds ends the loop, after which one final what 11 message is
 * sent. Ad sizes follow the 728x90, 468x60 or 320x50 slots, chosen by screen width in
 * density-independent pixels.
 */
package com.privotec.mobile.services;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.inject.Singleton;
import com.privotec.mobile.services.di.DI;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

@Singleton
public class AdGeneratorService implements Runnable {
	/**
	 * Static, so each constructor that takes an activity replaces it for every instance.
	 */
	public static Activity mActivity;
	private static Handler mMainThreadHandler = null;

	private static RelativeLayout mRelativeView;
	/**
	 * Loop flag for run(). It is volatile so the loop sees the clear that removeBannerAds makes
	 * from another thread. Only the 6-argument constructor sets it to true.
	 */
	private static volatile Boolean mShowBannerAds = false;

	private String mCurrentHouseAdPath = null;
	private String mCurrentHouseAdLink = null;
	private String mCurrentHouseAdBundleId = null;

	private RepositoryService mRepositoryService = null;
	protected ConfigurationService mConfigurationService = null;
	private AppLauncherService mAppLauncherService = null;
	private AnalyticsService analyticsService;
	private Button mButton = null;

	/**
	 * Seconds between refresh messages in run().
	 */
	private int mAdDisplayTime = 20;
	private int mCount = 0;

	public AdGeneratorService() { }

	public AdGeneratorService(Activity ac) {
		mActivity = ac;
	}

	public AdGeneratorService(Activity ac, RelativeLayout relativeView, RepositoryService store, ConfigurationService conf, AppLauncherService appLauncherService, Handler mainThreadHandler) {	

		mMainThreadHandler = mainThreadHandler;
		mRelativeView = relativeView;

		mActivity = ac;

		mRepositoryService = store;
		mConfigurationService = conf;
		mAppLauncherService = appLauncherService;

		analyticsService = DI.getRootInjector().getInstance(AnalyticsService.class);

		mShowBannerAds = true;
		String adDisplayTime = mConfigurationService.get("adDisplayTime");
		if (adDisplayTime != null) {
			// A non-numeric setting makes Integer.parseInt throw NumberFormatException out of the
			// constructor before the thread starts.
			mAdDisplayTime = Integer.parseInt(adDisplayTime);
		}

		// Started last, after the handler and display time are set, because run() reads both at
		// once.
		Thread t = new Thread(this);
		t.start();
	}

	/**
	 * Returns null for null, empty or malformed input, so callers must check for null. Duplicates
	 * are kept, unlike in jsonArrayStringToSetArray.
	 */
	private List<String> jsonArrayStringToListArray(String jsonArrayString) { 
		List<String> list = null;
		if (jsonArrayString != null && jsonArrayString.length() != 0) {
			list = new ArrayList<String>();
			try {
				JSONArray jsonArray = new JSONArray(jsonArrayString);
				for (int i=0 ; i < jsonArray.length() ; i++)
				{
					list.add(jsonArray.getString(i));
				}
			} catch (JSONException e) {
				list = null;
			}
		}
		return list;
	}

	/**
	 * Returns null for a null or empty string and for malformed JSON, discarding any entries
	 * already added. Duplicates collapse, so ["a","a"] gives a one-element set.
	 */
	public static Set<String> jsonArrayStringToSetArray(String jsonArrayString) { 
		Set<String> set = null;
		if (jsonArrayString != null && jsonArrayString.length() != 0) {
			set = new HashSet<String>();
			try {
				JSONArray jsonArray = new JSONArray(jsonArrayString);
				for (int i=0 ; i < jsonArray.length() ; i++)
				{
					set.add(jsonArray.getString(i));
				}
			} catch (JSONException e) {
				set = null;
			}
		}
		return set;
	}

	/**
	 * Builds the layout for the image button. It is pinned to the top or bottom edge, then sized
	 * to the largest slot that fits the width, scaled by 0.7 in landscape, and centered with a
	 * left margin.
	 */
	protected RelativeLayout.LayoutParams getAdLayoutParams(DisplayMetrics metrics) {

		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT , RelativeLayout.LayoutParams.WRAP_CONTENT);

		String showAdsAtTop = mConfigurationService.get("showAdsAtTop");
		if (showAdsAtTop != null && showAdsAtTop.equals("yes")) {
			rlParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		}
		else {
			rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}

		float adsWidthRatio;
		if (mConfigurationService.get("orientation").equals("landscape")) {
			adsWidthRatio = 0.7f;
		} else {
			adsWidthRatio = 1.0f;
		}

		// Width in dp times the ratio picks the slot. A 2560-pixel landscape screen at density 2
		// gives 1280*0.7=896 > 728, so width 1456, height 180 and left margin (2560-1456)/2=552.
		if (728.0f < metrics.widthPixels/metrics.density*adsWidthRatio) { // This is the 728x90 (iab leaderboard) 
			rlParams.width =  (int)(728.0f * metrics.density);
			rlParams.height = (int)(90.0f * metrics.density);
			rlParams.leftMargin = (metrics.widthPixels - (int) (728.0f * metrics.density))/2;
		} else if (468.0f < metrics.widthPixels/metrics.density*adsWidthRatio) { // This is the 468x60 (iab banner)
			rlParams.width =  (int)(468.0f * metrics.density);
			rlParams.height = (int)(60.0f * metrics.density);
			rlParams.leftMargin = (metrics.widthPixels - (int) (468.0f * metrics.density))/2;
		} else { // This is the 320x50
			// A 1080-pixel portrait screen at density 3 gives 360 dp, below 468, so width 960,
			// height 150 and left margin 60.
			rlParams.width =  (int)(320.0f * metrics.density);
			rlParams.height = (int)(50.0f * metrics.density);
			rlParams.leftMargin = (metrics.widthPixels - (int) (320.0f * metrics.density))/2;
		}

		// Scaled scenes stretch the ad across the full width. This overrides the slot width and
		// centering margin but keeps the slot height.
		String scaleScene = mConfigurationService.get("scaleScene");
		if (scaleScene != null && scaleScene.equals("yes") ) {
			rlParams.width = metrics.widthPixels;
			rlParams.leftMargin = 0;
		}

		return rlParams;
	}

	public float getAdHeight() {

		DisplayMetrics metrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int size;
		if (metrics.widthPixels > metrics.heightPixels) 
			size = metrics.widthPixels;
		else
			size = metrics.heightPixels;

		// Unlike getAdLayoutParams, this uses the longer side and always the 0.7 ratio, so the
		// result does not change with rotation. The result is in dp: 1080x1920 at density 3 gives
		// 640*0.7=448, so 50.
		if (728.0f < size/metrics.density*0.7f) // This is the 728x90 (iab leaderboard) 
			return 90.0f;
		else if (468.0f < size/metrics.density*0.7f) // This is the 468x60 (iab banner)
			return 60.0f;
		else // This is the 320x50
			return 50.0f;
	}

	public float getAdWidth() {

		DisplayMetrics metrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int size;
		if (metrics.widthPixels > metrics.heightPixels) 
			size = metrics.widthPixels;
		else
			size = metrics.heightPixels;

		// Uses the same rule as getAdHeight, so the two describe the same slot.
		if (728.0f < size/metrics.density*0.7f) // This is the 728x90 (iab leaderboard) 
			return 728.0f;
		else if (468.0f < size/metrics.density*0.7f) // This is the 468x60 (iab banner)
			return 468.0f;
		else // This is the 320x50
			return 320.0f;
	}

	public float getDensity() {

		DisplayMetrics metrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		return metrics.density;
	}

	public void createButton(DisplayMetrics metrics) {
		// Removes the previous button so repeated calls replace it instead of stacking buttons.
		if (mButton != null) mRelativeView.removeView(mButton);

		mButton = new Button(mActivity);

		getHouseAd();

		// With no path the new button is never added, and the old one is already removed, so
		// nothing shows.
		if (mCurrentHouseAdPath != null && mCurrentHouseAdPath.length() != 0) {

			mButton.setBackgroundColor(Color.BLACK);

			// If the image fails to load, the black background set above stays visible.
			Drawable ownAd = Drawable.createFromPath(mCurrentHouseAdPath);
			if (ownAd != null) {
				mButton.setBackgroundDrawable(ownAd);
			}

			RelativeLayout.LayoutParams rlParams = getAdLayoutParams(metrics);

			mButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Only the 6-argument constructor sets the launcher; with any other
					// constructor, clicks do nothing.
					if (mAppLauncherService != null) {
						ActionUtilsWrapperJni jni = new ActionUtilsWrapperJni();
						// The scene index is read from native code at click time, not when the
						// button is created.
						int sceneIndex = jni.getSceneIndex();
						String sceneIndexStr = Integer.toString(sceneIndex);
						
						mAppLauncherService.OpenAppImpl(mCurrentHouseAdBundleId, mCurrentHouseAdLink, sceneIndex, false);
						
						analyticsService.logEventWithParam2(AnalyticsService.FLURRY_EVENT_OWN_ADS_BUTTON_CLICKED,
								AnalyticsService.FLURRY_PARAM_AD_IMAGE_NAME, mCurrentHouseAdLink,
								AnalyticsService.FLURRY_PARAM_PAGE_NUMBER, sceneIndexStr, false);
					}
				}
			});

			mRelativeView.addView(mButton, rlParams);
		}
	}

	public void removeButton() {
		if (mButton != null && mRelativeView != null)
			mRelativeView.removeView(mButton);
	}

	/**
	 * The base class provides no network banner and returns null; AdMobAdGeneratorService
	 * overrides this.
	 */
	public ViewGroup requestBannerAds(RelativeLayout adContainerLayout) {
		return null;
	}

	public void removeBannerAds() {
		// Clearing the flag ends run() only after its current sleep, so up to mAdDisplayTime
		// seconds pass before the what 11 message.
		mShowBannerAds = false;
		removeButton();
	}
	
	public void run() {
		while (mShowBannerAds) {
			try {
				Message message = new Message();
				message.what = 3;
				mMainThreadHandler.sendMessage(message);	
												
				Thread.sleep(mAdDisplayTime*1000);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Message message = new Message();
		message.what = 11;
		mMainThreadHandler.sendMessage(message);
	}

	public native void getHouseAd();
}
