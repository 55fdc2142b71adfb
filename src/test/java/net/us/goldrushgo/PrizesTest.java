/*
 * Robolectric tests that drive the app's prize screens against a stub server whose shared State
 * each test changes directly. Before each test, start adds two buyers. Tests then sell or draw
 * periods through sell and draw, open screens from Main by tab clicks or ConstData routes, and
 * check the rendered text. Every change to the state is made while holding its monitor. The static
 * helpers at the end find fragments, read TextViews, pop started intents and fake an upward swipe,
 * and rules_link drives a web page's bridge call by reflection.
 */
package net.us.goldrushgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import net.us.goldrushgo.activity.BingoFragment;
import net.us.goldrushgo.activity.Main;
import net.us.goldrushgo.activity.MainRecycFragment;
import net.us.goldrushgo.activity.PrizeAll;
import net.us.goldrushgo.activity.PrizeBingoComputational;
import net.us.goldrushgo.activity.PrizeDetail;
import net.us.goldrushgo.activity.PrizeList;
import net.us.goldrushgo.activity.PrizeLottery;
import net.us.goldrushgo.activity.SearchPrize;
import net.us.goldrushgo.activity.ShowPrize;
import net.us.goldrushgo.activity.UserOther;
import net.us.goldrushgo.activity.Web;
import net.us.goldrushgo.common.ConstData;
import net.us.goldrushgo.common.MyApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.CartState;
import stubs.server.ShowsState;
import stubs.server.State;

/** Prize detail, lists, search, the announced tab, past draws and the lucky-number computation. */
@RunWith(RobolectricTestRunner.class)
public class PrizesTest extends AppRun
{
	/**
	 * The stub server's shared state; every write in this class happens inside synchronized (st).
	 */
	State st;
	/**
	 * Created anew before each test; sell gives ann most of every period, so "Ann1" and "Bob2" are
	 * the nicknames the tests look for in rendered text.
	 */
	State.User ann, bob;

	@Before
	public void start()
	{
		st = server.state;
		synchronized (st)
		{
			// Arguments are email, an empty second value, password and nickname; the nickname is
			// what the screens display.
			ann = st.add_user("ann@x.test", "", "secret1", "Ann1");
			bob = st.add_user("bob@x.test", "", "secret1", "Bob2");
		}
	}

	/** Sells out the goods' open period to ann (most) and bob, with the countdown given; 0 draws it at once. */
	State.Period sell(int goods_id, int countdown)
	{
		// countdown_sec is set before any buy, so it is in place when the last buy sells the
		// period out.
		synchronized (st)
		{
			st.countdown_sec = countdown;
			State.Period p = st.current(goods_id);
			st.buy(p, bob, 3);
			// The pool size is read after bob's first 3, so ann takes all but the 2 that bob's
			// last buy then takes, which makes bob both the first and the last buyer.
			st.buy(p, ann, p.pool.size() - 2);
			st.buy(p, bob, 2);
			// With 0 the period is drawn before returning, so callers can read p.winner and
			// p.luck_num at once.
			if (countdown == 0)
				draw(p);
			return p;
		}
	}

	/** Ends the period's countdown on the server now. */
	void draw(State.Period p)
	{
		synchronized (st)
		{
			// Putting draw_at 1 ms in the past makes the period due, and tick then runs the
			// server's draw for it.
			p.draw_at = System.currentTimeMillis() - 1;
			st.tick();
		}
	}

	static void click(Activity a, int id)
	{
		// performClick returns true only when a click listener ran, so the assert also fails for a
		// view with no handler.
		assertTrue(a.findViewById(id).performClick());
	}

