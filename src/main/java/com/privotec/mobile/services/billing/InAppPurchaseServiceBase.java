/*
 * Tracks which in-app products are owned as "0"/"1" strings in user data and mirrors each one to
 * the native game as a 0/1 float through ActionUtilsWrapperJni. init wires the services and builds
 * a two-way map from store ids to user-data keys, using the item list read from the store config
 * plist. start can grant every product and then applies ads. purchase checks the network and
 * billing support, records the store sku in static state and hands off to the main activity. Store
 * subclasses report results through onItemPurchased and onItemPurchaseRefund, which both go
 * through setItemsState. The maps, the sku and the billing flag are static, so every instance
 * shares them and the maps are built once per process.
 */
package com.privotec.mobile.services.billing;

import android.content.Intent;

import com.google.inject.Inject;
import com.privotec.mobile.services.ActionUtilsWrapperJni;
import com.privotec.mobile.services.AnalyticsService;
import com.privotec.mobile.services.ApplicationService;
import com.privotec.mobile.services.ConfigurationService;
import com.privotec.mobile.services.RepositoryService;
import com.privotec.mobile.services.S3Service;
import com.privotec.mobile.services.UserDataService;
import com.privotec.mobile.services.XmlService;
import com.privotec.mobile.services.di.DI;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.MapIterator;
import org.apache.commons.collections.bidimap.DualHashBidiMap;
import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Base for store-specific billing; registerObservers, purchaseImpl and the lifecycle hooks do
 * nothing here and are left for subclasses.
 */
public class InAppPurchaseServiceBase {
	protected static final String TAG = "InAppBilling";
	/**
	 * Store id of the product being bought; purchase sets it, and setItemsState falls back to it
	 * when a store reports a status word instead of a product id.
	 */
	protected static String mSku = "_full_version";
	protected static String mInGameLocation = " ";
	/**
	 * Because the map is two-way, purchase and getProductPriceAndCurrencyString use getKey to turn
	 * a user-data key back into its store id.
	 */
	protected static BidiMap mStoreToUserDataBidiMap = new DualHashBidiMap(); // Dictionary of skus/miKeys for detemine which miKey need to set by sku
	/**
	 * prepareProductKeys fills each store id with "Buy"; no code here writes a real price.
	 */
	protected static Map<String, String> mStorePricesMap = new LinkedHashMap<String, String>(); // Dictionary of skus for storing the prices
	public static Cocos2dxActivity mMainActivity = null;
	/**
	 * Nothing here sets this to true; while it is false, purchase shows the not-supported message
	 * and stops.
	 */
	protected static boolean mIsBillingSupported = false;
	protected static boolean mRestoreRequestSent = false;
	public static String mTestInAppFlag = null;	
	public static String IN_APP_PRODUCT_FULL_VERSION = "inAppProductFullVersion";
	public static String IN_APP_PRODUCT_REMOVE_ADS = "inAppProductRemoveAds";
	public static String IN_APP_PRODUCT_PREFIX = "inAppProduct";
	public static String IN_APP_INFO_TYPE_PRICE = "price";
	public static String IN_APP_INFO_TYPE_DESCRIPTION = "description";
	/**
	 * The string flags are stored in user data, and the float flags are sent to the native side
	 * through setVar.
	 */
	public static String PURCHASED_ITEM_NO_STR  = "0";
	public static String PURCHASED_ITEM_YES_STR  = "1";
	public static float  PURCHASED_ITEM_NO_FLOAT = 0.0f;
	public static float  PURCHASED_ITEM_YES_FLOAT = 1.0f;
	
	
	@Inject protected AnalyticsService analyticsService;
	
	@Inject
	private ConfigurationService configurationService;
	
	/**
	 * Injected, or fetched from the root injector by initUserData if injection left it null.
	 */
	@Inject	protected UserDataService userDataService = null;
	/**
	 * Guards start so that observers are registered and ads applied only once per instance.
	 */
	public boolean	mStarted = false; // The services was activated already
	
	
	String billing_not_supported_title = "Can't make purchases";
	String billing_not_supported_message = "The billing service is not available at this time. You can continue to use this app but you won't be able to make purchases.";
	
	String no_internet_title = "Internet Connection Not Found";
	String no_internet_message = "Please connect to the internet to complete your purchase";
	
