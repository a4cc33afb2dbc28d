/*
 * Writes analytics events to the Android log at info level instead of sending them anywhere. Each
 * call formats the event name, one or two param=value pairs inside braces and the timed flag into
 * a single line. The public constants are the event, parameter and value names that callers pass
 * in.
 */
package com.privotec.mobile.services;

import android.util.Log;

import com.google.inject.Singleton;

/**
 * The analytics server is not part of the app: each event is written to the log with its
 * parameters.
 */
@Singleton
public class AnalyticsService {
	/**
	 * Callers read these lines by the tag "AnalyticsService", so renaming the class changes where
	 * the lines are found.
	 */
	private static final String TAG = AnalyticsService.class.getSimpleName();

	public static final String FLURRY_EVENT_OWN_ADS_BUTTON_CLICKED = "OwnAdsButtonClicked";
	public static final String FLURRY_EVENT_INAPP_PURCHASE_PREFIX = "InAppPurchase";
	public static final String FLURRY_EVENT_TOTAL_INAPP_PURCHASE = "TotalInAppPurchase";
	public static final String FLURRY_PARAM_AD_IMAGE_NAME = "AdImageName";
	public static final String FLURRY_PARAM_PAGE_NUMBER = "PageNumber";
	public static final String FLURRY_PARAM_INAPP_ACTION = "InAppAction";
	public static final String FLURRY_VALUE_CANCELED_NO_INTERNET = "CanceledNoInternet";
	public static final String FLURRY_VALUE_BILLING_NOT_SUPPORTED = "BillingNotSupported";

	/**
	 * Example: ("OwnAdsButtonClicked", "PageNumber", "4", false) logs "OwnAdsButtonClicked
	 * {PageNumber=4} timed=false".
	 */
	public void logEventWithParam(String event, String param, String value, boolean timed) {
		Log.i(TAG, event + " {" + param + "=" + value + "} timed=" + timed);
	}

	public void logEventWithParam2(String event, String param1, String value1, String param2, String value2, boolean timed) {
		Log.i(TAG, event + " {" + param1 + "=" + value1 + ", " + param2 + "=" + value2 + "} timed=" + timed);
	}
}
