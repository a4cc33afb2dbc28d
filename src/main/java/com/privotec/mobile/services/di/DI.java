package com.privotec.mobile.services.di;

import android.content.Context;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;

/**
 * Holds the app's one injector, which binds the application Context for the services.
 */
public class DI {
	private static Injector mRootInjector = null;

	/**
	 * Builds the injector on the first call; later calls return the same one.
	 */
	public static Injector createInjector(final Context context) {
		if (mRootInjector == null) {
			mRootInjector = Guice.createInjector(new AbstractModule() {
				@Override
				protected void configure() {
					bind(Context.class).toInstance(context.getApplicationContext());
				}
			});
		}
		return mRootInjector;
	}

	public static Injector getRootInjector() {
		return mRootInjector;
	}
}
