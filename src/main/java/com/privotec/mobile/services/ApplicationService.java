/*
 * Hands out the injected Context, which the root injector binds to the application context.
 */
package com.privotec.mobile.services;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class ApplicationService {
	@Inject private Context mContext;

	public Context getContext() {
		return mContext;
	}
}
