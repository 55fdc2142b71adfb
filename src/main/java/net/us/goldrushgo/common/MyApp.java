/*
 * Application subclass that holds app-wide static state (current user, system data, cart prizes
 * and many one-shot navigation flags), builds server URLs from SysData values with AppConfig
 * defaults, and runs start-up. onCreate sets up Global, the image loader and the user and system
 * data. init, called once permissions are granted, repeats that set-up, starts the SDKs and then
 * start_servers, which schedules repeating config reloads and RpServer starts on ui_handler.
 * Background requests run on Pthreads and post their results back to ui_handler.
 */
package net.us.goldrushgo.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.rentenix.BaseApp;
import com.rentenix.Json;
import com.rentenix.JsonArray;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.rentenix.Str;

import java.util.HashMap;
import java.util.Map;

import net.us.goldrushgo.R;
import net.us.goldrushgo.server.RpServer;
import net.us.goldrushgo.widget.Pdialog;

/**
 * The application: app-wide state, server hosts, start-up and the background servers.
 */
public class MyApp extends BaseApp {
	public static User user = new User();
	public static SysData sys_data = new SysData();
	public static JsonArray shopping_cart_prizes = new JsonArray();

	public static int VERSION = 0;
	private static String version_name = "";
	/**
	 * -1 means no pending tab switch; clear_goto resets it.
	 */
	public static int goto_index_fragment_idx = -1;

	public static boolean ag_load_user_center = false;
	public static boolean goto_user_buy_history = false;
	public static boolean has_shopping_cart_add = false;
	public static boolean is_change_user_info = false;
	public static boolean is_finish_from_activity = false;
	public static boolean is_from_register = false;
	public static boolean is_recharge_buy = false;
	public static boolean is_show_red_money_mask = false;
	public static boolean is_web_onstart_refresh = false;
	public static boolean is_wx_pay_status = false;
	public static boolean main_mask_otherlogin_success = false;
	public static boolean WELCOME_REGISTER_SUCCESS = false;
	public static boolean MAIN_MASK_TO_REGISTER_SUCCESS = false;
	public static boolean HOME_RED_PACKAGE_TO_REGISTER_SUCCESS = false;
	public static boolean MAIN_MASK_CLICK = false;
	public static String register_result_goods_id = "";

	/** Seconds; SysData sets them from config_gap and report_gap. */
	public static int my_server_space_time = 5 * 60;
	public static int stat_server_space_time = 60 * 60;

	public static int[] photo_wh = { 800, 800 };
	public static Bitmap bitmap_user_avatar = null;

	private static Pdialog progress_dialog = null;

