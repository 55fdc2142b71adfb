/*
 * Robolectric tests that start the app from its launcher and drive it against the replacement
 * server `server`, whose `state` they change directly to seed users, buys and draws. Robolectric's
 * WebView loads nothing, so `render` plays the engine: with the `Posting` shadow it fetches the
 * last URL the app loaded or posted and feeds the results back to the app's clients. `tools` opens
 * the tools page and keeps its HTML in `page`. `press` parses a button out of `page` and calls the
 * matching android_js bridge method on a looper thread of its own, so a page must be rendered into
 * `page` before its buttons are pressed. `stop` quits that thread and resets the app's static
 * fragment index between tests.
 */
package net.us.goldrushgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.us.goldrushgo.activity.Found;
import net.us.goldrushgo.activity.FoundFragment;
import net.us.goldrushgo.activity.Main;
import net.us.goldrushgo.activity.MainRecycFragment;
import net.us.goldrushgo.activity.MessageFragment_1;
import net.us.goldrushgo.activity.MessageFragment_2;
import net.us.goldrushgo.activity.MessageList;
import net.us.goldrushgo.activity.Messages;
import net.us.goldrushgo.activity.PrizeList;
import net.us.goldrushgo.activity.Recharge;
import net.us.goldrushgo.activity.SystemApps;
import net.us.goldrushgo.activity.SystemContacts;
import net.us.goldrushgo.activity.UserBuyHistory;
import net.us.goldrushgo.activity.UserInfoData;
import net.us.goldrushgo.activity.UserSignIn;
import net.us.goldrushgo.activity.Web;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.common.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.server.State;

