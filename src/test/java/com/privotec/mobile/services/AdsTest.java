/*
 * Robolectric tests for the ad path. Each test resets the app through TestApp, picks adProvider
 * and starts MainActivity. It then drives the banner or interstitial service the activity built
 * and checks the view tree, started intents, log lines and the calls recorded by the NativeGame
 * stub. Coverage includes the house ad button, both branches of AppLauncherService, banner failure
 * handling for AdMob and MoPub, one-at-a-time interstitial loading, and banner size and placement
 * from screen width, density and settings. Private fields are read by reflection, so renaming
 * mAdGeneratorService, mInterstitialAdGeneratorService or mOnAdFailedListener breaks these tests.
 */
package com.privotec.mobile.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.ads.AdRequest;
import com.google.inject.Injector;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.privotec.weddingdressup.MainActivity;
import com.privotec.weddingdressup.TestApp;

import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import stubs.NativeGame;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	private Injector injector;
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() {
		// Each test starts from the state TestApp.reset builds and uses the injector it returns.
		injector = TestApp.reset();
	}

	@After
	public void tearDown() {
		// Ends the house ad's refresh thread.
		new AdGeneratorService().removeBannerAds();
	}

	/**
	 * The provider must be set before start, because MainActivity.onCreate reads adProvider only
	 * once. The controller is kept for the pause/resume cycles in the interstitial tests.
	 */
	private MainActivity start(String adProvider) {
		TestApp.setting("adProvider", adProvider);
		controller = TestApp.start();
		return controller.get();
	}

	private ViewGroup adLayout(MainActivity activity) {
		// The content view's first child is the RelativeLayout that MainActivity passed to
		// setContentView, which holds the banners.
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private <T> T field(Object object, String name) {
		// Reads a private field by name. The return type is inferred from the variable it is
		// assigned to.
		return ReflectionHelpers.getField(object, name);
	}

	@Test
	public void houseAdButtonShowsTheGamesAdOpensItsLinkAndGoesAwayOnRemove() throws Exception {
		TestApp.setting("adDisplayTime", "1");
		// resolveFilename copies the asset into the files dir, giving the house ad a real image
		// path.
		NativeGame.houseAdPath = injector.getInstance(RepositoryService.class).resolveFilename("platform/camera/bar.png");
		NativeGame.houseAdLink = "market://details?id=com.example.other";
		NativeGame.houseAdBundleId = "com.example.other";
		NativeGame.sceneIndex = 4;
		MainActivity activity = start("house");
		ViewGroup layout = adLayout(activity);
		// The button is added asynchronously, so the test waits until the layout has a child.
		TestApp.idleUntil(() -> layout.getChildCount() > 0);

		Button button = (Button) layout.getChildAt(0);
		// At density 1 the button is 320 by 50 pixels, the same 320, 50 and 1 that the service
		// reports as ad width, height and density.
		assertEquals(320, button.getLayoutParams().width);
		assertEquals(50, button.getLayoutParams().height);
		AdGeneratorService service = field(activity, "mAdGeneratorService");
		assertEquals(Arrays.asList(320f, 50f, 1f), Arrays.asList(service.getAdWidth(), service.getAdHeight(), service.getDensity()));

		// Cleared so the analytics line from this click is the first entry.
		ShadowLog.clear();
		button.performClick();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(NativeGame.houseAdLink, opened.getDataString());
		// com.example.other has no launch intent, so the launcher falls back to the VIEW link. The
		// click logs scene index 4 as PageNumber.
		assertTrue(ShadowLog.getLogsForTag("AnalyticsService").get(0).msg.contains("PageNumber=4"));

		// Removal empties the layout at once.
		activity.applyAds(false);
		assertEquals(0, layout.getChildCount());
		// Sleeps past the one-second display time and drains the main looper, to show no refresh
		// puts the button back.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, layout.getChildCount());
	}

	@Test
	public void appLauncherStartsAnInstalledAppElseOpensTheLink() {
		// Registers a launcher activity for com.example.installed so getLaunchIntentForPackage
		// finds it. com.example.absent has none and takes the link branch.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.installed");
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.example.installed";
		info.activityInfo.name = "com.example.installed.Main";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launch, info);
		AppLauncherService launcher = injector.getInstance(AppLauncherService.class);

		launcher.OpenAppImpl("com.example.installed", "market://details?id=com.example.installed", 0, false);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.example.installed.Main", started.getComponent().getClassName());

		launcher.OpenAppImpl("com.example.absent", "market://details?id=com.example.absent", 0, false);
		assertEquals("market://details?id=com.example.absent", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
	}

	/** After a failure answered through the listener: the game was told, then the banner stops and loads again. */
	private void assertFailureToldThenStopsAndLoadsAgain(MainActivity activity, View adView) {
		// Drains the main looper so the message posted by the failure listener is handled.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Cocos2dxActivity.mFailedToGetAd);
		// The calls at indexes 2 and 3 must be scaleScene followed by scaleSceneToFullScreen. The
		// earlier entries are not checked.
		assertEquals(Arrays.asList("scaleScene()", "scaleSceneToFullScreen()"), NativeGame.calls.subList(2, 4));

		ViewGroup layout = adLayout(activity);
		activity.applyAds(false);
		// Removing disables the ad view and detaches it. Requesting again re-adds the same view
		// and clears the failure flag, and the next native call is scaleScene.
		assertFalse(adView.isEnabled());
		assertEquals(0, layout.getChildCount());
		activity.applyAds(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(adView, layout.getChildAt(0));
		assertFalse(Cocos2dxActivity.mFailedToGetAd);
		assertEquals("scaleScene()", NativeGame.calls.get(4));
	}

	@Test
	public void adMobBannerReportsItsAnswerStopsAndLoadsAgain() {
		MainActivity activity = start("admob");
		AdMobAdGeneratorService service = field(activity, "mAdGeneratorService");
		// Calls the AdMob listener method directly with a null ad and NO_FILL, as an empty
		// response would.
		service.onFailedToReceiveAd(null, AdRequest.ErrorCode.NO_FILL);
		assertFailureToldThenStopsAndLoadsAgain(activity, adLayout(activity).getChildAt(0));
	}

	@Test
	public void moPubBannerReportsItsAnswerStopsAndLoadsAgain() {
		MainActivity activity = start("mopub");
		MoPubView adView = (MoPubView) adLayout(activity).getChildAt(0);
		// MoPub's failure path is reached through the listener stored in the view's private
		// mOnAdFailedListener field.
		ReflectionHelpers.<MoPubView.OnAdFailedListener>getField(adView, "mOnAdFailedListener").OnAdFailed(adView);
		assertFailureToldThenStopsAndLoadsAgain(activity, adView);
	}

	@Test
	public void adMobInterstitialLoadsOneAtATimeAndReportsItsCloseOnResume() {
		MainActivity activity = start("admob");
		AdMobInterstitialAdGeneratorService interstitial = field(activity, "mInterstitialAdGeneratorService");
		// Drops calls made during start-up, so the list below holds only this sequence.
		NativeGame.clear();

		// A second request while the first is pending is refused. After show, the first
		// pause/resume reports the close and the second adds nothing. After a failure the next
		// request is accepted again. This gives received(true), close, received(true),
		// received(false), received(true).
		assertTrue(interstitial.requestInterstitialAd());
		assertFalse(interstitial.requestInterstitialAd());
		interstitial.showInterstitialAd();
		controller.pause().resume();
		controller.pause().resume();
		assertTrue(interstitial.requestInterstitialAd());
		interstitial.onFailedToReceiveAd(null, AdRequest.ErrorCode.NO_FILL);
		assertTrue(interstitial.requestInterstitialAd());

		assertEquals(Arrays.asList("onInterstitialAdReceived(true)", "onInterstitialAdClose()", "onInterstitialAdReceived(true)",
				"onInterstitialAdReceived(false)", "onInterstitialAdReceived(true)"), NativeGame.calls);
	}

	@Test
	public void moPubInterstitialLoadsOneAtATimeAndReportsItsDismissalOnResume() {
		MainActivity activity = start("mopub");
		MoPubInterstitialAdGeneratorService interstitial = field(activity, "mInterstitialAdGeneratorService");
		NativeGame.clear();

		assertTrue(interstitial.requestInterstitialAd());
		assertFalse(interstitial.requestInterstitialAd());
		interstitial.showInterstitialAd();
		// Unlike AdMob, a resume before the dismissal reports nothing. The close is reported on
		// the first resume after onInterstitialDismissed, and only once.
		controller.pause().resume();
		assertEquals(Arrays.asList("onInterstitialAdReceived(true)"), NativeGame.calls);
		interstitial.onInterstitialDismissed(interstitial.mMoPubInterstitial);
		controller.pause().resume();
		controller.pause().resume();
		assertTrue(interstitial.requestInterstitialAd());
		interstitial.onInterstitialFailed(interstitial.mMoPubInterstitial, MoPubErrorCode.NO_FILL);
		assertTrue(interstitial.requestInterstitialAd());

		assertEquals(Arrays.asList("onInterstitialAdReceived(true)", "onInterstitialAdClose()", "onInterstitialAdReceived(true)",
				"onInterstitialAdReceived(false)", "onInterstitialAdReceived(true)"), NativeGame.calls);
	}

	/**
	 * Builds a bare AdGeneratorService whose only dependency is the configuration, and asks it for
	 * banner layout params for the given pixel width and density.
	 */
	private RelativeLayout.LayoutParams layoutFor(int widthPixels, float density, String orientation) {
		TestApp.setting("orientation", orientation);
		AdGeneratorService service = new AdGeneratorService();
		service.mConfigurationService = injector.getInstance(ConfigurationService.class);
		DisplayMetrics metrics = new DisplayMetrics();
		metrics.widthPixels = widthPixels;
		metrics.density = density;
		return service.getAdLayoutParams(metrics);
	}

	/**
	 * Compares width, height and left margin as one list, so a failure shows all three.
	 */
	private static void assertBanner(int width, int height, int leftMargin, RelativeLayout.LayoutParams params) {
		assertEquals(Arrays.asList(width, height, leftMargin), Arrays.asList(params.width, params.height, params.leftMargin));
	}

	@Test
	public void bannerSizeIsChosenFromTheScreenInDpAboveStrictThresholds() {
		// At density 2, sizes of 728x90, 468x60 and 320x50 dp become 1456x180, 936x120 and 640x100
		// px. The margin centres the banner, e.g. (1458−1456)/2 = 1 and (2020−936)/2 = 542. 1458
		// px is 729 dp and gets the widest size, while 1456 px is exactly 728 dp and already drops
		// to the middle one.
		assertBanner(1456, 180, 1, layoutFor(1458, 2, "portrait"));
		assertBanner(936, 120, 260, layoutFor(1456, 2, "portrait"));
		assertBanner(936, 120, 542, layoutFor(2020, 2, "landscape"));
		assertBanner(640, 100, 148, layoutFor(936, 2, "portrait"));
		assertBanner(640, 100, 320, layoutFor(1280, 2, "landscape"));
	}

	@Test
	public void bannerEdgeAndScaleSceneWidening() {
		// By default the banner is aligned to the bottom, not the top.
		RelativeLayout.LayoutParams bottom = layoutFor(1280, 2, "landscape");
		assertNotEquals(0, bottom.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		assertEquals(0, bottom.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);

		// With both settings, the banner moves to the top and spans the full 1280 px with margin
		// 0, keeping its 100 px height.
		TestApp.setting("showAdsAtTop", "yes");
		TestApp.setting("scaleScene", "yes");
		RelativeLayout.LayoutParams top = layoutFor(1280, 2, "landscape");
		assertNotEquals(0, top.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
		assertEquals(0, top.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		assertBanner(1280, 100, 0, top);
	}
}
