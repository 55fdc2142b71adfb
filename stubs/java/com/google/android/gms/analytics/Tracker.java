/* Stand-in for Google Analytics' Tracker (not served here): records hits in memory; no network. */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Tracker {
	/** Each hit sent, as its parameter map's text. */
	public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	Tracker() {
	}

	public void send(Map<String, String> params) {
		events.add(String.valueOf(params));
	}
}
