package net.us.goldrushgo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import com.rentenix.Json;

import net.us.goldrushgo.activity.Index;
import net.us.goldrushgo.activity.Main;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.common.User;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.server.State;
import stubs.server.StubServer;

/** Runs the app as a user would under Robolectric, against the replacement server; a test class that extends it gets a server of its own for each test. */
public class AppRun
{
	public static final String[] PERMISSIONS = { "android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE" };

	StubServer server;

	@Before
	public void start_server()
	{
		server = server();
	}

	@After
	public void stop_server()
	{
		server.stop();
	}

	/** Starts the replacement server and points the app's stored settings at it. */
	public static StubServer server()
	{
		// The app's statics and stored user belong to one process and install: each test starts anew.
		MyApp.goto_index_fragment_idx = -1;
		MyApp.is_from_register = MyApp.ag_load_user_center = MyApp.isProgramExit = MyApp.is_show_red_money_mask = false;
		MyApp.register_result_goods_id = "";
		MyApp.user.clear();
		MyApp.set_data("user", null);
		MyApp.set_data("horn", null);
		MyApp.shopping_cart_prizes.clear();
		StubServer s = StubServer.start_server();
		MyApp.sys_data.set("api_url", s.api_url());
		MyApp.sys_data.set("page_url", s.page_url());
		MyApp.sys_data.set("stat_url", s.stat_url());
		MyApp.sys_data.save();
		return s;
	}

	/** Makes an account on the server and logs it in through the app's own login call and User.set_user. */
	public static State.User login(StubServer s, String email, String password)
	{
		State.User u;
		synchronized (s.state)
		{
			u = s.state.add_user(email, "", password, email.substring(0, email.indexOf('@')));
		}
		Json reply = Json.parse(MyApp.http("/accounts/login", Json.parse("email:" + email, "password:" + password), true, false));
		if (reply.num("code", -1) != 0)
			throw new AssertionError("login failed: " + reply);
		User.set_user(reply.json("data"));
		return u;
	}

	public static void grant()
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
	}

	public static <T extends Activity> T launch(Class<T> c, Intent intent)
	{
		if (intent == null)
			intent = new Intent(RuntimeEnvironment.getApplication(), c);
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** Starts the app from its launcher as a returning user (the guide seen) and gives Main. */
	public static Main main()
	{
		grant();
		MyApp.setStoredValue("welcome_activity", "" + MyApp.VERSION);
		launch(Index.class, null);
		return follow(5000);
	}

	/** Runs the main looper, letting worker threads go on, until the condition holds. */
	public static boolean until(BooleanSupplier cond, long ms)
	{
		long end = System.currentTimeMillis() + ms;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				return false;
			}
		}
	}

	/** Waits until the image view shows a loaded picture whose corner pixel is the given colour. */
	public static boolean shows(ImageView img, int argb)
	{
		return until(() -> img.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) img.getDrawable()).getBitmap().getPixel(1, 1) == argb, 5000);
	}

	/** Waits for the next activity the app starts and opens it as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(long ms)
	{
		final Intent[] next = new Intent[1];
		until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, ms);
		if (next[0] == null)
			throw new AssertionError("no activity was started");
		try
		{
			Class<T> c = (Class<T>) Class.forName(next[0].getComponent().getClassName());
			return launch(c, next[0]);
		}
		catch (ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Scrolls the list to its top, then to its end, as a finger does, letting the app answer each. */
	public static void to_end(ListView lv)
	{
		lv.setSelection(0);
		until(() -> false, 100);
		lv.setSelection(lv.getCount() - 1);
		until(() -> false, 100);
	}

	/** The server fails the list's next page once: the app says so, and the next scroll to the end loads that page, to n rows. */
	public static void next_page_fails_once(StubServer s, String path, ListView lv, int n)
	{
		ShadowToast.reset();
		s.fail_once(path);
		to_end(lv);
		if (!until(() -> MyApp.getResString(R.string.load_error_please_network_ok).equals(ShadowToast.getTextOfLatestToast()), 5000))
			throw new AssertionError("no error shown for " + path);
		to_end(lv);
		if (!until(() -> lv.getCount() == n, 5000))
			throw new AssertionError(path + ": " + lv.getCount() + " rows, not " + n);
	}

	/** The shown TextView under v whose text is exactly text, or null. */
	public static View find(View v, String text)
	{
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
		{
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null)
				return f;
		}
		return null;
	}

	/** The text of every shown TextView under the view, one a line. */
	public static String text(View v)
	{
		StringBuilder sb = new StringBuilder();
		collect(v, sb, false);
		return sb.toString();
	}

	/** With on_screen, only views that lie on the screen (not a pager's other pages). */
	static void collect(View v, StringBuilder sb, boolean on_screen)
	{
		if (v.getVisibility() != View.VISIBLE || (on_screen && !v.getGlobalVisibleRect(new android.graphics.Rect())))
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb, on_screen);
	}

	public static String text(Activity a)
	{
		return text(a.getWindow().getDecorView());
	}
}