	String restoring_transactions = "Restoring Transactions"; 
	
	String help_url = "http://support.google.com/googleplay/bin/answer.py?hl=lang&answer=1050566&dl=region";
	
	/**
	 * Must run before start or purchase, because it stores the activity used for ads and purchases
	 * and builds the product map.
	 */
	public void init(Cocos2dxActivity mainActivity) {
		mMainActivity = mainActivity;

		initUserData();
		initConfigurationService();
		
		prepareProductKeys();
	}

	/**
	 * With buyAll, every mapped key is set to "1", saved and pushed as 1.0; initAds then finds
	 * remove-ads set to "1" and does not turn ads on.
	 */
	public void start(boolean buyAll) {
		if (mStarted) {
			return;
		}

		mStarted = true;
		
		registerObservers();
		
		if (buyAll) {
			MapIterator it = mStoreToUserDataBidiMap.mapIterator();
			
			while (it.hasNext()) {
				it.next();
				
				String currUserDataKey = (String)it.getValue();
				
				setUserPreferences(currUserDataKey, PURCHASED_ITEM_YES_STR);
			}
		
			saveUserPreferences();
			updateParams();
		}
		
		initAds(); // Any case call initAds according to remove ads flag
		
	} 
	
	
	public void initAds() {
		
		if (isAdsActive()) { // Show ads at game startup
			mMainActivity.applyAds(true);
		} 
	}
    
	// Return true if ads is OK for prurchase user
	public boolean isAdsActive() { 
		
		String purchasedAdsVal = getUserPreferences(IN_APP_PRODUCT_REMOVE_ADS);
		// An unset remove-ads key counts as not purchased, so ads show on a fresh install; any
		// value other than "0" hides them.
		return(purchasedAdsVal == null || PURCHASED_ITEM_NO_STR.equals(purchasedAdsVal)); 
	}
	
	
	public boolean	isStarted() {
		return mStarted;
	}
	
	
	protected void  setUserPreferences(String key, String value) {
		userDataService.put(key, value);
	}
	
	protected String  getUserPreferences(String key) {
		return userDataService.get(key);
	}
	
	protected void saveUserPreferences() {
		userDataService.save();
	}
	
	
	/**
	 * Empty hook for subclasses, called once from start.
	 */
	protected void  registerObservers() { // Must be initialized
		
	}
	
	// Restore database records
	protected void restoreDatabase() {
		
		// Seeding happens only while the full-version key is absent; existing values are kept and
		// only missing keys are set to "0".
		String purchasedAppVal = getUserPreferences(IN_APP_PRODUCT_FULL_VERSION);
		if (purchasedAppVal == null) {
			MapIterator it = mStoreToUserDataBidiMap.mapIterator();
			
			// Initialize database key if needed
			while (it.hasNext()) {
				it.next();
				
				String currUserDataKey = (String)it.getValue();
				
				String purchasedItemVal = getUserPreferences(currUserDataKey);
				
				// Initialize the product 
				if (purchasedItemVal == null) {
					setUserPreferences(currUserDataKey , PURCHASED_ITEM_NO_STR);
				}
			}
			
			saveUserPreferences();
			
		} 
	}
	
	// Must be overrided by the store implementation class 
	public void purchaseImpl() { // Launch the purchase operation
	}
	
	protected void onItemPurchased(String storeItemId) {
		setItemsState(storeItemId, PURCHASED_ITEM_YES_STR, PURCHASED_ITEM_YES_FLOAT, PURCHASED_ITEM_YES_STR, false);
	}
	
	protected void onItemPurchaseRefund(String storeItemId) {
		setItemsState(storeItemId, PURCHASED_ITEM_NO_STR, PURCHASED_ITEM_NO_FLOAT, PURCHASED_ITEM_NO_STR, true);
		
	}
	
