/*
 * Reports whether the device has an active network that is connected, using the
 * ConnectivityManager of the injected context.
 */
package com.privotec.mobile.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class S3Service {
	@Inject private Context mContext;

	public boolean hasNetwork() {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when there is no active network, and that case counts as
		// offline.
		return networkInfo != null && networkInfo.isConnected();
	}
}
