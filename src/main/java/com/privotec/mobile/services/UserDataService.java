/*
 * Keeps user values in an in-memory map, seeded from the private "userData" SharedPreferences when
 * the service is constructed. get and put touch only the map. save writes every entry back as a
 * string and commits.
 */
package com.privotec.mobile.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's values: put() is seen by get() at once, save() keeps them for the next start.
 */
@Singleton
public class UserDataService {
	private final SharedPreferences mPreferences;
	private final Map<String, String> mValues = new HashMap<String, String>();

	@Inject
	@SuppressWarnings("unchecked")
	public UserDataService(Context context) {
		mPreferences = context.getSharedPreferences("userData", Context.MODE_PRIVATE);
		// The cast assumes every stored preference is a String, which matches what save writes.
		mValues.putAll((Map<String, String>) mPreferences.getAll());
	}

	public String get(String key) {
		return mValues.get(key);
	}

	public void put(String key, String value) {
		mValues.put(key, value);
	}

	public void save() {
		SharedPreferences.Editor editor = mPreferences.edit();
		for (Map.Entry<String, String> entry : mValues.entrySet()) {
			// A value of null removes the key: SharedPreferences.Editor treats putString with null
			// like remove.
			editor.putString(entry.getKey(), entry.getValue());
		}
		// commit writes synchronously, so a UserDataService built afterwards reads the saved
		// values.
		editor.commit();
	}
}
