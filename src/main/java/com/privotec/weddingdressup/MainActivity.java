/*
 * Game launcher built on the Cocos2dx engine activity. onCreate builds or reuses the root injector
 * and sets a RelativeLayout as the content view to hold banners. It also installs a main-looper
 * Handler that turns message codes into banner-button and scene-scaling actions. It then reads
 * adProvider: "mopub" selects MoPub, "house" selects the house AdGeneratorService, and any other
 * value, including a missing one, selects AdMob. Only MoPub and AdMob also get an interstitial
 * provider. Last, it creates, initialises and starts the in-app purchase service. The engine
 * overrides applyAds, isPurchasedImpl and purchase delegate to these services, and onResume
 * forwards to the interstitial provider when one exists.
 */
package com.privotec.weddingdressup;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

import com.google.inject.Injector;
import com.privotec.mobile.services.ActionUtilsWrapperJni;
import com.privotec.mobile.services.AdGeneratorService;
import com.privotec.mobile.services.AdMobAdGeneratorService;
import com.privotec.mobile.services.AdMobInterstitialAdGeneratorService;
import com.privotec.mobile.services.AppLauncherService;
import com.privotec.mobile.services.ConfigurationService;
import com.privotec.mobile.services.InterstitialAdGeneratorService;
import com.privotec.mobile.services.MoPubAdGeneratorService;
import com.privotec.mobile.services.MoPubInterstitialAdGeneratorService;
import com.privotec.mobile.services.RepositoryService;
import com.privotec.mobile.services.XmlService;
import com.privotec.mobile.services.billing.InAppPurchaseServiceBase;
import com.privotec.mobile.services.di.DI;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The launcher: creates the ad and purchase services that the settings name and joins them to the
 * engine's activity.
 */
public class MainActivity extends Cocos2dxActivity {
	/**
	 * The banner container, created in onCreate and handed to the ad services, so it exists before
	 * any applyAds call.
	 */
	private RelativeLayout mAdLayout;
	private AdGeneratorService mAdGeneratorService;
	/**
	 * Stays null under the house provider, which is why onResume checks it.
	 */
	private InterstitialAdGeneratorService mInterstitialAdGeneratorService = null;
	private InAppPurchaseServiceBase mInAppPurchaseService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Injector injector = DI.createInjector(getApplicationContext());
		// XmlService uses this activity to show its error dialog when the purchase plist cannot be
		// parsed.
		XmlService.setMainActivity(this);

		mAdLayout = new RelativeLayout(this);
		setContentView(mAdLayout);

		// Bound to the main looper, so messages sent from any thread change views on the UI
		// thread.
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 3:
					DisplayMetrics metrics = new DisplayMetrics();
					// Button size depends on the current display metrics, read when the message
					// arrives.
					getWindowManager().getDefaultDisplay().getMetrics(metrics);
					mAdGeneratorService.createButton(metrics);
					break;
				case 11:
					mAdGeneratorService.removeButton();
					break;
				case 13:
					// Tells the game whether a banner arrived.
					if (mFailedToGetAd) {
						new ActionUtilsWrapperJni().scaleSceneToFullScreen();
					} else {
						new ActionUtilsWrapperJni().scaleScene();
					}
					break;
				}
			}
		};

		// The ad size that the game reads comes from this activity's screen.
		AdGeneratorService.mActivity = this;
		ConfigurationService conf = injector.getInstance(ConfigurationService.class);
		String adProvider = conf.get("adProvider");
		// Calling equals on the literal keeps a missing setting (null) from throwing and sends it
		// to the AdMob branch.
		if ("mopub".equals(adProvider)) {
			// A key absent from the configuration reaches the constructor as null.
			mAdGeneratorService = new MoPubAdGeneratorService(conf, this, conf.get("adKey"));
			mInterstitialAdGeneratorService = new MoPubInterstitialAdGeneratorService(this, conf.get("interstitialAdKey"));
		} else if ("house".equals(adProvider)) {
			// Only the house service gets the layout, the repository, the launcher and the
			// handler, which it uses to post its own button messages.
			mAdGeneratorService = new AdGeneratorService(this, mAdLayout, injector.getInstance(RepositoryService.class), conf,
					injector.getInstance(AppLauncherService.class), mHandler);
		} else {
			mAdGeneratorService = new AdMobAdGeneratorService(conf, this, conf.get("adKey"));
			mInterstitialAdGeneratorService = new AdMobInterstitialAdGeneratorService(this, conf.get("interstitialAdKey"));
		}

		mInAppPurchaseService = injector.getInstance(InAppPurchaseServiceBase.class);
		// init receives this activity before start.
		mInAppPurchaseService.init(this);
		mInAppPurchaseService.start(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Null under the house provider.
		if (mInterstitialAdGeneratorService != null) {
			mInterstitialAdGeneratorService.onResume();
		}
	}

	@Override
	public void applyAds(boolean show) {
		if (show) {
			// Banners always go into mAdLayout.
			mAdGeneratorService.requestBannerAds(mAdLayout);
		} else {
			mAdGeneratorService.removeBannerAds();
		}
	}

	@Override
	public boolean isPurchasedImpl(String productId) {
		return mInAppPurchaseService.isPurchasedImpl(productId);
	}

	@Override
	public void purchase() {
		mInAppPurchaseService.purchaseImpl();
	}
}