	//  Set items state for consumable and subscription. mark by value.  compareAdsVal used on remove ads without refund 
	protected void setItemsState(String storeItemId, String valueStr, float valueFlt, String compareAdsVal, boolean activateAds) {
		// When a store passes a status word rather than a product id, the sku recorded by the last
		// purchase call is used instead.
		if (storeItemId.contains("purchased") || storeItemId.contains("refunded") || storeItemId.contains("canceled") ) {
			storeItemId = mSku;
		}
		
		// Store ids that are not in the map give null, and the whole update is then skipped.
		String userDataId = (String) mStoreToUserDataBidiMap.get(storeItemId);
		
		if (userDataId != null) { 
			
			// Read before anything changes, so the remove-ads helper and the ads step below can
			// compare against the old value.
			String origRemoveAds = getUserPreferences(IN_APP_PRODUCT_REMOVE_ADS);
			ActionUtilsWrapperJni actionUtilsWrapperJni = new ActionUtilsWrapperJni();

			// Buying or refunding the full version writes the same value to every mapped key,
			// remove-ads included.
			if ((userDataId).contains(IN_APP_PRODUCT_FULL_VERSION)) { // Set all flag
				MapIterator it = mStoreToUserDataBidiMap.mapIterator();
				
				while (it.hasNext()) {
					it.next();
					
					String currUserDataKey = (String)it.getValue();
					
					setUserPreferences(currUserDataKey, valueStr);
					actionUtilsWrapperJni.setVar(currUserDataKey, valueFlt);
				}
				
			} else {
				String fullVersionState = getUserPreferences(IN_APP_PRODUCT_FULL_VERSION);
				// While the full version is owned, changes to single products are ignored.
				if (fullVersionState == null || fullVersionState.contains(PURCHASED_ITEM_NO_STR)) { // Full version wasn't purchased
					
					setUserPreferences(userDataId, valueStr);
					actionUtilsWrapperJni.setVar(userDataId, valueFlt);
					
					// Specific case: if all ProductRemoveAds flag is set, set the remove ads product
					HandleAllProductsRemoveAdsFlag(userDataId, valueStr, valueFlt, origRemoveAds,
							actionUtilsWrapperJni);
				}
			}
				
			saveUserPreferences();
				
			// A "1" value reports a completed purchase to the native side, and a "0" value reports
			// a refund.
			if (valueStr.contains(PURCHASED_ITEM_YES_STR)) {
				actionUtilsWrapperJni.inAppPurchaseComplete();
			} else {
				actionUtilsWrapperJni.inAppPurchaseRefund();
			}
			
			// Set ads state
			String removeAds = getUserPreferences(IN_APP_PRODUCT_REMOVE_ADS);
			// On a purchase compareAdsVal is "1" and activateAds is false, so ads are hidden once
			// remove-ads reads "1"; a refund passes "0" and true so that ads show again.
			if (removeAds == null
					|| removeAds.contains(compareAdsVal) && (origRemoveAds != null || !removeAds.equals(origRemoveAds))) {
				mMainActivity.applyAds(activateAds);
			}		 
		}
	}

	/**
	 * Acts only when the configuration key allProductsRemoveAds is "yes", the product is not
	 * remove-ads itself, and the new value differs from the earlier remove-ads value. For example,
	 * if remove-ads is "0" and any other product is bought, remove-ads becomes "1".
	 */
	private void HandleAllProductsRemoveAdsFlag(String userDataId,
			String valueStr, float valueFlt, String origRemoveAds,
			ActionUtilsWrapperJni actionUtilsWrapperJni) {
		String allProductsRemoveAds = configurationService.get("allProductsRemoveAds");
		if (allProductsRemoveAds != null && allProductsRemoveAds.equals("yes") &&
			!userDataId.equals(IN_APP_PRODUCT_REMOVE_ADS) && (!valueStr.equals(origRemoveAds))) {
			if (valueStr.equals(PURCHASED_ITEM_YES_STR)) {
				// One of the iap was purchased, set remove ads
				setUserPreferences(IN_APP_PRODUCT_REMOVE_ADS, PURCHASED_ITEM_YES_STR);
				// valueFlt is 1.0 here because valueStr is "1".
				actionUtilsWrapperJni.setVar(IN_APP_PRODUCT_REMOVE_ADS, valueFlt);
			} else {
				// One of the iap was refunded, check all, if all refunded, refund remove ads
				MapIterator it = mStoreToUserDataBidiMap.mapIterator();
				// The first mapped key whose value contains "1" stops the scan, and remove-ads is
				// left unchanged.
				while (it.hasNext()) {
					it.next();
					
					String currUserDataKey = (String)it.getValue();
					String keyValue = getUserPreferences(currUserDataKey);
					if (keyValue != null && keyValue.contains(PURCHASED_ITEM_YES_STR)){
						// One of the iaps wasnt refunded, return
						return;	
					}
				}
				// All iaps were refunded
				setUserPreferences(IN_APP_PRODUCT_REMOVE_ADS, PURCHASED_ITEM_NO_STR);
				// valueFlt is 0.0 here because valueStr is "0".
				actionUtilsWrapperJni.setVar(IN_APP_PRODUCT_REMOVE_ADS, valueFlt);
			}
		}
	}

	
	// Following are the callback to connect with the User data
	protected void initUserData() {
		// Field injection may not have run, so the service is taken from the root injector
		// instead.
		if (userDataService == null) {
			userDataService = (UserDataService) DI.getRootInjector().getInstance(UserDataService.class);
		}
	}