	@Override
	public void onCreate() {
		// AppConfig and Pfile read the context in their static blocks.
		Global.init(this);
		super.onCreate();
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			// If the package info can't be read, VERSION stays 0 and the version name stays empty.
			VERSION = pi.versionCode;
			version_name = pi.versionName == null ? "" : pi.versionName;
		} catch (Exception e) {
		}
		getImageLoader(this);
		bitmap_user_avatar = BitmapFactory.decodeResource(getResources(), R.drawable.ico_bingo_user);
		User.into();
		SysData.into();
	}

	@Override
	public String get_url(String url, boolean is_server_url) {
		// is_server_url is ignored; relative URLs always go to the API host.
		return join(server_api(), url);
	}

	@Override
	public String get_http_host() {
		return "";
	}

	@Override
	public boolean debug_log() {
		return AppConfig.isDebug();
	}

	@Override
	public String file_save_path(String file_rel_path) {
		return Pfile.DATA_PATH + file_rel_path;
	}

	/** Absolute URLs pass unchanged; a path goes after the host. */
	private static String join(String host, String url) {
		if (url == null)
			url = "";
		if (url.contains("://"))
			return url;
		// Example: host H with url a/b or /a/b gives H/a/b in both cases.
		return host + (url.startsWith("/") ? "" : "/") + url;
	}

	public static String server_api() {
		// A host sent in the server config takes precedence over the built-in AppConfig value.
		return sys_data.str("api_url", AppConfig.getApi());
	}

	public static String server_page() {
		return sys_data.str("page_url", AppConfig.getPage());
	}

	public static String server_stat() {
		return sys_data.str("stat_url", AppConfig.getStat());
	}

	public static String get_url_pages(String url, boolean is_get) {
		return join(server_page(), url);
	}

	public static String get_url_1(String url) {
		return join(server_api(), url);
	}

	public static String getResString(int id, Object... args) {
		// Without arguments the plain string is returned, so a literal % in it is not treated as a
		// format.
		if (args == null || args.length == 0)
			return app.getResources().getString(id);
		return app.getResources().getString(id, args);
	}

	public static synchronized ImageLoader getImageLoader(Context context) {
		ImageLoader loader = ImageLoader.getInstance();
		// Initialised at most once, with the application context so no Activity is held;
		// synchronized so two first callers don't both init.
		if (!loader.isInited())
			loader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		return loader;
	}

	public static String getUserAgent() {
		return user_agent();
	}

	public static String getVersionName() {
		return version_name;
	}

	public static boolean isShowWelcome() {
		// The welcome screen shows until welcome_activity holds the current version code, so it
		// shows again when an update changes VERSION.
		return !("" + VERSION).equals(getStoredValue("welcome_activity"));
	}

	/** Runs once storage and phone permissions are granted. */
	public static void init() {
		myapp_into();
		SysData.splash_down();
	}

	public static void myapp_into() {
		Pfile.create_dir();
		User.into();
		SysData.into();
		OtherSDK.initFacebookEvent(app);
		// The channel from manifest metadata is passed on only when present.
		Object channel = Global.getAppMetadata("UMENG_CHANNEL", null);
		if (channel != null)
			OtherSDK.umeng_set_channel("" + channel);
		OtherSDK.jpush_into();
		((MyApp) app).start_servers();
	}

	/**
	 * Gaps in seconds that the two timers are currently scheduled with; -1 means start_servers has
	 * not run yet.
	 */
	private int config_gap_on = -1;
	private int report_gap_on = -1;

	private final Runnable config_task = new Runnable() {
		public void run() {
			app_config();
			// Reposts itself, so the task repeats until removed; the delay is read from the
			// current gap each time.
			ui_handler.postDelayed(this, gap_ms(config_gap_on));
		}
	};

	private final Runnable report_task = new Runnable() {
		public void run() {
			startService(new Intent(MyApp.this, RpServer.class));
			ui_handler.postDelayed(this, gap_ms(report_gap_on));
		}
	};

	private static long gap_ms(int seconds) {
		// Gaps below 60 seconds are raised to 60: 30 gives 60000 ms and 300 gives 300000 ms.
		return Math.max(seconds, 60) * 1000L;
	}

	/**
	 * Starts RpServer now, then reloads the config every config gap and restarts RpServer (draws
	 * and event upload) every report gap. Timers are rescheduled only when a gap changed.
	 */
	public void start_servers() {
		// RpServer is started at once only on the first call.
		if (config_gap_on < 0)
			startService(new Intent(this, RpServer.class));
		if (my_server_space_time != config_gap_on) {
			config_gap_on = my_server_space_time;
			// Removing before posting leaves a single pending instance, so calling this again
			// after a gap changes doesn't double the timer.
			ui_handler.removeCallbacks(config_task);
			ui_handler.postDelayed(config_task, gap_ms(config_gap_on));
		}
		if (stat_server_space_time != report_gap_on) {
			report_gap_on = stat_server_space_time;
			ui_handler.removeCallbacks(report_task);
			ui_handler.postDelayed(report_task, gap_ms(report_gap_on));
		}
	}

	public static void app_config() {
		app_config(null, null);
	}

	/** Reloads /other/config.json into the settings, then calls target.method() on the UI thread. */
	public static void app_config(Object target, String method) {
		new Pthread(target, method) {
			public void run() {
				String re = http_get("/other/config.json");
				// Inside the Prunnable, params is its own array: [0] the response, [1] the target,
				// [2] the method name, taken from the Pthread's params.
				ui_handler.post(new Prunnable(re, params[0], params[1]) {
					public void run() {
						Json j = Json.parse("" + params[0]);
						// Settings are replaced only when code is 0 and data is present; the
						// callback runs either way.
						if (j.num("code") == 0 && j.json("data") != null)
							SysData.set_data(j.json("data"));
						if (params[1] != null)
							invoke_direct(params[1], "" + params[2]);
					}
				});
			}
		};
	}

	/** Blocking request; status is 200, or 500 when the server refused, or 0 when it failed. */
	public static Json http_request(String url, Json params) {
		String ret = http(url, params);
		Json j = new Json();
		j.set("status", ret == null ? 500 : (ret.length() == 0 ? 0 : 200));
		// ret is never null: a null response is stored as an empty string.
		j.set("ret", ret == null ? "" : ret);
		return j;
	}

	public static void dialog(Context context, String msg, boolean cancelable) {
		// Any earlier progress dialog is closed first so only one is tracked; a non-Activity
		// context shows nothing.
		dialog_dismiss();
		if (context instanceof Activity) {
			progress_dialog = Pdialog.create_progress(context, msg, cancelable);
			progress_dialog.show_center((Activity) context);
		}
	}

	public static void dialog_dismiss() {
		if (progress_dialog != null) {
			progress_dialog.close();
			progress_dialog = null;
		}
	}

	public static void clear_goto() {
		goto_index_fragment_idx = -1;
	}

	public static void stat_data(String action, String label) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("label", label);
		OtherSDK.event(app, action, map);
	}

	/** From a page: {"event": id, other keys as its parameters}. */
	public static void report(String json) {
		Json j = Json.parse(json);
		String event = j.str("event");
		if (Str.isEmpty(event))
			return;
		Map<String, String> map = new HashMap<String, String>();
		// Every key except event becomes a string parameter of the event.
		for (String k : j.key_names())
			if (!"event".equals(k))
				map.put(k, j.str(k));
		OtherSDK.event(app, event, map);
	}

	/** A share done on a platform. */
	public static void page(String channel_id, String platform) {
		Map<String, String> map = new HashMap<String, String>();
		// "" + turns a null into the text null rather than putting a null value in the map.
		map.put("channel_id", "" + channel_id);
		map.put("platform", "" + platform);
		OtherSDK.event(app, "SHARE_SUCCESS", map);
	}
}
