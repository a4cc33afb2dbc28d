/*
 * Robolectric tests of the purchase service that MainActivity creates. Each test resets the app
 * and may write MKStoreKitConfigs.plist straight into the files dir, where resolveFilename finds
 * it instead of copying the shipped asset. It then starts MainActivity and takes its service by
 * reflection. The checks cover the static map from store ids to user-data keys, and refusals when
 * billing or the network is missing. They also show how purchases and refunds are saved to
 * UserDataService, pushed to the game as setVar calls and used to switch the banner. Further tests
 * cover the full-version and allProductsRemoveAds rules, test store ids resolved through mSku, and
 * state restore at start.
 */
package com.privotec.mobile.services.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.ViewGroup;

import com.google.inject.Injector;
import com.privotec.mobile.services.UserDataService;
import com.privotec.weddingdressup.MainActivity;
import com.privotec.weddingdressup.TestApp;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import stubs.NativeGame;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseServiceBaseTest {
	private static final String PACKAGE = "com.privotec.weddingdressup";
	/**
	 * User-data keys of the two built-in products.
	 */
	private static final String FULL = "inAppProductFullVersion";
	private static final String REMOVE_ADS = "inAppProductRemoveAds";

	private Injector injector;
	private MainActivity activity;
	private InAppPurchaseServiceBase service;
	private UserDataService userData;

	@Before
	public void setUp() {
		injector = TestApp.reset();
		userData = injector.getInstance(UserDataService.class);
	}

	private void start() {
		// Acts on the instance MainActivity started. NativeGame is cleared so only calls made by
		// the test are recorded.
		activity = TestApp.start().get();
		service = ReflectionHelpers.getField(activity, "mInAppPurchaseService");
		NativeGame.clear();
	}

	private void plist(byte[] content) throws Exception {
		// Must be written before start so the service reads this file rather than the shipped
		// asset.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "MKStoreKitConfigs.plist");
		Files.write(file.toPath(), content);
	}

	private void plistWithIds(String... ids) throws Exception {
		StringBuilder xml = new StringBuilder("<plist><dict><key>Non-Consumables</key><array>");
		for (String id : ids) {
			// The plist id uses a dot after the package. The mapped store id uses an underscore
			// and a lower-cased id, e.g. com.privotec.weddingdressup.Coins gives
			// com.privotec.weddingdressup_coins.
			xml.append("<string>com.privotec.weddingdressup.").append(id).append("</string>");
		}
		plist(xml.append("</array></dict></plist>").toString().getBytes("UTF-8"));
	}

	private boolean bannerShown() {
		// True when the banner container has any child.
		return ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildCount() > 0;
	}

	@Test
	public void storeProductsMapToUserDataKeysPricedBuy() {
		start();

		Map<Object, Object> expected = new HashMap<>();
		expected.put(PACKAGE + "_full_version", FULL);
		expected.put(PACKAGE + "_removeads", REMOVE_ADS);
		// The shipped plist yields exactly these two products, and both price strings read "Buy".
		assertEquals(expected, new HashMap<>(InAppPurchaseServiceBase.mStoreToUserDataBidiMap));
		assertEquals("Buy", service.getProductPriceAndCurrencyString(FULL));
		assertEquals("Buy", service.getProductPriceAndCurrencyString(REMOVE_ADS));
	}

	@Test
	public void productKeysFollowThePlistOrderAndSuffixes() throws Exception {
		plistWithIds("full_version", "removeads", "Coins");
		start();
		// An extra product maps to "inAppProduct_" plus its id as written, while its store id is
		// lower-cased.
		assertEquals("inAppProduct_Coins", InAppPurchaseServiceBase.mStoreToUserDataBidiMap.get(PACKAGE + "_coins"));

		TestApp.reset();
		plistWithIds("everything");
		start();
		// With a single id, that id becomes the full-version product. Remove ads is still mapped,
		// under a store id with no underscore.
		assertEquals(FULL, InAppPurchaseServiceBase.mStoreToUserDataBidiMap.get(PACKAGE + "_everything"));
		assertEquals(REMOVE_ADS, InAppPurchaseServiceBase.mStoreToUserDataBidiMap.get(PACKAGE + "removeads"));
	}

	@Test
	public void plistThatIsNotXmlShowsTheErrorAndLeavesNoProducts() throws Exception {
		plist(new byte[] {'b', 'p', 'l', 'i', 's', 't', '0', '0', 1, 2});
		start();

		assertEquals("Error parsing MKStoreKitConfigs.plist", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// After the parse error the map is empty, so the price lookup finds nothing and returns
		// null.
		assertTrue(InAppPurchaseServiceBase.mStoreToUserDataBidiMap.isEmpty());
		assertNull(service.getProductPriceAndCurrencyString(FULL));
	}

	@Test
	public void purchaseWithoutNetworkOrBillingIsRefundedWithAMessage() {
		start();
		ShadowLog.clear();
		// With a network but no billing, the purchase is refunded to the game, a "Can't make
		// purchases" dialog appears and BillingNotSupported is logged.
		service.purchase("shop", REMOVE_ADS);
		assertEquals(Arrays.asList("inAppPurchaseRefund()"), NativeGame.calls);
		assertEquals("Can't make purchases", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(ShadowLog.getLogsForTag("AnalyticsService").get(0).msg.contains("InAppAction=BillingNotSupported"));

		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the no-internet branch runs: a second refund, its own dialog and
		// CanceledNoInternet.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		ShadowLog.clear();
		service.purchase("shop", REMOVE_ADS);
		assertEquals(Arrays.asList("inAppPurchaseRefund()", "inAppPurchaseRefund()"), NativeGame.calls);
		assertEquals("Internet Connection Not Found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(ShadowLog.getLogsForTag("AnalyticsService").get(0).msg.contains("InAppAction=CanceledNoInternet"));
	}

	@Test
	public void removeAdsPurchaseAndRefundAreSavedPushedAndSwitchTheBanner() {
		start();
		assertTrue(bannerShown());

		service.onItemPurchased(PACKAGE + "_removeads");
		// A purchase sets the value to 1 for the game, ends with inAppPurchaseComplete and hides
		// the banner. A fresh UserDataService reads "1", so the value was saved.
		assertEquals(Arrays.asList("setVar(inAppProductRemoveAds, 1.0)", "inAppPurchaseComplete()"), NativeGame.calls);
		assertFalse(bannerShown());
		assertEquals("1", new UserDataService(RuntimeEnvironment.getApplication()).get(REMOVE_ADS));

		NativeGame.clear();
		service.onItemPurchaseRefund(PACKAGE + "_removeads");
		// A refund mirrors the purchase: 0 is pushed and saved, and the banner returns.
		assertEquals(Arrays.asList("setVar(inAppProductRemoveAds, 0.0)", "inAppPurchaseRefund()"), NativeGame.calls);
		assertTrue(bannerShown());
		assertEquals("0", new UserDataService(RuntimeEnvironment.getApplication()).get(REMOVE_ADS));
	}

	@Test
	public void fullVersionSetsAndClearsEveryProductAndLocksSingleOnes() throws Exception {
		plistWithIds("full_version", "removeads", "coins");
		start();

		// Full version sets every mapped product to "1", the extra coins product included.
		service.onItemPurchased(PACKAGE + "_full_version");
		assertEquals(Arrays.asList("1", "1", "1"), Arrays.asList(userData.get(FULL), userData.get(REMOVE_ADS), userData.get("inAppProduct_coins")));
		assertFalse(bannerShown());

		// While full version is owned, refunding a single product leaves it at "1".
		service.onItemPurchaseRefund(PACKAGE + "_coins");
		assertEquals("1", userData.get("inAppProduct_coins"));

		// Refunding full version clears all three to "0" and brings the banner back.
		service.onItemPurchaseRefund(PACKAGE + "_full_version");
		assertEquals(Arrays.asList("0", "0", "0"), Arrays.asList(userData.get(FULL), userData.get(REMOVE_ADS), userData.get("inAppProduct_coins")));
		assertTrue(bannerShown());
	}

	@Test
	public void allProductsRemoveAdsSetsRemoveAdsAndClearsItOnlyWhenNothingIsLeftBought() throws Exception {
		plistWithIds("full_version", "removeads", "coins", "gems");
		start();
		// Takes effect even though it is set after start.
		TestApp.setting("allProductsRemoveAds", "yes");

		service.onItemPurchased(PACKAGE + "_coins");
		assertEquals("1", userData.get(REMOVE_ADS));
		assertTrue(NativeGame.calls.contains("setVar(inAppProductRemoveAds, 1.0)"));
		assertFalse(bannerShown());

		// With gems still owned, refunding coins leaves remove ads untouched, still null here.
		userData.put(REMOVE_ADS, null);
		userData.put("inAppProduct_gems", "1");
		service.onItemPurchaseRefund(PACKAGE + "_coins");
		assertNull(userData.get(REMOVE_ADS));

		service.onItemPurchaseRefund(PACKAGE + "_gems");
		// Once no product is left bought, remove ads is set to "0" and pushed.
		assertEquals("0", userData.get(REMOVE_ADS));
		assertTrue(NativeGame.calls.contains("setVar(inAppProductRemoveAds, 0.0)"));
	}

	@Test
	public void storeIdsNamingAnOutcomeResolveToTheLastSku() {
		start();
		InAppPurchaseServiceBase.mSku = PACKAGE + "_removeads";

		// These test store ids stand for the SKU in mSku: purchased buys it, while refunded and
		// canceled both set it to "0".
		service.onItemPurchased("android.test.purchased");
		assertEquals("1", userData.get(REMOVE_ADS));
		service.onItemPurchaseRefund("android.test.refunded");
		assertEquals("0", userData.get(REMOVE_ADS));
		service.onItemPurchased(PACKAGE + "_removeads");
		service.onItemPurchaseRefund("android.test.canceled");
		assertEquals("0", userData.get(REMOVE_ADS));
	}

	@Test
	public void startStateRestoreAndPushes() {
		start();
		InAppPurchaseServiceBase buyAll = injector.getInstance(InAppPurchaseServiceBase.class);
		buyAll.init(activity);
		buyAll.start(true);
		buyAll.start(false);
		// After start(true) then start(false), FULL and REMOVE_ADS are "1" and isAdsActive is
		// false. The banner is still shown.
		assertEquals(Arrays.asList("1", "1"), Arrays.asList(userData.get(FULL), userData.get(REMOVE_ADS)));
		assertFalse(service.isAdsActive());
		assertTrue(bannerShown());
		assertTrue(service.isPurchased(FULL));

		userData.put(FULL, null);
		userData.put(REMOVE_ADS, "10");
		service.restoreDatabase();
		// restoreDatabase set a missing full version to "0" and kept "10" as it was, and
		// isPurchased treats "10" as bought.
		assertEquals(Arrays.asList("0", "10"), Arrays.asList(userData.get(FULL), userData.get(REMOVE_ADS)));
		assertTrue(service.isPurchased(REMOVE_ADS));
		userData.put(FULL, "1");
		userData.put(REMOVE_ADS, null);
		service.restoreDatabase();
		// With full version "1", a missing remove ads stays null and is not purchased.
		assertNull(userData.get(REMOVE_ADS));
		assertFalse(service.isPurchased(REMOVE_ADS));

		NativeGame.clear();
		service.updateParams();
		// updateParams pushes each product as setVar, with the missing remove ads sent as 0.0.
		// Sorting removes any dependence on call order.
		assertEquals(Arrays.asList("setVar(inAppProductFullVersion, 1.0)", "setVar(inAppProductRemoveAds, 0.0)"), sorted(NativeGame.calls));
	}

	private static java.util.List<String> sorted(java.util.List<String> calls) {
		String[] array = calls.toArray(new String[0]);
		Arrays.sort(array);
		return Arrays.asList(array);
	}
}
