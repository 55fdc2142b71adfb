/* Stand-in for Facebook app events (not served here): records events in memory; no network. */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AppEventsLogger {
	/** Each logged event as "name {key=value, ...}". */
	public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	public static void activateApp(Context context) {
	}

	public static void deactivateApp(Context context) {
	}

	public void logEvent(String name) {
		events.add(name);
	}

	public void logEvent(String name, Bundle params) {
		Map<String, Object> m = new TreeMap<String, Object>();
		for (String k : params.keySet()) {
			m.put(k, params.get(k));
		}
		events.add(name + " " + m);
	}
}
