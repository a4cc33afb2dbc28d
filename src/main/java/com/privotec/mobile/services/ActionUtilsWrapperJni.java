/*
 * Declares native methods only, with no Java bodies. Java code in this package creates instances
 * to send events to native code, such as interstitial load results and closes, and to look up the
 * current scene index. Calls throw UnsatisfiedLinkError unless a matching native library has been
 * loaded.
 */
package com.privotec.mobile.services;

public class ActionUtilsWrapperJni {
	public native void notifyCameraTookPicture();
	public native void startBookshelf();
	public native void showExitDialog();
	public native void hideExitDialog();
	public native void onInterstitialAdReceived(boolean success);
	public native void scaleScene();
	public native void scaleSceneToFullScreen();
	public native void inAppPurchaseComplete();
	public native void inAppPurchaseRefund();
	public native int getSceneIndex();
	public native void setVar(String name, float value);
	public native void onInterstitialAdClose();
	public native boolean onChartboostLoad(boolean success);
	public native void onChartboostClose();
}