/**
 * The message centre, the discovery tab, the in-app browser and its android_js bridge,
 * the system pickers: from the launcher, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MessagesTest.Posting.class)
public class MessagesTest extends AppRun
{
	/** How long a step may take: the machine is shared, the first test also loads the app. */
	static final int WAIT = 20000;

	/**
	 * Runs after each test; `bridge_thread` is created lazily by `press`, so it is null in tests
	 * that press no button.
	 */
	@After
	public void stop()
	{
		if (bridge_thread != null)
			bridge_thread.quit();
		// Main would take it on its next start; the app's statics outlive a test.
		MyApp.goto_index_fragment_idx = -1;
	}

	/** The user buys out the goods' open period and its draw is made: the user wins it. */
	void win(State.User u, int goods_id)
	{
		// The lock is held across the buy, the draw time and the tick, so no other holder of the
		// lock sees the period bought but not yet drawn.
		synchronized (server.state)
		{
			State.Period p = server.state.current(goods_id);
			// Buys as many shares as the period's pool holds, the whole rest of it, so the user
			// owns every number and the draw must pick one of theirs.
			server.state.buy(p, u, p.pool.size());
			// Makes the draw due now, so the tick that follows draws it.
			p.draw_at = System.currentTimeMillis();
			server.state.tick();
		}
	}

	/**
	 * Gives the first attached support fragment of the class; the AssertionError fails the test
	 * and names the class that was missing.
	 */
	static <T extends Fragment> T fragment(FragmentActivity a, Class<T> c)
	{
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (c.isInstance(f))
				return c.cast(f);
		throw new AssertionError("no " + c.getSimpleName());
	}

	/** The shown row of the list whose text holds the words. */
	static View row(ListView list, String words)
	{
		// The condition never holds, so `until` waits out its 100 ms and the list gets time to lay
		// out its rows.
		AppRun.until(() -> false, 100);
		// Only child views are searched, so a row must be on screen; adapter items scrolled off
		// are not found.
		for (int i = 0; i < list.getChildCount(); i++)
			if (AppRun.text(list.getChildAt(i)).contains(words))
				return list.getChildAt(i);
		throw new AssertionError("no row with " + words + " in " + AppRun.text(list));
	}

	@SuppressWarnings("unchecked")
	static ListView list(View v)
	{
		// The layout's list sits inside a pull-to-refresh wrapper; the ListView itself is the
		// wrapper's refreshable view.
		return ((PullToRefreshBase<ListView>) v.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	static void tap_row(ListView list, String words)
	{
		View v = row(list, words);
		// `performItemClick` expects the adapter position, not the child index; once the list has
		// scrolled these differ, so the view is mapped to its position first.
		int pos = list.getPositionForView(v);
		list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
	}

	/** A finger drags down over the view, as a pull to refresh. */
	static void pull_down(View v)
	{
		// Starts 10 px below the top and moves 80 px per step, 400 px down in all.
		drag(v, 10, 80);
	}

	/** A finger drags over the view from y in five steps of dy; up (dy < 0) at a list's end pulls for its next page. */
	static void drag(View v, int y, int dy)
	{
		// Every event shares the down time `t`; moves follow 20 ms apart and the up comes at t+120
		// at the last point. For example drag(pull, 410, -80) goes from y 410 up to 10.
		long t = SystemClock.uptimeMillis();
		// The finger moves straight down the horizontal centre.
		float x = v.getWidth() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + dy * i, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy * 5, 0));
	}

	static boolean wait_text(Activity a, String... words)
	{
		return wait_text(a.getWindow().getDecorView(), words);
	}

	/**
	 * Gives false on timeout rather than failing, so callers wrap it in an assertion, often with
	 * the text as the message.
	 */
	static boolean wait_text(View v, String... words)
	{
		return AppRun.until(() -> {
			String t = AppRun.text(v);
			for (String w : words)
				if (!t.contains(w))
					return false;
			return true;
		}, WAIT);
	}

	static WebView webview(Web web)
	{
		return ((PullToRefreshWebView) web.findViewById(R.id.pull_webview)).getRefreshableView();
	}

	/**
	 * Acts as the WebView's engine (Robolectric's loads nothing) for the page the app last gave
	 * it: asks the app's client whether to block the request, fetches the page from the server
	 * (posting the fields the app posted) and reports start, failure or finish and the title.
	 * Gives the page, "" when blocked, null when it failed to load.
	 */
	static String render(Web web)
	{
		WebView wv = webview(web);
		Posting sw = (Posting) Shadow.extract(wv);
		String url = sw.getLastLoadedUrl();
		WebViewClient c = sw.getWebViewClient();
		// The start is reported before the block check, so the app sees the page start even when
		// it then blocks it.
		c.onPageStarted(wv, url, null);
		// A non-null response from the app's client means it blocked the URL; nothing is fetched
		// and "" tells the caller.
		if (c.shouldInterceptRequest(wv, url) != null)
			return "";
		String html;
		try
		{
			HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
			// Sends what the app's cookie jar holds for the URL, so a session set there reaches
			// the server.
			if (CookieManager.getInstance().getCookie(url) != null)
				h.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
			// A body is sent only when the URL is the one `postUrl` was last given; any other URL
			// is a plain GET.
			if (url.equals(sw.posted_url))
			{
				h.setDoOutput(true);
				h.getOutputStream().write(sw.posted);
			}
			// For an HTTP error status or a stopped server this throws an IOException, which the
			// catch below turns into a load failure.
			html = new String(h.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			// The app's client hears a connect error, as the engine reports an unreachable page.
			c.onReceivedError(wv, WebViewClient.ERROR_CONNECT, e.toString(), url);
			// Lets the work the app posts on the error run before the caller checks its views.
			AppRun.until(() -> false, 50);
			return null;
		}
		c.onPageFinished(wv, url);
		// The reluctant group takes the first title; a page without one reports an empty title.
		Matcher m = Pattern.compile("<title>(.*?)</title>").matcher(html);
		sw.getWebChromeClient().onReceivedTitle(wv, m.find() ? m.group(1) : "");
		AppRun.until(() -> false, 50);
		return html;
	}

	/** The WebView's shadow, also keeping what the app posts (Robolectric's keeps only loaded URLs). */
	@Implements(WebView.class)
	public static class Posting extends ShadowWebView
	{
		/**
		 * Null until the app first calls `postUrl`.
		 */
		String posted_url;
		byte[] posted;

		@Implementation
		protected void postUrl(String url, byte[] data)
		{
			posted_url = url;
			posted = data;
			// Recording it through `loadUrl` makes it the last loaded URL, which `render` then
			// fetches with the body.
			loadUrl(url);
		}
	}

	/** Opens the discovery tab's "Lucky tools" item: the tools page in Web, rendered. */
	Web tools(Main main)
	{
		// The third footer tab shows the discovery fragment, `FoundFragment`.
		main.findViewById(R.id.footmenu_3).performClick();
		View found = fragment(main, FoundFragment.class).getView();
		assertTrue(wait_text(found, "Lucky tools"));
		tap_row(list(found), "Lucky tools");
		Web web = AppRun.follow(WAIT);
		// Kept in `page` so `press` can find the tools page's buttons.
		page = render(web);
		return web;
	}

	/**
	 * The HTML `press` reads buttons from; tests assign another page's HTML or append buttons to
	 * it before pressing.
	 */
	String page;
	HandlerThread bridge_thread;

	/**
	 * Presses the page's button as its script would: the android_js call in its onclick runs on a
	 * bridge thread, as the WebView's JavaBridge thread runs it, with the typed field values
	 * ("account=ann@example.com") for the fields it reads.
	 */
	void press(Web web, String label, String... typed) throws Exception
	{
		// Finds the button by its exact label; the onclick value cannot hold a double quote, which
		// the page writes as &quot;.
		Matcher b = Pattern.compile("<button onclick=\"([^\"]*)\">" + Pattern.quote(label) + "</button>").matcher(page);
		assertTrue("no button " + label, b.find());
		// &amp; is undone last so "&amp;lt;" comes out as "&lt;" and not "<". The greedy argument
		// group runs to the last closing bracket of the onclick.
		Matcher call = Pattern.compile("android_js\\.(\\w+)\\((.*)\\)").matcher(b.group(1).replace("&quot;", "\"").replace("&lt;", "<").replace("&amp;", "&"));
		assertTrue(call.matches());
		List<Object> args = new ArrayList<Object>();
		String s = call.group(2);
		// Splits the argument text: a single-quoted token is a string, any other token runs up to
		// the next comma. For example recharge('bank', 20, 'paid') gives ["bank", 20, "paid"].
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '\'')
			{
				StringBuilder t = new StringBuilder();
				for (i++; s.charAt(i) != '\''; i++)
					t.append(s.charAt(i) != '\\' ? s.charAt(i) : s.charAt(++i) == 'n' ? '\n' : s.charAt(i));
				args.add(t.toString());
			}
			else if (c != ' ' && c != ',')
			{
				// The token ends at the next comma or the end of the text; setting `i` to it lets
				// the loop's increment step past the comma.
				int e = s.indexOf(',', i) < 0 ? s.length() : s.indexOf(',', i);
				String t = s.substring(i, e).trim();
				i = e;
				for (String f : typed)
					if (t.equals(f.substring(0, f.indexOf('=')) + ".value"))
						args.add(f.substring(f.indexOf('=') + 1));
				if (!t.endsWith(".value"))
					args.add(t.equals("true") || t.equals("false") ? (Object) Boolean.valueOf(t) : (Object) Integer.valueOf(t));
			}
		}
		// The object the app registered under the name android_js.
		Object js = shadowOf(webview(web)).getJavascriptInterface("android_js");
		Method m = null;
		// Methods are matched by name, argument count and the JavascriptInterface annotation only;
		// if several match, the last one found is used, and argument types are checked only when
		// it is invoked.
		for (Method x : js.getClass().getMethods())
			if (x.getName().equals(call.group(1)) && x.getParameterCount() == args.size() && x.isAnnotationPresent(JavascriptInterface.class))
				m = x;
		assertTrue("no bridge method for " + b.group(1), m != null);
		// One thread per test, reused by every press and quit in `stop`.
		if (bridge_thread == null)
		{
			bridge_thread = new HandlerThread("JavaBridge");
			bridge_thread.start();
		}
		final Method method = m;
		final Throwable[] failed = new Throwable[1];
		final CountDownLatch done = new CountDownLatch(1);
		new Handler(bridge_thread.getLooper()).post(() -> {
			try
			{
				method.invoke(js, args.toArray());
			}
			catch (Throwable e)
			{
				// The bridge method's own exception is unwrapped from the reflective wrapper so
				// the failure names it.
				failed[0] = e instanceof InvocationTargetException ? e.getCause() : e;
			}
			done.countDown();
		});
		// The test fails if the bridge call has not returned within WAIT.
		assertTrue(AppRun.until(() -> done.getCount() == 0, WAIT));
		if (failed[0] != null)
			throw new AssertionError(label + ": " + failed[0], failed[0]);
		// Gives the UI work that the bridge call posted time to run before the caller checks it.
		AppRun.until(() -> false, 100);
	}

	/** Clicks the shown view whose text is the label, or its clickable parent. */
	static void click_text(View root, String label)
	{
		View v = AppRun.find(root, label);
		assertTrue("no " + label + " in " + AppRun.text(root), v != null);
		// Climbs from a label to the nearest clickable ancestor, as when the text sits inside a
		// clickable row or button layout.
		while (!v.isClickable())
			v = (View) v.getParent();
		v.performClick();
	}

	static String loaded(Web web)
	{
		// Also shows the javascript: URLs the app loads to call back into the page.
		return shadowOf(webview(web)).getLastLoadedUrl();
	}

	/** The next activity the app started, waited for. */
	static Intent started()
	{
		Intent[] next = new Intent[1];
		// `getNextStartedActivity` takes the intent off the queue, so each call gives the next
		// activity started; the array carries it out of the lambda.
		AppRun.until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, WAIT);
		return next[0];
	}

	@Test
	public void tools_page_drives_the_bridge() throws Exception
	{
		Web web = tools(AppRun.main());
		assertTrue(page.contains("<h1>Tools</h1>"));

		press(web, "Hello");
		assertEquals("Hello from the tools page", ShadowToast.getTextOfLatestToast());
		press(web, "Rules");
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(AppRun.text(d.getWindow().getDecorView()).contains("One share, one number."));
		click_text(d.getWindow().getDecorView(), "OK");
		// OK in the rules dialog makes the app call the page's picked function with the chosen
		// index, 0.
		assertTrue(AppRun.until(() -> "javascript: picked(0);".equals(loaded(web)), WAIT));
		press(web, "Oops");
		assertTrue(AppRun.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("That did not work"));
		ShadowDialog.getLatestDialog().dismiss();
		press(web, "Copy code");
		ClipboardManager clip = (ClipboardManager) web.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("DRAW2026", clip.getPrimaryClip().getItemAt(0).getText().toString());

		press(web, "Latest version");
		assertTrue(AppRun.until(() -> loaded(web).startsWith("javascript: shown(200, "), WAIT));
		// The JSON reaches the page as an escaped string inside the javascript call, hence the
		// escaped quotes.
		assertTrue(loaded(web), loaded(web).contains("\\\"version_name\\\":\\\"1\\\""));
		// Raising the latest version to 99 makes the next check find a newer version and show it
		// in a dialog.
		server.state.seed.getJSONObject("config").put("latest_version", 99);
		press(web, "Check update 2");
		assertTrue(AppRun.until(() -> AppRun.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("99"), WAIT));
		ShadowDialog.getLatestDialog().dismiss();

		press(web, "Gadgets");
		Intent next = started();
		assertEquals(PrizeList.class.getName(), next.getComponent().getClassName());
		assertEquals("2", next.getStringExtra("category_id"));
		press(web, "Discover");
		Found found = AppRun.follow(WAIT);
		assertTrue(wait_text(found, "Lucky tools", "Invite a contact"));
		assertEquals(View.VISIBLE, found.findViewById(R.id.back).getVisibility());
		press(web, "FAQ");
		Web faq = AppRun.follow(WAIT);
		assertTrue(render(faq).contains("<h1>FAQ</h1>"));
		press(web, "Search");
		Web search = AppRun.follow(WAIT);
		assertTrue(render(search).matches("(?s).*<h1>Search: phone</h1>.*Phone mini.*Smart phone X.*"));
		press(web, "Gadget page");
		assertTrue(render(AppRun.follow(WAIT)).matches("(?s).*<h1>Gadgets</h1>.*Tablet 10.*"));
		press(web, "Share");
		// Share starts a chooser; the intent it wraps carries the text.
		assertEquals("One share can win a phone", started().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

		// A page's back tip asks before leaving; the dialog closes on the second Back press, not the first.
		page += "<button onclick=\"android_js.set_back_tip('Leave?', 'Your picks are not saved')\">Back tip</button>";
		press(web, "Back tip");
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog tip = ShadowDialog.getLatestDialog();
		assertTrue(AppRun.text(tip.getWindow().getDecorView()).contains("Your picks are not saved"));
		// The tip must still show before each of the two presses and be gone after the second.
		for (int i = 0; i < 2; i++)
		{
			assertTrue(tip.isShowing());
			tip.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			tip.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		assertFalse(tip.isShowing());

		press(web, "Cart");
		assertTrue(web.isFinishing());
		// The Cart button finishes the page and tells Main to show fragment index 3.
		assertEquals(3, MyApp.goto_index_fragment_idx);
	}

	static String string(int id)
	{
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void tools_page_account_buttons_log_in_and_out() throws Exception
	{
		Web web = tools(AppRun.main());
		// Logged out, Buy sends the user to sign in.
		press(web, "Buy");
		assertEquals(UserSignIn.class.getName(), started().getComponent().getClassName());
		State.User bob, cat;
		synchronized (server.state)
		{
			// One user has only an email and the other only a phone number, so both kinds of
			// account are tried.
			bob = server.state.add_user("bob@example.com", "", "secret1", "bob");
			cat = server.state.add_user("", "5550123456", "secret3", "cat");
		}
		press(web, "Log in", "account=bob@example.com", "password=secret2");
		assertTrue(AppRun.until(() -> string(R.string.login_fail).equals(ShadowToast.getTextOfLatestToast()), WAIT));
		assertFalse(User.isLogin());
		// A phone number works as the account too.
		press(web, "Log in", "account=5550123456", "password=secret3");
		assertTrue(AppRun.until(() -> ("" + cat.id).equals(MyApp.user.user_id()), WAIT));
		// Logging in again while logged in switches the user.
		press(web, "Log in", "account=bob@example.com", "password=secret1");
		assertTrue(AppRun.until(() -> ("" + bob.id).equals(MyApp.user.user_id()), WAIT));
		assertEquals(string(R.string.login_success), ShadowToast.getTextOfLatestToast());

		press(web, "Clear cache");
		assertEquals(string(R.string.clean_success), ShadowToast.getTextOfLatestToast());
		// Clearing the cache keeps the login.
		assertTrue(User.isLogin());
		press(web, "Check update");
		assertTrue(AppRun.until(() -> string(R.string.cur_high_version).equals(ShadowToast.getTextOfLatestToast()), WAIT));
		// Bob wins goods 1, so his entries page has a drawn period with a winning number.
		win(bob, 1);
		press(web, "My entries");
		Web entries = AppRun.follow(WAIT);
		assertTrue(AppRun.until(() -> loaded(entries) != null, WAIT));
		// `press` reads `page`, so the entries page is rendered into it and the tools page is put
		// back afterwards.
		String tools = page;
		page = render(entries);
		press(entries, "My numbers");
		// Picks a number that is not the winning one: if luck is 10000001, other is 10000002.
		String luck = "" + server.state.period(1).luck_num, other = luck.equals("10000001") ? "10000002" : "10000001";
		assertTrue(AppRun.until(() -> AppRun.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), luck) != null, WAIT));
		View nums = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(wait_text(nums, "My numbers", "10000001", "10000100"));
		// Only the winning number is drawn in red.
		assertEquals(Color.RED, ((TextView) AppRun.find(nums, luck)).getCurrentTextColor());
		assertFalse(Color.RED == ((TextView) AppRun.find(nums, other)).getCurrentTextColor());
		page = tools;
		press(web, "Recharge");
		Intent next = started();
		assertEquals(Recharge.class.getName(), next.getComponent().getClassName());
		assertEquals("10", next.getStringExtra("money"));
		page += "<button onclick=\"android_js.recharge('bank', 20, 'paid')\">Bank</button>";
		press(web, "Bank");
		// The integer 20 reaches Recharge as the string "20".
		assertEquals("20", started().getStringExtra("money"));

		press(web, "Log out");
		// Logging out asks first; OK logs out and closes the page.
		click_text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");
		assertTrue(AppRun.until(() -> !User.isLogin(), WAIT));
		assertTrue(web.isFinishing());
	}

	@Test
	public void tools_page_results_close_the_page() throws Exception
	{
		Main main = AppRun.main();
		Web web = tools(main);
		press(web, "Bought");
		// The Bought result's dialog opens the buy history and closes the page.
		click_text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "View my entries");
		assertEquals(UserBuyHistory.class.getName(), started().getComponent().getClassName());
		assertTrue(web.isFinishing());

		Web again = tools(main);
		press(again, "Pay cancelled");
		assertEquals(string(R.string.recharge_cancel), ShadowToast.getTextOfLatestToast());
		assertTrue(again.isFinishing());

		AppRun.login(server, "ann@example.com", "secret1");
		Web buy = tools(main);
		press(buy, "Buy");
		// Logged in, Buy adds the goods to the cart, closes the page and sends Main to the cart
		// index 3.
		assertTrue(AppRun.until(buy::isFinishing, WAIT));
		assertEquals(3, MyApp.goto_index_fragment_idx);
		assertEquals(1, MyApp.shopping_cart_prizes.get(0).num("prize_id"));
	}

	@Test
	public void system_pickers_from_discovery_and_the_tools_page() throws Exception
	{
		// The phone's contacts (name, number, photo id, contact id), as the contacts provider gives them.
		final String[][] rows = { { "Carol", "5550101", "0", "1" }, { "Dave", "", "0", "2" }, { "Erin", "5550103", "0", "3" } };
		// Records the thread of the last `moveToNext`, to show where the contacts were read.
		final Thread[] read_on = new Thread[1];
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(Phone.CONTENT_URI, new BaseCursor()
		{
			// Before the first row; each `moveToNext` advances and is false once all three rows
			// are read.
			int at = -1;

			public boolean moveToNext()
			{
				read_on[0] = Thread.currentThread();
				return ++at < rows.length;
			}

			public String getString(int column)
			{
				return rows[at][column];
			}

			public long getLong(int column)
			{
				// The photo id and contact id columns hold numbers as text.
				return Long.parseLong(rows[at][column]);
			}

			public void close()
			{
			}
		});
		// A package flagged as a system app, to appear in the app list beside the app itself as an
		// installed app.
		PackageInfo dialer = new PackageInfo();
		dialer.packageName = "com.example.dialer";
		dialer.versionName = "2.1";
		dialer.applicationInfo = new ApplicationInfo();
		dialer.applicationInfo.packageName = dialer.packageName;
		dialer.applicationInfo.nonLocalizedLabel = "Dialer";
		dialer.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(dialer);

		Main main = AppRun.main();
		main.findViewById(R.id.footmenu_3).performClick();
		View found = fragment(main, FoundFragment.class).getView();
		assertTrue(wait_text(found, "Invite a contact"));
		tap_row(list(found), "Invite a contact");
		SystemContacts contacts = AppRun.follow(WAIT);
		assertTrue(wait_text(contacts, "Carol", "5550101", "Erin"));
		// Read off the UI thread, which stays free to draw meanwhile.
		assertFalse(read_on[0] == Looper.getMainLooper().getThread());
		// Dave has no number, so he is left out of the list.
		assertFalse(AppRun.text(contacts).contains("Dave"));
		tap_row(list(contacts.getWindow().getDecorView()), "Erin");
		assertTrue(contacts.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(contacts).getResultCode());
		assertEquals("5550103", shadowOf(contacts).getResultIntent().getStringExtra("phone"));
		assertEquals("Erin", shadowOf(contacts).getResultIntent().getStringExtra("name"));

		tap_row(list(found), "My apps");
		SystemApps apps = AppRun.follow(WAIT);
		assertTrue(wait_text(apps, "Dialer", "2.1", "System app", "Prize Draw", "Installed app"));

		AppRun.login(server, "ann@example.com", "secret1");
		Web web = tools(main);
		press(web, "Scan");
		Activity scan = AppRun.follow(WAIT);
		// Scanned text that is a page URL opens it in Web.
		find_edit(scan.getWindow().getDecorView()).setText(server.page_url() + "/notice.html?id=1");
		click_text(scan.getWindow().getDecorView(), "OK");
		Web notice = AppRun.follow(WAIT);
		assertTrue(render(notice).contains("<h1>Welcome to Prize Draw</h1><p>One share can win the whole prize.</p>"));
		press(web, "Add friend");
		scan = AppRun.follow(WAIT);
		// Scanned text that is not a URL opens the user screen to add a friend with that id.
		find_edit(scan.getWindow().getDecorView()).setText("9999");
		click_text(scan.getWindow().getDecorView(), "OK");
		Intent next = started();
		assertEquals(UserInfoData.class.getName(), next.getComponent().getClassName());
		assertEquals("friend", next.getStringExtra("type"));
		assertEquals("9999", next.getStringExtra("body"));
		AppRun.launch(UserInfoData.class, next).findViewById(R.id.action).performClick();
		// The server has no user 9999.
		assertTrue(AppRun.until(() -> "No user has this id".equals(ShadowToast.getTextOfLatestToast()), WAIT));
	}

	/**
	 * Depth-first: gives the first EditText under the view, or null if there is none.
	 */
	static EditText find_edit(View v)
	{
		if (v instanceof EditText)
			return (EditText) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (find_edit(((ViewGroup) v).getChildAt(i)) != null)
				return find_edit(((ViewGroup) v).getChildAt(i));
		return null;
	}

	@Test
	public void page_opened_offline_shows_retry_then_loads_and_a_failed_refresh_shows_it_again()
	{
		Main main = AppRun.main();
		main.findViewById(R.id.footmenu_3).performClick();
		View found = fragment(main, FoundFragment.class).getView();
		assertTrue(wait_text(found, "Lucky tools"));
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// A null active network makes the device look offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		tap_row(list(found), "Lucky tools");
		Web web = AppRun.follow(WAIT);
		View retry = web.findViewById(R.id.layout_refresh);
		assertEquals(View.VISIBLE, retry.getVisibility());
		// Offline, the page loads nothing and shows the retry layout instead.
		assertEquals(null, loaded(web));
		retry.performClick();
		assertEquals(string(R.string.no_check_used_network), ShadowToast.getTextOfLatestToast());

		shadowOf(cm).setActiveNetworkInfo(online);
		// Online again, retry hides itself and loads the page.
		retry.performClick();
		assertEquals(View.GONE, retry.getVisibility());
		assertTrue(render(web).contains("<h1>Tools</h1>"));

		// With the server stopped, the pull's reload fails; the app shows retry again and loads
		// about:blank in place of the failed page.
		server.stop();
		pull_down(web.findViewById(R.id.pull_webview));
		assertEquals(null, render(web));
		assertEquals(View.VISIBLE, retry.getVisibility());
		assertEquals("about:blank", loaded(web));
	}

	@Test
	public void notices_keep_their_rows_when_a_later_page_fails_and_load_it_on_the_next_pull() throws Exception
	{
		JSONArray notices = server.state.seed.getJSONArray("notices");
		// Ten more notices, 3 to 12, so the list holds more than its first page of 10.
		for (int i = 3; i <= 12; i++)
			notices.put(new JSONObject().put("id", i).put("title", "Notice " + i).put("description", "Text " + i)
					.put("created", "2026-12-10 09:00:00").put("url", "/notice.html?id=" + i).put("icon", ""));
		Main main = AppRun.main();
		fragment(main, MainRecycFragment.class).getView().findViewById(R.id.action).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.layout_message).performClick();
		View pull = fragment(AppRun.follow(WAIT), MessageFragment_1.class).getView().findViewById(R.id.pull_refresh_list);
		ListView list = list(pull);
		assertTrue(AppRun.until(() -> list.getCount() == 10, WAIT));
		// Makes the server fail the next notice list request once.
		server.fail_once("/other/notice_list");
		// Selecting the last row brings the list to its end, where an upward drag asks for the
		// next page.
		list.setSelection(9);
		AppRun.until(() -> false, 100);
		// From y 410 up to 10 in five steps of 80; this page request is the one that fails.
		drag(pull, 410, -80);
		AppRun.until(() -> false, 1000);
		// The failed page leaves the 10 rows already shown.
		assertEquals(10, list.getCount());
		drag(pull, 410, -80);
		// The next pull loads the last two notices.
		assertTrue(AppRun.until(() -> list.getCount() == 12, WAIT));
	}

	@Test
	public void message_centre_lists_notices_and_categories_and_reading_clears_the_dot()
	{
		Main main = AppRun.main();
		State.User u = AppRun.login(server, "ann@example.com", "secret1");
		win(u, 6);
		// Lets the clock move so the two draws get different times.
		AppRun.until(() -> false, 20);
		win(u, 1); // drawn later, of an older period: the category's latest
		// The action button opens a menu dialog whose message item opens the message centre.
		fragment(main, MainRecycFragment.class).getView().findViewById(R.id.action).performClick();
		Dialog menu = ShadowDialog.getLatestDialog();
		menu.findViewById(R.id.layout_message).performClick();
		Messages messages = AppRun.follow(WAIT);
		assertTrue(AppRun.text(messages), wait_text(messages, "Welcome to Prize Draw", "New prizes every week"));

		tap_row(list(fragment(messages, MessageFragment_1.class).getView()), "New prizes every week");
		Web notice = AppRun.follow(WAIT);
		assertTrue(render(notice).contains("<h1>New prizes every week</h1><p>Phones, gadgets and gift cards.</p>"));

		// The second title switches to the categories tab.
		messages.findViewById(R.id.title_2).performClick();
		MessageFragment_2 types = fragment(messages, MessageFragment_2.class);
		ListView list = list(types.getView());
		assertTrue(wait_text(messages, "Win notices", "You won Smart phone X", "System messages", "Service hours"));
		// The visible tip image is the unread dot.
		assertEquals(View.VISIBLE, row(list, "System messages").findViewById(R.id.img_tip).getVisibility());

		tap_row(list, "System messages");
		MessageList log = AppRun.follow(WAIT);
		assertTrue(wait_text(log, "System messages", "Account safety", "Service hours"));
		tap_row(list(log.getWindow().getDecorView()), "Service hours");
		assertTrue(render(AppRun.follow(WAIT)).contains("<h1>Service hours</h1><p>The service centre answers 9:00-18:00.</p>"));

		// After the system messages were read, a refresh clears their dot; the win notices, still
		// unread, keep theirs.
		pull_down(types.getView().findViewById(R.id.pull_refresh_list));
		assertTrue(AppRun.until(() -> row(list, "System messages").findViewById(R.id.img_tip).getVisibility() != View.VISIBLE, WAIT));
		assertEquals(View.VISIBLE, row(list, "Win notices").findViewById(R.id.img_tip).getVisibility());
	}

	@Test
	public void discovery_tab_items_open_their_activity_with_params_or_their_page()
	{
		Main main = AppRun.main();
		main.findViewById(R.id.footmenu_3).performClick();
		View found = fragment(main, FoundFragment.class).getView();
		assertTrue(AppRun.text(found), wait_text(found, "Lucky tools", "NEW", "Gadgets", "Invite a contact", "My apps"));

		tap_row(list(found), "Gadgets");
		// The tap starts the activity at once, so the queue is read without waiting.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PrizeList.class.getName(), next.getComponent().getClassName());
		assertEquals("2", next.getStringExtra("category_id"));

		// The host the app lets the page load besides the server's own.
		MyApp.sys_data.set("white_urls", "help.example.org");
		tap_row(list(found), "Lucky tools");
		Web web = AppRun.follow(WAIT);
		assertEquals(server.page_url() + "/tools.html", shadowOf(webview(web)).getLastLoadedUrl());
		assertTrue(render(web).contains("<h1>Tools</h1>"));
		assertEquals("Tools", AppRun.text(web.findViewById(R.id.title)).trim());
		WebViewClient client = shadowOf(webview(web)).getWebViewClient();
		// A listed host is not intercepted; any other host is blocked.
		assertEquals(null, client.shouldInterceptRequest(webview(web), "https://help.example.org/faq.html"));
		assertTrue(client.shouldInterceptRequest(webview(web), "https://tracker.example.net/t.js") != null);
		// The listed host in the query does not let the URL through, so the match is on the host
		// and not on the whole URL.
		assertTrue(client.shouldInterceptRequest(webview(web), "https://tracker.example.net/t.js?ref=help.example.org") != null);
		boolean[] located = new boolean[2];
		WebChromeClient chrome = shadowOf(webview(web)).getWebChromeClient();
		// Location is granted to the server's origin and refused to any other.
		chrome.onGeolocationPermissionsShowPrompt(server.base() + "/", (origin, allow, retain) -> located[0] = allow);
		chrome.onGeolocationPermissionsShowPrompt("https://tracker.example.net/", (origin, allow, retain) -> located[1] = allow);
		assertTrue(located[0]);
		assertFalse(located[1]);
	}
}
