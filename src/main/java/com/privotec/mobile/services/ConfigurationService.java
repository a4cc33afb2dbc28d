/*
 * Loads key/value settings from the configuration.properties asset once, in the constructor, and
 * answers lookups from the loaded Properties. When the asset cannot be read, the error is logged
 * and lookups of keys that were not loaded return null.
 */
package com.privotec.mobile.services;

import android.content.Context;
import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings shipped in assets/configuration.properties.
 */
@Singleton
public class ConfigurationService {
	private static final String TAG = ConfigurationService.class.getSimpleName();

	private final Properties mProperties = new Properties();

	@Inject
	public ConfigurationService(Context context) {
		// Try-with-resources closes the asset stream whether loading succeeds or throws.
		try (InputStream in = context.getAssets().open("configuration.properties")) {
			mProperties.load(in);
		} catch (IOException e) {
			Log.e(TAG, "cannot read configuration.properties", e);
		}
	}

	/**
	 * Returns null for a setting that is not there.
	 */
	public String get(String key) {
		return mProperties.getProperty(key);
	}

	/**
	 * Null when the orientation key is absent.
	 */
	public String getOrientation() {
		return get("orientation");
	}
}
