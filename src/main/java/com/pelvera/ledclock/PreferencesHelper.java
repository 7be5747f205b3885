/*
 * Each call fetches the default preferences again from ApplicationBase's context, so nothing is
 * cached here. SetString writes synchronously with commit.
 */
package com.pelvera.ledclock;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static access to the application's default shared preferences.
 */
public class PreferencesHelper {

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(ApplicationBase.getContext());
	}

	public static boolean GetBoolean(String key, boolean def) {
		return prefs().getBoolean(key, def);
	}

	public static String GetString(String key, String def) {
		return prefs().getString(key, def);
	}

	public static void SetString(String key, String value) {
		prefs().edit().putString(key, value).commit();
	}
}
