/* Stand-in for Umeng's AnalyticsConfig (not served here): keeps the channel. */
package com.umeng.analytics;

public class AnalyticsConfig {
	public static String channel;

	public static void setChannel(String channel) {
		AnalyticsConfig.channel = channel;
	}
}
