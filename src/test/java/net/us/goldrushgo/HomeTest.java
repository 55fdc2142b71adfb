/*
 * Runs the home tab and the first-run masks through Robolectric against the test server, setting
 * its config, users or buys in st before screens load. Tests open Main or the launch flow, wait
 * for text, tap the clickable view around a text and check the next started activity's class and
 * extras. The class runs on a 3000dp-tall screen so every home row is laid out, and the paging
 * tests set a 700dp screen. first_run and shown work together: first_run pauses Choreographer
 * frames, and shown advances the main looper clock in 100 ms steps while waiting for a dialog.
 */
package net.us.goldrushgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rentenix.BaseListAdapter;
import com.rentenix.BaseViewHolder;
import com.rentenix.Json;

import cn.jpush.android.api.JPushInterface;

import net.us.goldrushgo.activity.Index;
import net.us.goldrushgo.activity.Main;
import net.us.goldrushgo.activity.Messages;
import net.us.goldrushgo.activity.PrizeDetail;
import net.us.goldrushgo.activity.PrizeList;
import net.us.goldrushgo.activity.SearchPrize;
import net.us.goldrushgo.activity.ShareHelperActivity;
import net.us.goldrushgo.activity.UserSignIn;
import net.us.goldrushgo.activity.UserWinHistory;
import net.us.goldrushgo.activity.Web;
import net.us.goldrushgo.activity.Welcome;
import net.us.goldrushgo.common.LanguageUtils;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.common.User;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.CartState;
import stubs.server.MessagesState;
import stubs.server.State;