	protected void initConfigurationService() {
		if (configurationService == null) {
			configurationService = (ConfigurationService) DI.getRootInjector().getInstance(ConfigurationService.class);
		}
	}
	
	// Build the store/user data product keys according to the PList 
	protected void  prepareProductKeys() {
		
		// The map is static, so it is built only once; later calls to init reuse it.
		if (mStoreToUserDataBidiMap.isEmpty() == true) {
			Vector<String> itemIdVec = null;
			RepositoryService repositoryService = (RepositoryService) DI.getRootInjector().getInstance(RepositoryService.class);
			if (repositoryService != null) {
				String plistPath = repositoryService.resolveFilename("MKStoreKitConfigs.plist");
				if (plistPath != null) {
					itemIdVec = XmlService.getInAppItemsIDsUsingParser(plistPath);
				}
			}
			// If the config cannot be read, the map stays empty, and a later init call tries
			// again.
			if (itemIdVec == null) {
				System.out.println("in app purchase: error parsing MKStoreKitConfigs.plist");
				return;
			}
			
			int itemsCnt = itemIdVec.size();
			for (int i = 0; i < itemsCnt; i++) {
				// Adds a leading underscore, so an item "_Gold" later gives the store id
				// "com.example.game_gold" and the key "inAppProduct_Gold".
				itemIdVec.set(i, "_" + itemIdVec.get(i));
			}
			
			// With a single item, a "removeads" entry is added so that index 1, the remove-ads
			// slot, always exists.
			if (1 == itemsCnt) {
				itemIdVec.add("removeads");
				itemsCnt++;
			}
			
			String productPrefix = IN_APP_PRODUCT_PREFIX;
			
			ApplicationService applicationService = (ApplicationService) DI.getRootInjector().getInstance(ApplicationService.class);
			
			String bundleId = applicationService.getContext().getPackageName();
			
			 // Index 0 becomes the full-version key and index 1 the remove-ads key. Other indexes
			 // keep the prefixed item name without lowercasing, while the store id is lowercased.
			 for (int i = 0; i < itemsCnt; i++) {
				  String storeId   = bundleId + itemIdVec.get(i).toLowerCase(Locale.getDefault());
				  String userDataId  = IN_APP_PRODUCT_PREFIX + itemIdVec.get(i);

				  // Set the shopping cart item
				  if (i == 0) { // Full version case
					  userDataId = IN_APP_PRODUCT_FULL_VERSION;					
				  } else if (1 == i) { // remove ads case
					  userDataId = IN_APP_PRODUCT_REMOVE_ADS;					
				  }
				  
				  mStoreToUserDataBidiMap.put(storeId, userDataId);
				  mStorePricesMap.put(storeId, "Buy");
			 }
			 
			 // Pushes the stored state of every newly mapped key to the native side.
			 updateParams();
		}
	}
	
	protected void logMessage(String message) {
		if (Cocos2dxActivity.LOG_ENABLE == true) {
			System.out.println(message);
		}
	}


