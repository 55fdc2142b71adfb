/*
 * Serves as the app's Application subclass and a static hub for shared services: onCreate stores
 * the instance in app and calls app_into, and most static helpers reach the Android context
 * through that field. It covers preference storage, a single reused Toast, view inflation, and
 * per-flag locked file storage, where data files are AES-encoded and cache files are plain. It
 * also holds debug-gated logging, reflective callbacks posted to the UI thread, and HTTP calls on
 * Apache HttpClient. Subclasses supply URL mapping, the host name, the debug switch and file
 * paths. Cookies captured by http with is_post_cookie go into cookie_text and the "cookie"
 * preference, and later requests send either that text or cookieStore.
 */
package com.rentenix;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public abstract class BaseApp extends Application
{
	/**
	 * Assigned in onCreate; until then context(), server(), debug() and every helper built on them
	 * would throw a NullPointerException.
	 */
	public static BaseApp app;

	public static boolean isProgramExit = false;
	/**
	 * Filled by app_into and 0 before it; user_agent also embeds these values.
	 */
	public static int screen_width = 0;
	public static int screen_height = 0;

	/**
	 * Created without a Looper argument, so it binds to the Looper of the thread that initializes
	 * this class; invoke relies on that being the UI thread.
	 */
	public static Handler ui_handler = new Handler();

	/**
	 * Holds one lock per flag string; lock() creates entries on first use and nothing removes
	 * them.
	 */
	private static HashMap<String, Lock> locks = new HashMap<String, Lock>();
	private static LayoutInflater inflater = null;
	/**
	 * One Toast is reused, so a new message replaces the one showing instead of queueing behind
	 * it.
	 */
	private static Toast toast = null;
	/**
	 * Gates err_to_server in the HTTP catch blocks; each caught failure resets it to false, so at
	 * most one error is reported per time it is set.
	 */
	private static boolean insert_http_err = false;

	/**
	 * Only PostFile uses this client, and only inside synchronized(httpClient); http and
	 * http_server each build and shut down their own client.
	 */
	private static DefaultHttpClient httpClient = new DefaultHttpClient();
	public static PersistentCookieStore cookieStore = null;
	/**
	 * When true and cookie_text is non-empty, requests send cookie_text as a raw cookie header
	 * instead of attaching cookieStore.
	 */
	public static boolean has_cookie_text = false;
	/**
	 * Loaded from the "cookie" preference by app_into and replaced by http whenever a response
	 * with is_post_cookie yields named cookies.
	 */
	public static String cookie_text = null;

	/**
	 * These flags add to the debug() check rather than replacing it, because the log_http_* and
	 * log_server helpers go through log().
	 */
	public static boolean debug_http_url = true;
	public static boolean debug_http_result = true;
	public static boolean debug_server = false;

	public static Context context()
	{
		return app.getApplicationContext();
	}

	/**
	 * Every HTTP entry point passes its url through this first, so the subclass mapping is applied
	 * once per request.
	 */
	public static String server(String url)
	{
		return app.get_url(url, true);
	}

	public static String http_host()
	{
		return app.get_http_host();
	}

	public static boolean debug()
	{
		return app.debug_log();
	}

	/**
	 * is_server_url is passed as true by server().
	 */
	abstract public String get_url(String url, boolean is_server_url);

	abstract public String get_http_host();

	abstract public boolean debug_log();

	abstract public String file_save_path(String file_rel_path);

	public static String path_get(String path)
	{
		return app.file_save_path(path);
	}

	/**
	 * app must be assigned before app_into, because app_into returns without doing anything while
	 * app is null.
	 */
	@Override
	public void onCreate()
	{
		app = this;
		BaseApp.app_into();
	}

	/**
	 * Can be called more than once: the screen size and inflater are refreshed on each call, while
	 * the null checks create the cookie store and load cookie_text only once.
	 */
	public static void app_into()
	{
		if (app != null)
		{
			// Get screen width and height
			WindowManager window = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
			Display display = window.getDefaultDisplay();
			screen_width = display.getWidth();
			screen_height = display.getHeight();
			// Get layout inflater service:
			inflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (cookieStore == null)
				cookieStore = new PersistentCookieStore(app);
			if (cookie_text == null)
			{
				// With no saved value cookie_text becomes the empty string rather than null, so
				// later calls do not reload it.
				cookie_text = getStoredValue("cookie", "");
			}
		}
	}

	public static String getStoredValue(String key)
	{
		return getStoredValue(key, "");
	}

	/**
	 * Reads the default SharedPreferences and returns default_value when the key is absent.
	 */
	public static String getStoredValue(String key, String default_value)
	{
		SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(context());
		return share.getString(key, default_value);
	}

	/**
	 * commit() writes synchronously, so the value is on disk when this returns.
	 */
	public static void setStoredValue(String key, String value)
	{
		SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(context());
		SharedPreferences.Editor editor = share.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Removes every key, "cookie" and "user_agent"-style entries included, but leaves the
	 * in-memory cookie_text unchanged.
	 */
	public static void clearStoredValue()
	{
		SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(context());
		SharedPreferences.Editor editor = share.edit();
		editor.clear();
		editor.commit();
	}

	public static void toast(String message)
	{
		toast(message, Toast.LENGTH_SHORT);
	}

	public static void toast(String message, int duration)
	{
		toast(Gravity.CENTER, message, duration);
	}

	/**
	 * Empty messages are ignored. The first call creates the Toast; later calls update text,
	 * duration and gravity on it. Any exception, such as a RuntimeException from Toast on a thread
	 * without a Looper, is printed and swallowed.
	 */
	public static void toast(int gravity, String message, int duration)
	{
		if (!Str.isEmpty(message))
		{
			try
			{
				if (toast == null)
					toast = Toast.makeText(context(), message, duration);
				toast.setText(message);
				toast.setDuration(duration);
				toast.setGravity(gravity, 0, 0);
				toast.show();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public static void toast_err(String msg)
	{
		// An empty message is replaced by a generic error text while the network is available and
		// by a network-off text otherwise.
		if (Str.isEmpty(msg))
		{
			if (SysAction.networkAvailable(app))
			{
				msg = "出现错误";
			}
			else
			{
				msg = "网络未打开";
			}
		}
		toast(msg);
	}

	public static int color(int id)
	{
		return context().getResources().getColor(id);
	}

	public static int color(int r, int g, int b)
	{
		return Color.rgb(r, g, b);
	}

	/**
	 * applyDimension scales by display density and the cast truncates: 10dp at density 1.5 gives
	 * 15.0, so 15, while 3dp gives 4.5, so 4.
	 */
	public static int dip2pix(float dip)
	{
		return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, app.getResources().getDisplayMetrics()));
	}

	/**
	 * With no parent the root view's layout attributes are not applied. Any failure returns null,
	 * including a NullPointerException before app_into has set inflater.
	 */
	public static View inflate(int id)
	{
		View ret = null;
		try
		{
			ret = inflater.inflate(id, null);
		}
		catch (Exception ex)
		{
			log("日了狗了，这里会出错：" + ex.getMessage());
			ex.printStackTrace();
		}
		return ret;
	}

	/**
	 * The parent supplies layout params while attachToRoot false keeps the view unattached;
	 * failures return null without logging.
	 */
	public static View inflate(int id, ViewGroup parent)
	{
		View ret = null;
		try
		{
			ret = inflater.inflate(id, parent, false);
		}
		catch (Exception ex)
		{
		}
		return ret;
	}

	/**
	 * 保存一个字符串到文件。<br>
	 * 注意：本方法保存到data目录
	 * 
	 * @param flag
	 *          标致是唯一ID，下次取这个字符串就用这个*
	 * @param data
	 *          字符串数据
	 * @return 是否存储成功
	 */
	public static boolean set_data(String flag, String data)
	{
		boolean ret = false;
		if (!Str.isEmpty(flag))
		{
			// The lock key is flag + "lock", shared with get_data, set_cache and get_cache. A data
			// entry and a cache entry with the same flag therefore serialize against each other.
			// There is no finally block, so every exit path must unlock explicitly.
			Lock l = lock(flag + "lock");
			l.lock();
			File file = new File(FileUtil.data_path(flag));
			// Empty data means delete; the result of delete() is ignored, so this returns true
			// even when no file existed.
			if (Str.isEmpty(data))
			{
				file.delete();
				l.unlock();
				ret = true;
			}
			else
			{
				// AES 加密
				AES aes = new AES();
				// The encoded text is what reaches disk; get_data decodes it after reading.
				data = aes.encode(data);
				try
				{
					FileWriter fw = new FileWriter(file);
					fw.write(data);
					fw.close();
					l.unlock();
					ret = true;
				}
				catch (IOException e)
				{
					l.unlock();
				}
			}
		}
		return ret;
	}

	/**
	 * A missing or unreadable file raises an IOException and yields "". An empty file yields ""
	 * without being decoded.
	 */
	public static String get_data(String flag)
	{
		String ret = "";
		if (Str.isEmpty(flag))
			ret = "";
		else
		{
			Lock l = lock(flag + "lock");
			l.lock();
			File file = null;
			// A flag containing "/" is read as a path as given; any other flag resolves through
			// FileUtil.data_path, where set_data writes.
			if (flag.contains("/"))
				file = new File(flag);
			else
				file = new File(FileUtil.data_path(flag));
			BufferedReader br;
			StringBuilder text = new StringBuilder();
			String line;
			try
			{
				br = new BufferedReader(new FileReader(file));
				while ((line = br.readLine()) != null)
				{
					// readLine drops line terminators, and '\n' is inserted only between lines:
					// "a\nb\n" reads back as "a\nb", and "\r\n" becomes "\n".
					if (text.length() > 0)
						text.append('\n');
					text.append(line);
				}
				br.close();
				l.unlock();
				ret = text.toString();
				if (Str.isEmpty(ret))
					ret = "";
				else
				{
					// AES 解密
					AES aes = new AES();
					ret = aes.decode(ret);
				}
			}
			catch (IOException e)
			{
				l.unlock();
				ret = "";
			}
		}
		return ret;
	}

	/**
	 * Mirrors set_data with the same lock key and empty-data deletion, but writes plain text under
	 * FileUtil.cache_path.
	 */
	public static boolean set_cache(String flag, String data)
	{
		boolean ret = false;
		if (!Str.isEmpty(flag))
		{
			Lock l = lock(flag + "lock");
			l.lock();
			File file = new File(FileUtil.cache_path(flag));
			if (Str.isEmpty(data))
			{
				file.delete();
				l.unlock();
				ret = true;
			}
			else
			{
				try
				{
					FileWriter fw = new FileWriter(file);
					fw.write(data);
					fw.close();
					l.unlock();
					ret = true;
				}
				catch (IOException e)
				{
					l.unlock();
				}
			}
		}
		return ret;
	}

	/**
	 * 获取缓存的字符串。<br>
	 * 注意：本方法file支持绝对路径
	 * 
	 * @param flag
	 *          标致是唯一ID，下次取这个字符串就用这个*
	 * @return 根据标志取出缓存的字符串
	 */
	public static String get_cache(String flag)
	{
		String ret = "";
		if (Str.isEmpty(flag))
			ret = "";
		else
		{
			File file;
			Lock l = lock(flag + "lock");
			l.lock();
			// An existing file is read by its path; other flags, URLs too, from the cache dir, where
			// set_cache writes them.
			if (flag.contains("/") && new File(flag).isFile())
				file = new File(flag);
			else
				file = FileUtil.cache_file(flag);
			BufferedReader br;
			StringBuilder text = new StringBuilder();
			String line;
			try
			{
				br = new BufferedReader(new FileReader(file));
				while ((line = br.readLine()) != null)
				{
					if (text.length() > 0)
						text.append('\n');
					text.append(line);
				}
				br.close();
				l.unlock();
				// Unlike get_data, the text is returned as read, with no decoding.
				ret = text.toString();
			}
			catch (IOException e)
			{
				l.unlock();
				ret = "";
			}
		}
		return ret;
	}

	public static void log(Object o)
	{
		// Concatenating with "" turns a null argument into the text "null" instead of failing.
		log("app", o + "");
	}

	public static void log(String name, String str)
	{
		// Nothing is written unless the subclass's debug_log() returns true.
		if (BaseApp.debug())
			android.util.Log.v(name, str + "");
	}

	public static void log_e(Object o)
	{
		log_e("app", o + "");
	}

	public static void log_e(String name, String str)
	{
		if (BaseApp.debug())
			android.util.Log.e(name, str + "");
	}

	public static void log_http_url(Object o)
	{
		if (BaseApp.debug_http_url)
			log("http_url", o + "");
	}

	public static void log_http_result(Object o)
	{
		if (BaseApp.debug_http_result)
			log("http_result", o + "");
	}

	public static void log_server(Object o)
	{
		if (BaseApp.debug_server)
			log("server", o + "");
	}

	/**
	 * Synchronized on the class, so two threads asking for the same new flag get the same
	 * ReentrantLock; a thread that already holds it may lock it again.
	 */
	public static synchronized Lock lock(String flag)
	{
		Lock lock = locks.get(flag);
		if (lock == null)
		{
			lock = new ReentrantLock();
			locks.put(flag, lock);
		}
		return lock;
	}

	public static void invoke(Prunnable prunnable)
	{
		// Posting defers the runnable to the handler's thread; it never runs inline, even when the
		// caller is already on that thread.
		ui_handler.post(prunnable);
	}

	public static void invoke(Object o, String method, final Object... param)
	{
		// The target, method name and argument array go into the Prunnable, and run reads them
		// back as params[0..2] to make the reflective call on the UI thread.
		invoke(new Prunnable(o, method, param)
		{
			public void run()
			{
				invoke_direct(params[0], (String) params[1], (Object[]) params[2]);
			}
		});
	}

	public static Object invoke_direct(Object o, String method, final Object... param)
	{
		try
		{
			// Parameter types come from the runtime classes of the arguments, with Integer, Long
			// and Boolean mapped to int, long and boolean. The target must declare exactly those
			// types: passing a Json finds m(Json) but not m(Object), and an Integer finds m(int)
			// but not m(Integer).
			Class[] args = new Class[param.length];
			for (int i = 0; i < param.length; i++)
			{
				args[i] = param[i].getClass();
				if (args[i] == Integer.class)
					args[i] = int.class;
				else if (args[i] == Long.class)
					args[i] = long.class;
				else if (args[i] == Boolean.class)
					args[i] = boolean.class;
				else if (args[i] == CharSequence.class)
					args[i] = String.class;
				else if (args[i] == ImageView.class)
					args[i] = ImageView.class;
			}
			// getMethod finds public methods only, inherited ones included.
			Method m = o.getClass().getMethod(method, args);
			return m.invoke(o, param);
		}
		catch (Exception e)
		{
			// Any failure, such as no matching method, a null argument or an exception thrown by
			// the target, is logged and returns null; a void target also returns null.
			log_e("invoke_direct", "call " + method + " failed!");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * With write_cache set, the cached reply for url is delivered first and the network reply
	 * later, so the callback can run twice. Callbacks run on the UI thread through invoke. A null
	 * or empty result (non-200, network failure) skips the callback and leaves the cache untouched.
	 */
	public static void call(final Object o, String method, boolean write_cache, final String url, final Json params)
	{
		if (write_cache)
		{
			// The url doubles as the cache flag, so set_cache further down stores the network
			// reply under the same key.
			String text = get_cache(url);
			Json json = Json.parse(text);
			// The cached reply is only delivered when both the text and the method name are
			// non-empty.
			if (!Str.isEmpty(text) && !Str.isEmpty(method))
			{
				invoke(o, method, json);
			}
		}
		// When offline nothing else happens, so the only callback is the cached one, if any.
		if (SysAction.networkAvailable(app))
		{
			// The arguments are packed in this order because run() reads them back by index from
			// the Pthread's params: 0 target, 1 method, 2 url, 3 Json, 4 write_cache as a boxed
			// Boolean.
			final Object[] thread_params = new Object[] { o, method, url, params, write_cache };
			new Pthread(thread_params)
			{
				public void run()
				{
					super.run();
					boolean write_cache = (Boolean) params[4];
					String url = (String) params[2];
					// This uses the default timeouts and sends stored cookies but does not capture
					// new ones, since is_post_cookie is false.
					String result = http(url, (Json) params[3]);
					if (!Str.isEmpty(result))
					{
						if (write_cache)
							set_cache(url, result);
						invoke(params[0], (String) params[1], Json.parse(result));
					}
				}
			};
		}
	}

	public static void call(Object o, String method, boolean write_cache, final String url, final String... params)
	{
		// Json.parse turns the varargs into the Json form the main overload expects.
		call(o, method, write_cache, url, Json.parse(params));
	}

	/**
	 * Built once and then read back from the cache under "user_agent", so the random UUID inside
	 * it stays fixed for as long as the cache file exists. Its shape is
	 * ANDROIDAPP,RENTENIX,uuid,release,sdk,manufacturer model,widthxheight. If it is first built
	 * before app_into, 0x0 is stored with it.
	 */
	public static String user_agent()
	{
		String str = BaseApp.get_cache("user_agent");
		if (Str.isEmpty(str))
		{
			str = "ANDROIDAPP," + "RENTENIX," + UUID.randomUUID().toString() + "," + Build.VERSION.RELEASE + "," + Build.VERSION.SDK_INT
					+ "," + Build.MANUFACTURER + " " + Build.MODEL + "," + BaseApp.screen_width + "x" + BaseApp.screen_height;
			BaseApp.set_cache("user_agent", str);
		}
		return str;
	}

	public static String PostFile(String url, MultipartEntity entity)
	{
		String result = "";
		url = server(url);
		BaseApp.log_http_url(url);
		// Uploads serialize on the shared client, and the 60-second connect and read timeouts are
		// written into its shared params on every call.
		synchronized (httpClient)
		{
			try
			{
				HttpParams httpParams = httpClient.getParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 60 * 1000);
				HttpConnectionParams.setSoTimeout(httpParams, 60 * 1000);
				httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

				HttpPost httppost = new HttpPost(url);
				httppost.setEntity(entity);
				// setCookieStore persists on the shared client, so a store attached by one upload
				// stays attached on later uploads that send the header instead.
				if (BaseApp.has_cookie_text && !Str.isEmpty(cookie_text))
					httppost.setHeader("cookie", cookie_text);
				else
					httpClient.setCookieStore(cookieStore);
				HttpResponse response = httpClient.execute(httppost);
				int iWebStatusCode = response.getStatusLine().getStatusCode();
				if (iWebStatusCode == HttpStatus.SC_OK)
				{
					HttpEntity httpEntity = response.getEntity();
					result = EntityUtils.toString(httpEntity, "UTF-8");
					BaseApp.log_http_result(result);
				}
				else
				{
					// Non-200 replies become a small JSON error, for example status 500 gives
					// {"i":-10,"s":"500"}; exceptions give code -11. PostFile therefore never
					// returns null or empty.
					result = "{\"i\":-10,\"s\":\"" + iWebStatusCode + "\"}";
				}
			}
			catch (Exception e)
			{
				if (insert_http_err)
					err_to_server(url, e.toString());
				insert_http_err = false;
				result = "{\"i\":-11,\"s\":\"网络错误\"}";
				BaseApp.log_e("PostFile exception", e.toString());
				e.printStackTrace();
			}
		}
		return result;
	}

	public static String http_host(String url)
	{
		String ret = "";
		if (Str.isEmpty(url))
			return ret;
		String str = url.trim();
		String lower = str.toLowerCase();
		int end = 0;
		if (lower.startsWith("http://"))
		{
			end = str.indexOf("/", 8);
			int n = "http://".length();
			if (end > n)
				ret = str.substring(n, end);
			else
				ret = str.substring(n);
		}
		else if (lower.startsWith("https://"))
		{
			end = str.indexOf("/", 9);
			int n = "https://".length();
			if (end > n)
				ret = str.substring(n, end);
			else
				ret = str.substring(n);
		}
		else
		{
			end = str.indexOf("/", 1);
			if (end > 1)
				ret = str.substring(0, str.indexOf("/", 1));
			else
				ret = str;
		}
		return ret;
	}

	/**
	 * Skips "_method" and empty values and follows the Json's key iteration order. Keys go in as
	 * they are and values pass through Str.html_params_to_str: {a:"1", b:"", c:"x"} gives
	 * "a=1&c=x".
	 */
	public static String http_parameter(Json params)
	{
		String query = "";
		Iterator<?> iterator = params.keys();
		while (iterator.hasNext())
		{
			String key = (String) iterator.next();
			if (key.equals("_method"))
				continue;
			String value = params.str(key);
			if (value.length() > 0)
			{
				if (!Str.isEmpty(query))
					query += "&";
				query += key + "=" + Str.html_params_to_str(value);
			}
		}
		return query;
	}

	public static String http_get(String url)
	{
		return http_get(url, Json.parse("_method:get"));
	}

	public static String http_get(String url, Json json)
	{
		// This writes into the caller's Json, so "_method" stays set to get after the call.
		json.set("_method", "get");
		return http(url, json, -1, false, true);
	}

	public static String http(String url)
	{
		return http(url, Json.parse(), -1, false, true);
	}

	public static String http(String url, String... params)
	{
		return http(url, Json.parse(params), -1, false, true);
	}

	public static String http(String url, Json params)
	{
		return http(url, params, -1, false, true);
	}

	public static String http_server(String url, Json params)
	{
		// Always sends a GET. The query is appended whenever params is non-null, even when it is
		// empty, so "x" with no usable keys becomes "x?".
		url = server(url);
		String ret = "";
		int connect_timeout = 30 * 1000;
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, connect_timeout);
		HttpConnectionParams.setSoTimeout(httpParameters, connect_timeout);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, user_agent());
		try
		{
			HttpUriRequest request = null;
			if (params != null)
			{
				String query = http_parameter(params);
				url = url + (url.indexOf("?") < 0 ? "?" : "&") + query;
			}
			log_server(url);
			request = new HttpGet(url);
			if (has_cookie_text && !Str.isEmpty(cookie_text))
				request.setHeader("cookie", cookie_text);
			else
				httpClient.setCookieStore(cookieStore);
			HttpContext httpContext = new BasicHttpContext();
			HttpResponse response = httpClient.execute(request, httpContext);
			int http_status = response.getStatusLine().getStatusCode();
			log_server("http status - " + http_status);
			// Non-200 gives null and the network exceptions give "", so callers can tell a server
			// reply apart from a failed connection.
			if (http_status == HttpStatus.SC_OK)
			{
				HttpEntity resEntity = response.getEntity();
				ret = EntityUtils.toString(resEntity, "UTF-8");
			}
			else
				ret = null;
			log_server(ret != null && ret.length() > 0 ? ret : "NOTHING");
		}
		catch (UnknownHostException e)
		{
			ret = "";
			e.printStackTrace();
		}
		catch (HttpHostConnectException e)
		{
			ret = "";
			e.printStackTrace();
		}
		catch (IOException e)
		{
			ret = "";
			e.printStackTrace();
		}
		catch (Exception e)
		{
			if (url.indexOf("?") > 0)
				url = url.substring(0, url.indexOf("?"));
			if (url.indexOf("/") > 0)
				url = url.substring(url.lastIndexOf("/"));
			if (insert_http_err)
				err_to_server(url, e.toString());
			insert_http_err = false;
			log_e("http_exception", url);
			e.printStackTrace();
			ret = "";
		}
		finally
		{
			// The client is per-call, so shutting it down here releases its connections whatever
			// the outcome.
			httpClient.getConnectionManager().shutdown();
		}
		return ret;
	}

	public static String http(String url, Json params, boolean is_post_cookie, boolean is_get_cookie)
	{
		return http(url, params, -1, is_post_cookie, is_get_cookie);
	}

	public static String http(String url, Json params, int connect_timeout, boolean is_post_cookie, boolean is_get_cookie)
	{
		// "_method":"get|delete|post"
		url = server(url);
		if (params == null)
			params = new Json();
		String ret = "";
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// A timeout of 0 keeps the client defaults; -1 sets a 5000 ms connect and 10000 ms read
		// timeout, and any other value sets both, so 20000 gives 20 s each.
		if (connect_timeout != 0)
		{
			if (connect_timeout == -1)
			{
				HttpParams httpParameters = httpClient.getParams();
				if (httpParameters == null)
					httpParameters = new BasicHttpParams();
				httpParameters.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
				httpParameters.setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
				httpClient.setParams(httpParameters);
			}
			else
			{
				HttpParams httpParameters = httpClient.getParams();
				if (httpParameters == null)
					httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, connect_timeout);
				HttpConnectionParams.setSoTimeout(httpParameters, connect_timeout);
				httpClient.setParams(httpParameters);
			}
		}
		httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		String user_agent = user_agent();
		if (!Str.isEmpty(user_agent))
			httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, user_agent());
		try
		{
			HttpUriRequest request = null;
			// The HTTP method is chosen by the prefix of "_method": "get..." sends a GET with the
			// query string, and "delete..." sends a DELETE with neither query nor body. Anything
			// else sends a multipart POST.
			if (params.str("_method").startsWith("get"))
			{
				String query = http_parameter(params);
				if (!Str.isEmpty(query))
					url = url + (url.indexOf("?") < 0 ? "?" : "&") + query;
				BaseApp.log_http_url(url);
				request = new HttpGet(url);
			}
			else if (params.str("_method").startsWith("delete"))
				request = new HttpDelete(url);
			else
			{
				MultipartEntity entity = null;
				entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				Charset chars = Charset.forName("UTF-8");
				Iterator<?> iterator = params.keys();
				BaseApp.log_http_url(url);
				while (iterator.hasNext())
				{
					String key = (String) iterator.next();
					if (key.equals("_method"))
						continue;
					String value = params.str(key);
					if (value.length() > 0)
					{
						// The "files" and "file_update#" checks must stay ahead of the plain
						// "file" check, since all three share that prefix. A "files" value holds
						// one path per line, giving parts key0, key1 and so on; a line starting
						// with "{" is parsed as Json and its "id" is used as the path.
						if (key.startsWith("files"))
						{
							String[] files = value.split("\n");
							for (int i = 0; i < files.length; i++)
							{
								String part = key + i;
								if (files[i].startsWith("{"))
								{
									Json jfile = Json.parse(files[i]);
									entity.addPart(part, new FileBody(new File(jfile.str("id"))));
								}
								else
									entity.addPart(part, new FileBody(new File(files[i])));
							}
						}
						else if (key.startsWith("images"))
						{
							String[] files = value.split("\n");
							for (int i = 0; i < files.length; i++)
							{
								// Image parts are named only by index, "0", "1", and so on.
								// Reusing key means the log line below shows the last index, not
								// "images".
								key = i + "";
								if (files[i].startsWith("{"))
								{
									Json jfile = Json.parse(files[i]);
									entity.addPart(key, new FileBody(new File(jfile.str("id"))));
								}
								else
									entity.addPart(key, new FileBody(new File(files[i])));
							}
						}
						else if (key.startsWith("file_update#"))
							entity.addPart(key.replace("file_update#", ""), new FileBody(new File(value)));
						else if (key.startsWith("file"))
							entity.addPart(key, new FileBody(new File(value)));
						else
							entity.addPart(key, new StringBody(value, chars));
						BaseApp.log_http_url(key + ":" + value);
					}
				}
				request = new HttpPost(url);
				((HttpPost) request).setEntity(entity);
			}
			// When the subclass gives a host name and the url's host passes Str.isIpv4, the Host
			// header is set to that name, so requests to a raw address still name the configured
			// host.
			String host = http_host();
			if (!Str.isEmpty(host) && Str.isIpv4(http_host(url)))
				request.setHeader("host", host);
			// With is_get_cookie false no cookies are sent at all, neither header nor store.
			if (is_get_cookie)
			{
				if (BaseApp.has_cookie_text && !Str.isEmpty(cookie_text))
					request.setHeader("cookie", cookie_text);
				else
					httpClient.setCookieStore(cookieStore);
			}
			HttpContext httpContext = new BasicHttpContext();
			HttpResponse response = httpClient.execute(request, httpContext);
			// This runs after execute so cookies set by this response are included. Every cookie
			// goes to the persistent store, but only those with a non-empty name and value enter
			// cookie_text. Cookies a=1 and b=2 give "a=1;b=2;", which is also saved under "cookie"
			// for the next start. A response that sets none keeps the saved text.
			if (is_post_cookie)
			{
				List<Cookie> cookies = httpClient.getCookieStore().getCookies();
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < cookies.size(); i++)
				{
					Cookie cookie = cookies.get(i);
					String cookieName = cookie.getName();
					String cookieValue = cookie.getValue();
					if (!Str.isEmpty(cookieName) && !Str.isEmpty(cookieValue))
					{
						sb.append(cookieName + "=");
						sb.append(cookieValue + ";");
					}
					BaseApp.cookieStore.addCookie(cookie);
				}
				if (sb.length() > 0)
				{
					cookie_text = sb.toString();
					setStoredValue("cookie",cookie_text);
				}
			}
			int http_status = response.getStatusLine().getStatusCode();
			BaseApp.log_http_url("http status - " + http_status);
			if (http_status == HttpStatus.SC_OK)
			{
				HttpEntity resEntity = response.getEntity();
				ret = EntityUtils.toString(resEntity, "UTF-8");
			}
			else
				ret = null;
			BaseApp.log_http_result(ret != null && ret.length() > 0 ? ret : "NOTHING");
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
		}
		catch (HttpHostConnectException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			if (url.indexOf("?") > 0)
				url = url.substring(0, url.indexOf("?"));
			if (url.indexOf("/") > 0)
				url = url.substring(url.lastIndexOf("/"));
			if (insert_http_err)
				err_to_server(url, e.toString());
			insert_http_err = false;
			log_e("http_exception", url);
			e.printStackTrace();
		}
		catch (Throwable ex)
		{
		}
		httpClient.getConnectionManager().shutdown();
		return ret;
	}

	/**
	 * Only codes whose text starts with 4 or 5 give false: 404 gives false and 301 gives true.
	 */
	public static boolean http_status(String url)
	{
		int status = http_status_code(url);
		String str = String.valueOf(status);
		if (str.startsWith("4") || str.startsWith("5"))
		{
			return false;
		}
		return true;
	}

	/**
	 * Sends a HEAD with a fresh client and default timeouts, using the url as given rather than
	 * through server(). Any exception leaves -1.
	 */
	public static int http_status_code(String url)
	{
		DefaultHttpClient client = new DefaultHttpClient();
		int statusCode = -1;
		try
		{
			HttpHead httpHead = new HttpHead(url);
			HttpResponse response = client.execute(httpHead);
			statusCode = response.getStatusLine().getStatusCode();
		}
		catch (Exception e)
		{
		}
		return statusCode;
	}

	public static void err_to_server(String msg)
	{
		err_to_server("", msg);
	}

	public static void err_to_server(String f, String msg)
	{
	}

	public static String err(String msg)
	{
		// Empty input becomes a generic error text; any other message is returned unchanged.
		if (Str.isEmpty(msg))
		{
			return "出现错误";
		}
		return msg;
	}
}