/** The new-user masks and the home tab, from the launcher against the replacement server (a tall screen shows every row). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class HomeTest extends AppRun
{
	State st;

	@Before
	public void start()
	{
		st = server.state;
	}

	/** Taps the nearest clickable view around the shown text. */
	static void tap(View root, String text)
	{
		AppRun.until(() -> AppRun.find(root, text) != null, 2000);
		View v = AppRun.find(root, text);
		assertNotNull(text, v);
		// Climbs to the first clickable ancestor, since a text is usually a child of the tapped
		// row or button.
		while (!v.isClickable())
			v = (View) v.getParent();
		v.performClick();
		// The condition never holds, so this is a fixed 100 ms pause after the tap.
		AppRun.until(() -> false, 100);
	}

	static Intent next(Class<?> c)
	{
		// A one-element array lets the lambda keep the intent it took; getNextStartedActivity
		// removes it from the queue, so each intent is checked once.
		final Intent[] i = new Intent[1];
		AppRun.until(() -> (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 5000);
		assertNotNull("nothing started", i[0]);
		assertEquals(c.getName(), i[0].getComponent().getClassName());
		return i[0];
	}

	static View dialog()
	{
		// The decor view of the latest dialog, for finding texts inside it.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	Main home(String shown)
	{
		Main main = AppRun.main();
		// Gives Main up to 8 s to load and show the text.
		assertTrue(AppRun.until(() -> AppRun.text(main).contains(shown), 8000));
		return main;
	}

	State.User buyer(String email)
	{
		State.User u = st.add_user(email, "", "secret1", email.substring(0, email.indexOf('@')));
		u.balance = 1000;
		return u;
	}

	@Test
	public void home_links_open_their_pages()
	{
		Main main = home("Phone mini");
		String text = AppRun.text(main);
		// The icon labels appear in this order, joined by newlines in the view text.
		assertTrue(text.contains("Categories\nPhones\nShows\nFAQ"));
		// The icons show the server's pictures.
		ImageView icon = (ImageView) main.findViewById(R.id.layout_main_icons).findViewById(R.id.ico);
		// The icon must show the colour of the server's picture.
		assertTrue(AppRun.shows(icon, 0xffffb300));
		ViewPager banners = (ViewPager) main.findViewById(R.id.viewpager_default);
		// The first banner leads to goods 1's current period; child 0 is clicked again after the
		// page moves and then leads to the newcomer page.
		banners.getChildAt(0).performClick();
		assertEquals("" + st.current(1).prize_id, next(PrizeDetail.class).getStringExtra("prize_id"));
		banners.setCurrentItem(banners.getCurrentItem() + 1);
		banners.getChildAt(0).performClick();
		assertEquals("/newcomer.html", next(Web.class).getStringExtra("url"));
		tap(main.getWindow().getDecorView(), "Phones");
		assertEquals("1", next(PrizeList.class).getStringExtra("category_id"));
		tap(main.getWindow().getDecorView(), "FAQ");
		assertEquals("/faq.html", next(Web.class).getStringExtra("url"));
		tap(main.getWindow().getDecorView(), "Tablet 10");
		assertEquals("2", next(PrizeDetail.class).getStringExtra("goods_id"));
		// The title bar's back id opens search rather than going back.
		main.findViewById(R.id.back).performClick();
		next(SearchPrize.class);
	}

	@Test
	public void latest_draws_count_down_then_show_the_winner()
	{
		Main main = home("Phone mini");
		synchronized (st)
		{
			// Setting countdown_sec between the two buys gives goods 6 no countdown, so it settles
			// with ann as the winner, and gives goods 4 a four-second one.
			st.countdown_sec = 0;
			st.buy(st.current(6), buyer("ann@example.com"), 20);
			st.countdown_sec = 4;
			st.buy(st.current(4), buyer("bob@example.com"), 30);
		}
		((PullToRefreshListView) main.findViewById(R.id.pull_refresh_listview)).setRefreshing(true);
		View slot1 = main.findViewById(R.id.lottery_data_1), slot2 = main.findViewById(R.id.lottery_data_2);
		// After the refresh, the earbuds slot shows a time starting 00 and the settled Phone mini
		// slot shows its winner.
		assertTrue(AppRun.until(() -> AppRun.text(slot1).startsWith("Wireless earbuds\n00"), 3000));
		assertEquals("Phone mini\nWinner: \nann\n", AppRun.text(slot2));
		// Waits 4 s of real time, then runs the looper 6 s ahead so the earbuds countdown ends and
		// the slot shows bob.
		AppRun.until(() -> false, 4000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue(AppRun.until(() -> AppRun.text(slot1).equals("Wireless earbuds\nWinner: \nbob\n"), 6000));
		// the marquee shows the draws RpServer stores as "horn"
		MyApp.set_data("horn", "{\"code\":0,\"data\":[{\"prize_id\":4,\"nickname\":\"bob\",\"time\":30,\"prize_title\":\"Wireless earbuds\"}]}");
		assertTrue(AppRun.until(() -> AppRun.text(main).contains("Congratulations bob 30 entries won Wireless earbuds"), 5000));
		// Tapping the marquee line opens the prize by its prize_id, 4.
		tap(main.getWindow().getDecorView(), "Congratulations bob 30 entries won Wireless earbuds");
		assertEquals("4", next(PrizeDetail.class).getStringExtra("prize_id"));
	}

	/** The hot list's rows as "left title:left|right title:right" by count_else, "-" for none. */
	static String rows(Main m)
	{
		ListView lv = ((PullToRefreshListView) m.findViewById(R.id.pull_refresh_listview)).getRefreshableView();
		StringBuilder sb = new StringBuilder();
		// Reads the adapter behind the ListView's header wrapper; each holder carries left and
		// right JSON, so a last row with only a left good reads Extra 7:17|-.
		for (BaseViewHolder h : ((BaseListAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter()).items)
			for (String side : new String[] { "left", "right" })
				sb.append(h.json(side) == null ? "-" : h.json(side).str("title") + ":" + h.json(side).str("count_else")).append(side.equals("left") ? "|" : "\n");
		return sb.toString();
	}

	@Test
	@Config(qualifiers = "w400dp-h700dp")
	public void hot_list_pages_by_ten_sorts_by_tab_and_refreshes() throws Exception
	{
		// Six extra goods, 7 to 12, are priced 10+g, and with nothing bought each count_else
		// equals the price: Extra 9 shows 19.
		for (int g = 7; g <= 12; g++)
			st.open_period(new JSONObject().put("goods_id", g).put("title", "Extra " + g).put("price", 10 + g).put("thumb", "/uploads/x.png"), 1);
		Main main = home("Popular");
		// The first page of ten goods ends on Extra 9 and Extra 10, followed by an empty -|- row.
		assertTrue(AppRun.until(() -> rows(main).endsWith("Extra 9:19|Extra 10:20\n-|-\n"), 5000));
		ListView lv = ((PullToRefreshListView) main.findViewById(R.id.pull_refresh_listview)).getRefreshableView();
		// the server fails page two once; the next scroll to the end asks for it again
		server.fail_once("/prize/prize_list");
		AppRun.to_end(lv);
		AppRun.until(() -> false, 1000);
		// The failed page leaves the rows unchanged.
		assertTrue(rows(main).endsWith("Extra 9:19|Extra 10:20\n-|-\n"));
		AppRun.to_end(lv);
		// The retried page adds Extra 11 and 12, and the -|- row is gone.
		assertTrue(AppRun.until(() -> rows(main).endsWith("Extra 10:20\nExtra 11:21|Extra 12:22\n"), 5000));
		// title_icon shows the sort tabs; the second tab reads New.
		main.findViewById(R.id.title_icon).performClick();
		assertTrue(AppRun.until(() -> AppRun.text(main.findViewById(R.id.btn_hot_tab_2)).contains("New"), 2000));
		tap(main.getWindow().getDecorView(), "Price");
		// The Price tab orders goods from the highest price down, as the first two rows show.
		assertTrue(AppRun.until(() -> rows(main).startsWith("Smart phone X:100|Tablet 10:60\nGift card 50:50|Smart watch:40\n"), 5000));
		tap(main.getWindow().getDecorView(), "Sold");
		// After Sold, the second tab no longer reads New.
		assertTrue(!AppRun.text(main.findViewById(R.id.btn_hot_tab_2)).contains("New"));
		synchronized (st)
		{
			// Buying 30 of Smart watch's 40 leaves count_else 10, and after the refresh it heads
			// the Sold list.
			st.buy(st.current(5), buyer("cat@example.com"), 30);
		}
		((PullToRefreshListView) main.findViewById(R.id.pull_refresh_listview)).setRefreshing(true);
		assertTrue(AppRun.until(() -> rows(main).startsWith("Smart watch:10|"), 5000));
	}

	@Test
	@Config(qualifiers = "w400dp-h700dp")
	public void a_sort_tab_keeps_its_half_last_row_when_the_next_page_is_empty() throws Exception
	{
		st.open_period(new JSONObject().put("goods_id", 7).put("title", "Extra 7").put("price", 17).put("thumb", "/uploads/x.png"), 1);
		Main main = home("Popular");
		tap(main.getWindow().getDecorView(), "Price");
		// a tab click offers a next page however few the goods
		assertTrue(AppRun.until(() -> rows(main).endsWith("Phone mini:20\nExtra 7:17|-\n-|-\n"), 5000));
		AppRun.to_end(((PullToRefreshListView) main.findViewById(R.id.pull_refresh_listview)).getRefreshableView());
		// Scrolling to the end loads an empty page; the -|- row goes while the half-filled Extra 7
		// row stays.
		assertTrue(AppRun.until(() -> rows(main).endsWith("Phone mini:20\nExtra 7:17|-\n"), 5000));
	}

	@Test
	public void quick_add_asks_guests_to_log_in_and_adds_the_default_quantity()
	{
		Main main = home("Wireless earbuds");
		View earbuds = AppRun.find(main.getWindow().getDecorView(), "Wireless earbuds");
		// The add button sits beside the title in the same parent.
		View add = ((View) earbuds.getParent()).findViewById(R.id.btn_shopcart);
		add.performClick();
		// A guest tap starts sign-in instead of adding.
		next(UserSignIn.class);
		AppRun.login(server, "dan@example.com", "secret1");
		// Two taps after login leave a single cart entry for goods 4 with count 10.
		add.performClick();
		add.performClick();
		Json item = MyApp.shopping_cart_prizes.get(0);
		assertEquals(4, item.num("goods_id"));
		assertEquals(10, item.num("count"));
		// The logged-in account is the only user here, so the first user is the buyer; the server
		// cart must reach 10 for goods 4 within 15 s.
		assertTrue(AppRun.until(() -> Integer.valueOf(10).equals(st.part(CartState.class).cart(st.users.values().iterator().next()).get(4)), 15000));
		// The badge counts cart entries, not units.
		assertEquals("1", ((TextView) main.findViewById(R.id.footmenu_shopcart_tip_num)).getText().toString());
	}

	@Test
	public void top_menu_opens_messages_service_after_login_and_sets_the_language()
	{
		Main main = home("Phone mini");
		main.findViewById(R.id.action).performClick();
		tap(dialog(), MyApp.getResString(R.string.my_message));
		// Messages open without login, while the service centre first asks for sign-in.
		next(Messages.class);
		main.findViewById(R.id.action).performClick();
		tap(dialog(), MyApp.getResString(R.string.kefu_center));
		next(UserSignIn.class);
		AppRun.login(server, "eve@example.com", "secret1");
		main.findViewById(R.id.action).performClick();
		tap(dialog(), MyApp.getResString(R.string.kefu_center));
		assertEquals("/customer_service_center.html", next(Web.class).getStringExtra("url"));
		main.findViewById(R.id.action).performClick();
		tap(dialog(), "Language");
		Dialog choice = ShadowDialog.getLatestDialog();
		tap(dialog(), "Chinese");
		// Choosing Chinese stores zh, switches the app's locale and closes the language dialog.
		assertEquals("zh", LanguageUtils.getLanguage(""));
		assertEquals("zh", main.getApplicationContext().getResources().getConfiguration().locale.getLanguage());
		assertTrue(!choice.isShowing());
	}

	/** Turns a new-user mask on in the server's config2, with a newer timestamp. */
	JSONObject config2(String key, Object value) throws Exception
	{
		// The seed is changed in place; the timestamp is in whole seconds.
		return st.seed.getJSONObject("config2").put(key, value).put("timestamp", (int) (System.currentTimeMillis() / 1000));
	}

	/** The first run: the guide's next buttons, then Main; frames wait for the clock (the masks animate forever). */
	static Main first_run()
	{
		AppRun.grant();
		// With an empty stored value the launch goes through Welcome; won_push stores
		// MyApp.VERSION instead and skips it.
		MyApp.setStoredValue("welcome_activity", "");
		AppRun.launch(Index.class, null);
		Welcome w = AppRun.follow(5000);
		ViewPager pages = (ViewPager) w.findViewById(R.id.whatsnew_viewpager);
		for (int i = 0; i < 2; i++)
		{
			// The pager's last child holds the next button that is tapped, and each tap gets one
			// second of looper time.
			pages.getChildAt(pages.getChildCount() - 1).findViewById(R.id.btn_next).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		ShadowChoreographer.setPaused(true);
		return AppRun.follow(5000);
	}

	/** Lets time pass until the latest dialog shows the view. */
	static View shown(int id, long ms)
	{
		View[] v = new View[1];
		AppRun.until(() -> {
			// Each poll moves the main looper 100 ms ahead, so delayed dialogs appear while frames
			// stay paused; the found view is kept in the array for the return.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && (v[0] = d.findViewById(id)) != null;
		}, ms);
		assertNotNull(v[0]);
		return v[0];
	}

	@Test
	public void novice_guide_runs_its_four_steps_on_the_first_run() throws Exception
	{
		config2("novice_guide", 1);
		first_run();
		// Step one's next button comes first, then step two's look button, whose progress bar must
		// fill to 100 before the second tap.
		shown(R.id.bu_next, 5000).performClick();
		View look = shown(R.id.bu_look_for_winner, 3000);
		ProgressBar bar = (ProgressBar) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_step_progress);
		look.performClick();
		assertTrue(AppRun.until(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return bar.getProgress() == 100;
		}, 8000));
		look.performClick();
		// Step four's button closes the guide.
		shown(R.id.bu_dialog_4, 10000).performClick();
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void image_mask_opens_the_guide_page_on_the_first_run() throws Exception
	{
		// The mask is configured as shown, with a 500 ms delay and its image.
		config2("novice_guide2_data", new JSONObject().put("showed", 1).put("delay", 500).put("image", "/uploads/mask.png"));
		first_run();
		shown(R.id.btn_action, 5000).performClick();
		assertEquals("/novice_guide.html?state=1", next(Web.class).getStringExtra("web_url"));
	}

	@Test
	public void red_pack_opens_the_register_mask_that_checks_the_account() throws Exception
	{
		config2("novice_guide3", 1);
		// An existing account, so the mask can tell a known address from a new one.
		st.add_user("known@example.com", "", "secret1", "known");
		Main main = AppRun.main();
		View red = main.findViewById(R.id.float_button);
		// The looper is advanced in 100 ms steps until the red pack button is visible.
		assertTrue(AppRun.until(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return red.getVisibility() == View.VISIBLE;
		}, 5000));
		red.performClick();
		View action = shown(R.id.btn_action, 2000);
		action.performClick();
		// An empty account field is refused with the phone-or-email toast.
		assertEquals(MyApp.getResString(R.string.input_right_phone_or_email), ShadowToast.getTextOfLatestToast());
		EditText user = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_user);
		user.setText("new@example.com");
		action.performClick();
		Intent sign = next(UserSignIn.class);
		// The new address starts sign-in with isRegister false, and the known one below with true.
		assertEquals("false", "" + sign.getExtras().get("isRegister"));
		assertEquals("new@example.com", sign.getStringExtra("user"));
		// The button is hidden after the mask is used; the tab round trip comes before the next
		// tap.
		assertTrue(red.getVisibility() == View.GONE);
		tap(Main.foot_menus, "Announced");
		tap(Main.foot_menus, "Home");
		red.performClick();
		action = shown(R.id.btn_action, 2000);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_user)).setText("known@example.com");
		action.performClick();
		assertEquals("true", "" + next(UserSignIn.class).getExtras().get("isRegister"));
		// A social button signs in through the sign-in stand-in and /accounts/oauth_login.
		red.performClick();
		shown(R.id.btn_action, 2000);
		ShadowDialog.getLatestDialog().findViewById(R.id.layout_facebook).performClick();
		// The social sign-in logs in, Main moves to page 4, and the server then holds two
		// accounts: the known one and the one that sign-in created.
		assertTrue(AppRun.until(() -> User.isLogin(), 5000));
		assertEquals(4, ((android.support.v4.view.ViewPager) main.findViewById(R.id.container)).getCurrentItem());
		assertEquals(2, st.users.size());
	}

	@Test
	public void won_push_shows_the_mask_and_marks_the_message_read() throws Exception
	{
		State.User u = AppRun.login(server, "fay@example.com", "secret1");
		State.Period p = st.current(6);
		synchronized (st)
		{
			st.countdown_sec = 0;
			// Buying p.price numbers, every number of the period, makes u the winner when tick
			// settles it.
			st.buy(p, u, p.price);
			st.tick();
		}
		// The message id is 100000 plus the prize id, so prize 7 gives 100007.
		int msg = 100000 + p.prize_id;
		AppRun.grant();
		// Storing the current version skips the welcome guide on launch.
		MyApp.setStoredValue("welcome_activity", "" + MyApp.VERSION);
		// The push carries its extras as a JSON string under JPush's extra key.
		Intent push = new Intent(RuntimeEnvironment.getApplication(), Index.class).putExtra(JPushInterface.EXTRA_PUSH_ID, "12")
				.putExtra(JPushInterface.EXTRA_EXTRA, new JSONObject().put("show_bingo_mask", true).put("message_id", msg).put("bingo_prize_title", "Phone mini").put("bingo_share_body", "I won Phone mini").toString());
		AppRun.launch(Index.class, push);
		AppRun.follow(5000);
		// Opening the push must mark that message read on the server for u.
		assertTrue(AppRun.until(() -> st.part(MessagesState.class).of(u).contains(msg), 5000));
		// The mask's first button opens the win history.
		shown(R.id.btn_1, 2000).performClick();
		next(UserWinHistory.class);
		// The push opened again: the mask's Share opens the share screen with the win and closes.
		AppRun.launch(Index.class, push);
		AppRun.follow(5000);
		shown(R.id.btn_2, 2000).performClick();
		assertEquals("I won Phone mini", next(ShareHelperActivity.class).getStringExtra("content"));
		// Share also closes the mask.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