	@Test
	public void announced_tab_counts_down_to_the_winner_and_opens_the_period()
	{
		Main main = AppRun.main();
		// Goods 1 is announced at once; goods 2 is sold out but keeps a 20 s countdown.
		State.Period drawn = sell(1, 0), counting = sell(2, 20);
		click(main, R.id.footmenu_2);
		View tab = fragment(main, BingoFragment.class).getView();
		assertTrue(AppRun.until(() -> AppRun.text(tab).contains("Smart phone X") && AppRun.text(tab).contains("Tablet 10"), 5000));
		String name = st.user(drawn.winner).nickname;
		assertTrue(AppRun.text(tab), AppRun.text(tab).contains(name));
		// the countdown ends on the server and on the row's clock; 1.5 s later the row asks for the winner
		draw(counting);
		// Running the main looper 22 s moves past the 20 s countdown, so the row's timers and the
		// delayed winner request both run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(22));
		String name2 = st.user(counting.winner).nickname;
		// split with limit -1 yields one piece more than the occurrences; if both winners share a
		// nickname it is already shown once, so more than 2 pieces are needed, otherwise more than
		// 1.
		assertTrue(AppRun.until(() -> AppRun.text(tab).split(name2, -1).length > (name2.equals(name) ? 2 : 1), 5000));
		View row = AppRun.find(tab, "Smart phone X");
		// Climb from the title TextView to the row view that holds the click listener.
		while (row.getId() != R.id.prize_item)
			row = (View) row.getParent();
		row.performClick();
		PrizeDetail d = AppRun.follow(3000);
		assertTrue(AppRun.until(() -> AppRun.text(d).contains("" + drawn.luck_num), 5000));
	}