	/**
	 * A null productName is logged as an empty name. Each call logs a per-product event and a
	 * total event with the same action, and fetches the service again from the root injector.
	 */
	protected void logAnalyticsForPurchase(String productName, String msg) {
		if (productName == null)
			productName = "";
		String eventName = AnalyticsService.FLURRY_EVENT_INAPP_PURCHASE_PREFIX + ": " + productName;
	
		analyticsService = (AnalyticsService) DI.getRootInjector().getInstance(AnalyticsService.class);

		analyticsService.logEventWithParam(eventName, AnalyticsService.FLURRY_PARAM_INAPP_ACTION, msg, false);
		analyticsService.logEventWithParam(AnalyticsService.FLURRY_EVENT_TOTAL_INAPP_PURCHASE,AnalyticsService.FLURRY_PARAM_INAPP_ACTION, msg, false);			
	}
	
	/**
	 * productId is a user-data key. Both early exits send a refund signal to the native side and
	 * log why the purchase did not start.
	 */
	public void purchase(String inGameLocation, String productId) {
		mInGameLocation = inGameLocation;

		S3Service	s3Service = (S3Service) DI.getRootInjector().getInstance(S3Service.class);
		ActionUtilsWrapperJni actionUtilsWrapperJni = null;

		if (s3Service.hasNetwork() == false) {
			actionUtilsWrapperJni = new ActionUtilsWrapperJni();
			actionUtilsWrapperJni.inAppPurchaseRefund();
			Cocos2dxActivity.showMessageBox(no_internet_title, no_internet_message);
			logAnalyticsForPurchase(productId, AnalyticsService.FLURRY_VALUE_CANCELED_NO_INTERNET);
			return;
		} 
		
		if (mIsBillingSupported == false) {
			actionUtilsWrapperJni = new ActionUtilsWrapperJni();
			actionUtilsWrapperJni.inAppPurchaseRefund();
			Cocos2dxActivity.showInfoMessage(billing_not_supported_title, billing_not_supported_message, help_url);
			logAnalyticsForPurchase(productId, AnalyticsService.FLURRY_VALUE_BILLING_NOT_SUPPORTED);
			
			return;
		}	 
		
		// Turns the user-data key into its store id; a key that is not in the map leaves mSku
		// null.
		mSku = (String)mStoreToUserDataBidiMap.getKey(productId);

		mMainActivity.purchase();
	}
	
	/**
	 * Returns false to mean the result was not handled; store subclasses may override it.
	 */
	public boolean activityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
	
	public void activityResumes() {
	}
	
	public void stop()
	{
	}

	public void destroy()
	{
	}
	
	// Return true if the product was purchased, as reported by the main activity
	public boolean isPurchased(String productId) { 
		boolean res = false;
		// Without a main activity the answer is false; otherwise the activity decides, through its
		// own isPurchasedImpl.
		if (mMainActivity != null) {
			res = ((Cocos2dxActivity)mMainActivity).isPurchasedImpl(productId);
		}
		return res;
	}
	
	public boolean isPurchasedImpl(String productId) { 
		
		String purchasedVal = getUserPreferences(productId);
		
		// Any stored value other than "0" counts as owned; a missing value counts as not owned.
		return(purchasedVal != null && !PURCHASED_ITEM_NO_STR.equals(purchasedVal));
	}
	

	/**
	 * Sends every mapped key to the native side: null or a value containing "0" gives 0.0, and
	 * anything else, such as "1", gives 1.0.
	 */
	public void updateParams() {

		ActionUtilsWrapperJni actionUtilsWrapperJni = new ActionUtilsWrapperJni();
		
		MapIterator it = mStoreToUserDataBidiMap.mapIterator();
		
		while (it.hasNext()) {
			it.next();
			
			String currUserDataKey = (String)it.getValue();
			
			String keyValue = getUserPreferences(currUserDataKey);
			if (keyValue != null && !keyValue.contains(PURCHASED_ITEM_NO_STR)) {
				actionUtilsWrapperJni.setVar(currUserDataKey, PURCHASED_ITEM_YES_FLOAT);
			} else {
				actionUtilsWrapperJni.setVar(currUserDataKey, PURCHASED_ITEM_NO_FLOAT);
			}
		}
	} 
	
	public String getProductPriceAndCurrencyString(String productID)
	{
		// productID is the user data key; look up its store id to get the price
		String storeId = (String)mStoreToUserDataBidiMap.getKey(productID);
		// Returns null for a key that is not in the map; otherwise the value is "Buy", unless a
		// subclass has stored a price.
		String price = mStorePricesMap.get(storeId);		
		
		return price;
	}

	
}
