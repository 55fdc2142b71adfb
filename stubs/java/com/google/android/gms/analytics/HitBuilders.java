/* Stand-in for Google Analytics' HitBuilders (not served here): builds an event hit's parameters. */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
	public static class EventBuilder {
		private final Map<String, String> map = new HashMap<String, String>();

		public EventBuilder() {
			map.put("&t", "event");
		}

		public EventBuilder setAction(String action) {
			map.put("&ea", action);
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(map);
		}
	}
}