	@Test
	public void detail_by_goods_on_sale_shows_buyers_and_numbers_then_adds_to_cart_and_buys()
	{
		// Drawing goods 1 first gives the detail a previous period, whose winner and lucky number
		// appear below.
		State.Period last = sell(1, 0);
		Main main = AppRun.main();
		State.User me = AppRun.login(server, "Mia3@x.test", "secret1");
		State.Period p;
		synchronized (st)
		{
			// After the draw, current(1) is the next, fresh period.
			p = st.current(1);
			st.buy(p, bob, 3);
			st.buy(p, ann, 6);
			// 19 single buys by ann follow her 6, so ann holds the most shares and the buy list
			// grows to 22 records.
			for (int i = 0; i < 19; i++)
				st.buy(p, ann, 1);
			st.buy(p, me, 4);
		}
		// Records are bob 0, ann 1, ann's singles 2 to 20 and Mia 21, so index 21 is the logged-in
		// user's buy.
		List<Integer> mine = p.buys.get(21).nums;
		ConstData.page_to_prize_by_goods(main, "1");
		PrizeDetail d = AppRun.follow(3000);
		// 20 children is the first page of the 22 buy records.
		assertTrue(AppRun.until(() -> d.findViewById(R.id.layout_buy_users) instanceof ViewGroup
				&& ((ViewGroup) d.findViewById(R.id.layout_buy_users)).getChildCount() == 20 && text(d, R.id.tv_user_buy_log_num_3).length() > 0
				&& AppRun.text(d.findViewById(R.id.layout_period_winning)).contains("Ann1"), 5000));
		assertEquals(d.getString(R.string.in_progress), text(d, R.id.tv_prize_status));
		// the first-visit tip, until the user closes it
		Dialog tip = ShadowDialog.getLatestDialog();
		assertEquals("Smart phone X", ((TextView) tip.findViewById(R.id.tv_prize_title)).getText().toString());
		assertTrue(tip.findViewById(R.id.btn_1).performClick() && tip.findViewById(R.id.btn_2).performClick());
		assertEquals("false", MyApp.get_data("first_look_prize"));
		// 3 + 6 + 19 + 4 = 32 shares are sold, which is the progress value.
		assertEquals(32, ((ProgressBar) d.findViewById(R.id.pro_buy_count)).getProgress());
		// honour buyers: most, first, last
		String honour = AppRun.text(d.findViewById(R.id.layout_period_winning));
		// Ann has the most shares (25), Bob bought first and Mia last, so the honour block lists
		// them in that order.
		assertTrue(honour, honour.indexOf("Ann1") < honour.indexOf("Bob2") && honour.indexOf("Bob2") < honour.indexOf("Mia3"));
		// the last period's winner and my numbers
		assertTrue(AppRun.until(() -> text(d, R.id.tv_bingo_lucy_num).equals("" + last.luck_num), 3000));
		assertEquals(st.user(last.winner).nickname, text(d, R.id.tv_bingo_user_account));
		assertEquals("" + mine.get(0), text(d, R.id.tv_user_buy_log_num_1));
		// buyers, 20 a page: the next page when the user pulls up at the end
		PullToRefreshScrollView pull = (PullToRefreshScrollView) d.findViewById(R.id.pull_refresh_scrollview);
		// Scrolling to the very bottom first lets the pull-up gesture count as reaching the end of
		// the list.
		pull.getRefreshableView().scrollTo(0, 100000);
		swipe_up(pull);
		// 22 means the second page added the remaining two records.
		assertTrue(AppRun.until(() -> ((ViewGroup) d.findViewById(R.id.layout_buy_users)).getChildCount() == 22, 5000));
		click(d, R.id.btn_show_user_buy_nums);
		assertTrue(AppRun.until(() -> ShadowDialog.getLatestDialog() != null && AppRun.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("" + mine.get(3)), 3000));
		// the thread that fetched the numbers ends once they show
		assertTrue(AppRun.until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("lookNumsThread")), 3000));
		ShadowDialog.getLatestDialog().dismiss();
		// add to cart with the quantity dialog: one step up from price_tag
		click(d, R.id.btn_shopcart);
		Dialog q = ShadowDialog.getLatestDialog();
		assertTrue(q.findViewById(R.id.btn_add).performClick());
		assertTrue(q.findViewById(R.id.btn_confim).performClick());
		assertEquals(1, MyApp.shopping_cart_prizes.size());
		assertEquals(2, MyApp.shopping_cart_prizes.get(0).num("count"));
		assertEquals(p.prize_id, MyApp.shopping_cart_prizes.get(0).num("prize_id"));
		click(d, R.id.btn_buy);
		// Buying closes the detail and leaves 3 in goto_index_fragment_idx for Main to switch to.
		assertTrue(d.isFinishing());
		assertEquals(3, MyApp.goto_index_fragment_idx);
	}

	@Test
	public void detail_by_prize_counts_down_to_the_winner_and_opens_the_newest_period()
	{
		Main main = AppRun.main();
		// Goods 3 is sold out with a 20 s countdown still running.
		State.Period p = sell(3, 20);
		synchronized (st)
		{
			// A single show tied to this prize id makes the show count read "(1)".
			st.part(ShowsState.class).shows.add(new ShowsState.Show());
			st.part(ShowsState.class).shows.get(0).prize_id = p.prize_id;
		}
		ConstData.page_to_prize_by_prizeid(main, "" + p.prize_id);
		PrizeDetail d = AppRun.follow(3000);
		assertTrue(AppRun.until(() -> text(d, R.id.tv_prize_status).equals(d.getString(R.string.count_down)), 5000));
		assertEquals("(1)", text(d, R.id.tv_show_prize_count));
		draw(p);
		// Idling 22 s on the main looper runs the detail's countdown to its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(22));
		assertTrue(AppRun.until(() -> text(d, R.id.tv_bingo_lucy_num).equals("" + p.luck_num), 5000));
		assertEquals(d.getString(R.string.announced), text(d, R.id.tv_prize_status));
		assertEquals(st.user(p.winner).nickname, text(d, R.id.tv_bingo_user_account));
		// Once the period is announced, the buy button offers period 2, the newest.
		assertTrue(text(d, R.id.tv_buy_btn_text).startsWith(d.getString(R.string.no_phase, "2")));
		// the links: rules and details pages, level page, the winner's centre, the goods' shows
		String id = "" + p.prize_id;
		// Each click is checked against the next started intent in order, so every link is matched
		// to its own click.
		click(d, R.id.btn_bingo_calculation_rules);
		assertEquals("/lottery_rules.html?prize_id=" + id, started(Web.class).getStringExtra("web_url"));
		click(d, R.id.layout_graphic_details);
		assertEquals("/graphic_details.html?prize_id=" + id, started(Web.class).getStringExtra("web_url"));
		click(d, R.id.tv_bingo_user_level);
		assertEquals("/activity/level/index.html", started(Web.class).getStringExtra("web_url"));
		click(d, R.id.img_bingo_user_head);
		// The winner's centre gets the winner's id as a string.
		assertEquals("" + p.winner, started(UserOther.class).getStringExtra("user_id"));
		click(d, R.id.btn_show_prize);
		assertEquals("3", started(ShowPrize.class).getStringExtra("goods_id"));
		// The new-period button opens another detail for period 2, which is still in progress.
		click(d, R.id.btn_new_prize);
		PrizeDetail next = AppRun.follow(3000);
		assertTrue(AppRun.until(() -> text(next, R.id.tv_prize_status).equals(next.getString(R.string.in_progress)), 5000));
		assertEquals(next.getString(R.string.no_phase, "2"), text(next, R.id.tv_prize_no));
	}

	static void swipe_up(View v)
	{
		long t = SystemClock.uptimeMillis();
		// Each pair is an action and a y position: down at 400, moves to 250 and 100, up at 100,
		// so the finger travels 300 px upward at a fixed x of 100.
		int[][] moves = { { MotionEvent.ACTION_DOWN, 400 }, { MotionEvent.ACTION_MOVE, 250 }, { MotionEvent.ACTION_MOVE, 100 }, { MotionEvent.ACTION_UP, 100 } };
		for (int[] m : moves)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, m[0], 100, m[1], 0));
	}

	static Intent started(Class<?> c)
	{
		// getNextStartedActivity removes and returns the oldest start not yet read, so repeated
		// calls walk the starts in order.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void announced_tab_loads_a_page_that_failed_on_the_next_scroll()
	{
		// i % 6 cycles goods 1 to 6, giving 13 drawn periods; goods 1 gets three of them (i = 0,
		// 6, 12).
		for (int i = 0; i < 13; i++)
			sell(1 + i % 6, 0);
		Main main = AppRun.main();
		click(main, R.id.footmenu_2);
		ListView lv = ((PullToRefreshListView) fragment(main, BingoFragment.class).getView().findViewById(R.id.pull_refresh_list)).getRefreshableView();
		// ten draws, two a row, and the loading row
		assertTrue(AppRun.until(() -> lv.getCount() == 6, 5000));
		// 13 draws leave 3 past the first page of 10, so there is a second page to fail once and
		// then load.
		AppRun.next_page_fails_once(server, "/lottery/win_history_by_recent", lv, 7);
	}

	@Test
	public void all_prizes_by_category_with_paging_and_add_to_cart() throws Exception
	{
		synchronized (st)
		{
			// 21 gadgets in category 2 each open one period, one more than a list page of 20.
			for (int i = 0; i < 21; i++)
				st.open_period(new JSONObject().put("goods_id", 100 + i).put("title", "Gadget " + i).put("price", 10).put("default_buy_tag", 5).put("category_id", 2), 1);
		}
		Main main = AppRun.main();
		State.User me = AppRun.login(server, "Mia3@x.test", "secret1");
		synchronized (st)
		{
			// Key 4 is given 28 shares on the server before the app adds to its own, empty cart.
			st.part(CartState.class).cart(me).put(4, 28);
		}
		// the home icon "Categories" names PrizeAll
		assertTrue(AppRun.until(() -> AppRun.find(main.getWindow().getDecorView(), "Categories") != null, 5000));
		View icon = AppRun.find(main.getWindow().getDecorView(), "Categories");
		// Climb to the nearest ancestor with a click listener, which is the whole icon.
		while (!icon.hasOnClickListeners())
			icon = (View) icon.getParent();
		icon.performClick();
		PrizeAll all = AppRun.follow(3000);
		ViewGroup tabs = (ViewGroup) all.findViewById(R.id.layout_categorys);
		ListView list = ((PullToRefreshListView) all.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		// The first list page of all goods must exceed 20 rows before the category tabs are used.
		assertTrue(AppRun.until(() -> tabs.getChildCount() == 4 && list.getCount() > 20, 5000));
		assertEquals("Phones", AppRun.text(tabs.getChildAt(1)).trim());
		tabs.getChildAt(1).performClick();
		// The Phones category holds exactly two goods.
		assertTrue(AppRun.until(() -> list.getCount() == 2 && AppRun.text(list).contains("Phone mini"), 5000));
		assertTrue(AppRun.text(list), AppRun.text(list).contains("Smart phone X") && !AppRun.text(list).contains("Tablet"));
		// the gadgets: a full page of 20, then the rest when the list is scrolled to its end
		tabs.getChildAt(2).performClick();
		assertTrue(AppRun.until(() -> list.getCount() == 21, 5000));
		// Selecting position 20 shows the end of the first page, which asks for the next one.
		list.setSelection(20);
		assertTrue(AppRun.until(() -> list.getCount() == 24, 5000));
		list.setSelection(22);
		assertTrue(AppRun.until(() -> AppRun.text(list).contains("Wireless earbuds"), 3000));
		View row = null;
		// The row is looked up among the views built now, since a ListView only keeps visible rows
		// as children.
		for (int i = 0; i < list.getChildCount(); i++)
			if (AppRun.text(list.getChildAt(i)).contains("Wireless earbuds"))
				row = list.getChildAt(i);
		// its picture: the goods' own image from the server
		ImageView img = (ImageView) row.findViewById(R.id.prize_img);
		assertTrue(AppRun.shows(img, 0xff8e24aa));
		// One tap on the row's cart button adds the goods without the quantity dialog the detail
		// uses.
		assertTrue(row.findViewById(R.id.btn_shopcart).performClick());
		assertEquals(1, MyApp.shopping_cart_prizes.size());
		assertEquals(5, MyApp.shopping_cart_prizes.get(0).num("count"));
		assertEquals(st.current(4).prize_id, MyApp.shopping_cart_prizes.get(0).num("prize_id"));
		// the server's cart, which the app's did not hold, stays within the 30 shares left
		assertTrue(AppRun.until(() -> st.part(CartState.class).cart(me).get(4) == 30, 3000));
	}

	@Test
	public void search_from_home_keeps_history_and_lists_matches()
	{
		Main main = AppRun.main();
		// The view named back in MainRecycFragment opens the search screen.
		assertTrue(fragment(main, MainRecycFragment.class).getView().findViewById(R.id.back).performClick());
		SearchPrize search = AppRun.follow(3000);
		EditText key = (EditText) search.findViewById(R.id.et_search_key);
		// an empty search is refused with a tip
		key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(search.getString(R.string.please_input_keyword), ShadowToast.getTextOfLatestToast());
		key.setText("smart phone");
		key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		PrizeList list = AppRun.follow(3000);
		ListView rows = ((PullToRefreshListView) list.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		assertTrue(AppRun.until(() -> AppRun.text(rows).contains("Smart phone X"), 5000));
		// Only one goods matches the keyword.
		assertEquals(1, rows.getCount());
		// the search bar opens the search again, with the keyword in its history
		assertTrue(list.findViewById(R.id.layout_search).performClick());
		SearchPrize again = AppRun.follow(3000);
		ViewGroup logs = (ViewGroup) again.findViewById(R.id.search_logs);
		assertEquals("smart phone", AppRun.text(logs).trim());
		assertTrue(logs.getChildAt(0).performClick());
		PrizeList list2 = AppRun.follow(3000);
		assertTrue(AppRun.until(() -> AppRun.text(list2).contains("Smart phone X"), 5000));
		again.findViewById(R.id.btn_clear_logs).performClick();
		assertEquals("", MyApp.get_cache("search_logs"));
	}

	@Test
	public void past_draws_of_a_goods_from_the_detail_newest_first()
	{
		// Two drawn periods of goods 6 make period 3 the current one.
		State.Period first = sell(6, 0), second = sell(6, 0);
		Main main = AppRun.main();
		ConstData.page_to_prize_by_goods(main, "6");
		PrizeDetail d = AppRun.follow(3000);
		assertTrue(AppRun.until(() -> text(d, R.id.tv_prize_no).equals(d.getString(R.string.no_phase, "3")), 5000));
		click(d, R.id.btn_prize_lottery);
		PrizeLottery past = AppRun.follow(3000);
		ListView rows = ((PullToRefreshListView) past.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		// Both the adapter count and the built rows must be 2 before the text is read.
		assertTrue(AppRun.until(() -> rows.getCount() == 2 && rows.getChildCount() == 2, 5000));
		String shown = AppRun.text(rows), one = past.getString(R.string.no_phase, "1"), two = past.getString(R.string.no_phase, "2");
		// Period 2 appears before period 1, so the list is newest first.
		assertTrue(shown, shown.indexOf(two) >= 0 && shown.indexOf(two) < shown.indexOf(one));
		assertTrue(shown, shown.contains(st.user(first.winner).nickname) && shown.contains("" + first.luck_num));
		// Position 1 is the older period 1, whose detail shows the first lucky number.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		PrizeDetail old = AppRun.follow(3000);
		assertTrue(AppRun.until(() -> text(old, R.id.tv_bingo_lucy_num).equals("" + first.luck_num), 5000));
		assertEquals(old.getString(R.string.no_phase, "1"), text(old, R.id.tv_prize_no));
	}

	@Test
	public void lucky_number_computation_from_the_rules_page_shows_the_records_the_draw_used() throws Exception
	{
		Main main = AppRun.main();
		State.Period p;
		synchronized (st)
		{
			// 56 single buys of goods 1 fill the global buy record before goods 6 is sold.
			for (int i = 0; i < 56; i++)
				st.buy(st.current(1), ann, 1);
			// sell locks st again; Java monitors are reentrant, so this nested lock does not
			// block.
			p = sell(6, 20);
		}
		ConstData.page_to_prize_by_prizeid(main, "" + p.prize_id);
		PrizeDetail d = AppRun.follow(3000);
		assertTrue(AppRun.until(() -> text(d, R.id.tv_prize_status).equals(d.getString(R.string.count_down)), 5000));
		// Before the draw, the computation page shows the waiting text in place of a lucky number.
		PrizeBingoComputational c = rules_link(d, R.id.btn_loading_lottery_time);
		assertTrue(AppRun.until(() -> text(c, R.id.tv_lucknum).equals(c.getString(R.string.waiting_announce)), 5000));
		draw(p);
		synchronized (st)
		{
			// Six buys made after the sell-out come later in all_buys than any record of p.
			for (int i = 0; i < 6; i++)
				st.buy(st.current(1), bob, 1);
		}
		// p.buys.get(2) is bob's final buy, the one that sold the period out; end is the index
		// just past it, so the 50 records before end are p's 3 buys and the last 47 of ann's 56.
		int end = st.all_buys.indexOf(p.buys.get(2)) + 1;
		long sum = 0;
		for (State.Buy b : st.all_buys.subList(end - 50, end))
			sum += State.accord(b.time);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(22));
		assertTrue(AppRun.until(() -> text(d, R.id.tv_bingo_lucy_num).equals("" + p.luck_num), 5000));
		PrizeBingoComputational c2 = rules_link(d, R.id.btn_bingo_calculation_rules);
		assertTrue(AppRun.until(() -> text(c2, R.id.tv_lucknum).equals("" + p.luck_num), 5000));
		assertEquals("" + sum, text(c2, R.id.tv_num_a));
		assertEquals("20", text(c2, R.id.tv_num_b));
		// With B = 20, the lucky number is 10000001 plus A mod 20; A mod 20 = 7 would give
		// 10000008.
		assertEquals(p.luck_num, 10000001 + sum % 20);
		// a title row, then 5 later buys, the 50 used and 5 earlier ones, newest first
		ViewGroup nums = (ViewGroup) c2.findViewById(R.id.layout_nums);
		// Six later buys exist, but only 5 are listed.
		assertEquals(61, nums.getChildCount());
		// Child 0 is the title and 1 to 5 are the later buys, so child 6 is the newest of the 50
		// used records, the one at end - 1; its second line holds an arrow and that record's
		// value.
		assertEquals("\u2192" + State.accord(st.all_buys.get(end - 1).time), AppRun.text(nums.getChildAt(6)).split("\n")[1]);
		assertEquals("Ann1", text_of(((ViewGroup) c2.findViewById(R.id.layout_users)).getChildAt(56)));
	}

	/** Opens the detail's rules page and presses its computation link, as the page's script calls the bridge. */
	PrizeBingoComputational rules_link(PrizeDetail d, int button) throws Exception
	{
		click(d, button);
		Web web = AppRun.follow(3000);
		WebView view = ((PullToRefreshWebView) web.findViewById(R.id.pull_webview)).getRefreshableView();
		// The page is fetched again from the URL the WebView last loaded, so the test can read the
		// call its link makes.
		String url = shadowOf(view).getLastLoadedUrl();
		String page = new String(new URL(url).openStream().readAllBytes(), "UTF-8");
		// The &quot; entities are replaced first so the pattern can find the quoted call; it
		// captures the activity name and three string arguments, with the boolean fixed at false.
		Matcher m = Pattern.compile("android_js\\.open_activity\\('(\\w+)', false, '([^']*)', '([^']*)', '([^']*)'\\)").matcher(page.replace("&quot;", "\""));
		assertTrue(page, m.find());
		Object js = shadowOf(view).getJavascriptInterface("android_js");
		// The bridge object registered as android_js is called by reflection with the captured
		// arguments, as the page's own script would call it.
		js.getClass().getMethod("open_activity", String.class, Boolean.class, String.class, String.class, String.class)
				.invoke(js, m.group(1), false, m.group(2), m.group(3), m.group(4));
		return AppRun.follow(3000);
	}

	static String text_of(View v)
	{
		return ((TextView) v).getText().toString();
	}

	static <T extends Fragment> T fragment(FragmentActivity a, Class<T> c)
	{
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (c.isInstance(f))
				return c.cast(f);
		// Fails the test when no fragment of that class is attached.
		throw new AssertionError("no " + c.getSimpleName());
	}
}
