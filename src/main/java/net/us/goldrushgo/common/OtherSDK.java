/*
 * Routes app analytics and push setup to several third-party SDKs. The public event(Context,
 * String, Map) sends one event, in order, to Umeng, AppsFlyer, the Facebook logger, a local event
 * file and Google Analytics. The Facebook and Google steps act only after initFacebookEvent has
 * set the shared static logger. jpush_into starts JPush and, for a logged-in user, sets an alias
 * through jpush_alias, whose result is logged by a shared callback. TimeUtil measures one interval
 * at a time in whole seconds, and findEventId and the calcDuration helpers turn UI keys and
 * durations into event ids.
 */
package net.us.goldrushgo.common;

import android.content.Context;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.rentenix.Pthread;
import com.rentenix.Str;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.us.goldrushgo.R;
import net.us.goldrushgo.util.FileUtils;

public class OtherSDK {
	/**
	 * Holds a single shared start time, so overlapping measurements overwrite each other, and
	 * end() only makes sense after start().
	 */
	public static class TimeUtil {
		static long startTime;

		public synchronized static void start() {
			startTime = System.currentTimeMillis();
		}

		public synchronized static long end() {
			long millis = System.currentTimeMillis() - startTime;
			// Cleared so isRunning() reads false until start() is called again.
			startTime = 0;
			// Rounds to whole seconds, and only more than 500 ms rounds up: 2501 ms gives 2 + 1 =
			// 3, while exactly 2500 ms gives 2.
			return millis / 1000 + ((millis % 1000 > 500) ? 1 : 0);
		}

		public static boolean isRunning() {
			return startTime != 0;
		}

	}

