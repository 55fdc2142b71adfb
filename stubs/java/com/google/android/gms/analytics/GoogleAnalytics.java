/* Stand-in for Google Analytics (not served here): hands out trackers that record locally. */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static final GoogleAnalytics instance = new GoogleAnalytics();

	public static GoogleAnalytics getInstance(Context context) {
		return instance;
	}

	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
