/* Stand-in for the AppsFlyer SDK (not served here): records events in memory; no network. */
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
	private static final AppsFlyerLib instance = new AppsFlyerLib();
	/** Each event as "name {key=value, ...}". */
	public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	public static AppsFlyerLib getInstance() {
		return instance;
	}

	public void trackEvent(Context context, String eventName, Map<String, Object> values) {
		events.add(eventName + " " + values);
	}
}