	// 极光推送设置别名和标签的回调
	private static TagAliasCallback mAliasCallback = new TagAliasCallback() {
		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs;
			switch (code) {
			case 0:
				logs = "Set tag and alias success";
				MyApp.log("jpush", logs);
				break;
			case 6002:
				logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
				MyApp.log("jpush", logs);
				break;
			default:
				logs = "Failed with errorCode = " + code;
				MyApp.log("jpush", logs);
			}
		}
	};

	public static void jpush_into() {
		JPushInterface.setDebugMode(AppConfig.isDebug());
		JPushInterface.init(MyApp.app);
		if (User.isLogin()) {
			String user_id = MyApp.user.str("id");
			jpush_alias(user_id);
		}
	}

	public static void jpush_alias(String user_id) {
		if (JPushInterface.isPushStopped(MyApp.app)) {
			JPushInterface.resumePush(MyApp.app);
		}

		String alias = user_id;
		// An empty id is passed on unchanged; id 42 becomes user_42, or debug_user_42 in debug
		// builds.
		if (!Str.isEmpty(user_id))
			alias = ((AppConfig.isDebug()) ? "debug_" : "") + "user_" + user_id;

		String[] sArray = new String[] { "android_user" };
		Set<String> tagSet = new LinkedHashSet<String>();
		for (String tag : sArray) {
			tagSet.add(tag);
		}
		JPushInterface.setAliasAndTags(MyApp.app, alias, tagSet,
				mAliasCallback);
	}

	public static void umeng_event_stat(Context context, String eventId,
			Map<String, String> map) {
		if (map != null) {
			MobclickAgent.onEvent(context, eventId, map);
		} else {
			MobclickAgent.onEvent(context, eventId);
		}
	}

	private static void google_event(Context context, String eventId,
			Map<String, Object> map) {
		// Gated on the Facebook logger, like event(String, Map). A non-empty map is sent as raw
		// hit fields with each value turned to text. Otherwise an event hit whose action is
		// eventId is sent.
		if (logger != null) {
			Tracker mTracker = GoogleAnalytics.getInstance(context).newTracker(
					R.xml.analytics);
			if (map != null && map.size() > 0) {
				Map<String, String> parameters = new HashMap<String, String>();
				for (Map.Entry<String, Object> entry : map.entrySet()) {
					parameters.put(entry.getKey(), String.valueOf(entry
							.getValue()));
				}
				mTracker.send(parameters);
			} else {
				mTracker.send(new HitBuilders.EventBuilder().setAction(eventId)
						.build());
			}
		}
	}

	public static void umeng_set_channel(String channel_id) {
		AnalyticsConfig.setChannel(channel_id);
	}

	static AppEventsLogger logger;

	/**
	 * The null check inside the lock means only the first call creates the logger, from the
	 * context it is given.
	 */
	public static synchronized void initFacebookEvent(Context ctx) {
		if (logger == null)
			logger = AppEventsLogger.newLogger(ctx);
	}

	/**
	 * Does nothing until initFacebookEvent has run; map values pass through String.valueOf, so a
	 * null value is sent as the text null.
	 */
	private static void event(String eventId, Map<String, Object> map) {
		if (logger != null) {
			if (map != null && map.size() > 0) {
				Bundle parameters = new Bundle();
				for (Map.Entry<String, Object> entry : map.entrySet()) {
					parameters.putString(entry.getKey(),
							String.valueOf(entry.getValue()));
				}
				logger.logEvent(eventId, parameters);
			} else {
				logger.logEvent(eventId);
			}
		}
	}

	private static void eventServer(final String eventId, final Map map) {
		if (!Str.isEmpty(eventId)) {
			new Pthread(eventId, map) {
				public void run() {
					FileUtils.writeLine("event", params[0] + "");
				}
			};
		}
	}

	/**
	 * Each sink gets the application context, so context must be non-null. A null map reaches each
	 * sink through its own no-parameter branch.
	 */
	public static void event(Context context, String eventId, Map map) {
		final Context applicationContext = context.getApplicationContext();
		umeng_event_stat(applicationContext, eventId, map);
		trackEvent(applicationContext, eventId, map);
		event(eventId, map);
		eventServer(eventId, map);
		google_event(applicationContext, eventId, map);
	}

	private static void trackEvent(final Context applicationContext,
			String eventId, Map map) {
		// AppsFlyer always gets a map: a null map is replaced by an empty HashMap.
		if (map != null) {
			AppsFlyerLib.getInstance()
					.trackEvent(applicationContext, eventId, map);
		} else {
			AppsFlyerLib.getInstance().trackEvent(applicationContext, eventId,
					new HashMap());
		}
	}

	private static void event(Context context, String eventId) {
		event(context, eventId, null);
	}

	/**
	 * Three exact keys map to fixed ids. Then any key ending in faq.html gives the service click
	 * id, single or double. Null and every other key give unknow.
	 */
	public static String findEventId(String key, boolean double_click) {
		String unknowEventId = "unknow";
		if ("PrizeAll".equals(key)) {
			return "HOME_PRIZE_LIST_CLICK";
		} else if ("ShowPrize".equals(key)) {
			return "HOME_SHARE_CLICK";
		} else if ("PrizeList".equals(key)) {
			return "HOME_TEN_CLICK";
		}
		if (key != null && key.endsWith("faq.html")) {
			if (double_click) {
				return "HOME_SERVICE_DOUBLE_CLICK";
			}
			return "HOME_SERVICE_CLICK";
		}
		return unknowEventId;
	}

	/**
	 * Buckets seconds as 1–3 to 1, 4–9 to 2, 10–59 to 3, 60–179 to 4, 180–599 to 5, and anything
	 * else, including values below 1, to 6. For example, 75 seconds with id PLAY gives PLAY_4.
	 */
	public static String calcDuration(long second, String event_id) {
		int t = 1;
		if (second >= 1 && second < 4) {
			t = 1;
		} else if (second >= 4 && second < 10) {
			t = 2;
		} else if (second >= 10 && second < 60) {
			t = 3;
		} else if (second >= 60 && second < 180) {
			t = 4;
		} else if (second >= 180 && second < 10 * 60) {
			t = 5;
		} else {
			t = 6;
		}
		return event_id + "_" + t;
	}

	/**
	 * Uses four buckets, with 60 seconds and above all giving 4. Values below 1 keep the initial
	 * 1, so 0 with id PLAY gives PLAY_1.
	 */
	public static String calcDuration1(long second, String eventId) {
		int t = 1;
		if (second >= 1 && second < 4) {
			t = 1;
		} else if (second >= 4 && second < 10) {
			t = 2;
		} else if (second >= 10 && second < 60) {
			t = 3;
		} else if (second >= 60) {
			t = 4;
		}
		return eventId + "_" + t;
	}
}
