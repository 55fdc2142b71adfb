/* Stand-in for ShareSDK (not served here): hands out local platforms; no network. */
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class ShareSDK {
	static Context app;

	public static void initSDK(Context context) {
		app = context.getApplicationContext();
	}

	public static void stopSDK(Context context) {
	}

	public static Platform getPlatform(String name) {
		return name == null ? null : new Platform(name);
	}

	/** A random id kept for this install. */
	static synchronized String install_id() {
		SharedPreferences sp = app.getSharedPreferences("sharesdk_standin", Context.MODE_PRIVATE);
		String id = sp.getString("install_id", null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("install_id", id).commit();
		}
		return id;
	}
}
