/*
 * Opens another app from this one. The injected Context's package manager supplies a launch intent
 * when the package is installed; otherwise a VIEW intent for the link is used.
 */
package com.privotec.mobile.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class AppLauncherService {
	@Inject private Context mContext;

	/**
	 * Starts the app bundleId when it is installed, else opens link.
	 */
	public void OpenAppImpl(String bundleId, String link, int sceneIndex, boolean flag) {
		Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(bundleId);
		if (intent == null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		}
		// The injector binds the application context, not an activity, so starting an activity
		// from it needs NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
