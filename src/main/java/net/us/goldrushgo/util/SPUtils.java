package net.us.goldrushgo.util;

import android.content.Context;
import android.content.SharedPreferences;

import net.us.goldrushgo.common.MyApp;

/**
 * A small store of app preferences; getString gives null for a key never saved.
 */
public class SPUtils {
	private static SharedPreferences prefs;

	public static SharedPreferences getPrefsInstance(Context context) {
		if (prefs == null)
			prefs = context.getApplicationContext().getSharedPreferences("sp_utils", Context.MODE_PRIVATE);
		return prefs;
	}

	public static String getString(String key) {
		return getPrefsInstance(MyApp.app).getString(key, null);
	}

	public static void putString(String key, String value) {
		getPrefsInstance(MyApp.app).edit().putString(key, value).apply();
	}
}
