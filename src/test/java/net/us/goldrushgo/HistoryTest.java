/*
 * Drives the buy-history, win, delivery, address and other-user screens under Robolectric against
 * the test server, whose State each test seeds directly under its lock before opening screens from
 * the user tab. draw rigs a period so a chosen user holds the lucky number and settles it with
 * tick. Tests then follow the started activity, pick a tab fragment by its status argument and
 * read rows back as text. row and rows first lay a ListView out at a tall fixed size so its rows
 * exist as children. child and back share the started field, so back must follow the child call
 * for the same screen.
 */
package net.us.goldrushgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rentenix.Json;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.us.goldrushgo.activity.Main;
import net.us.goldrushgo.activity.PrizeBingoAddressConfirm;
import net.us.goldrushgo.activity.ShowPrizeFragment;
import net.us.goldrushgo.activity.ShowPrizePost;
import net.us.goldrushgo.activity.UserAddressEdit;
import net.us.goldrushgo.activity.UserAddressList;
import net.us.goldrushgo.activity.UserAddressNumber;
import net.us.goldrushgo.activity.UserWinHistory;
import net.us.goldrushgo.activity.Web;
import net.us.goldrushgo.activity.UserBuyFragment;
import net.us.goldrushgo.activity.UserBuyHistory;
import net.us.goldrushgo.activity.UserFragment;
import net.us.goldrushgo.activity.UserOther;
import net.us.goldrushgo.activity.UserOtherBingoFragment;
import net.us.goldrushgo.common.MyApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.HistoryState;
import stubs.server.ShowsState;
import stubs.server.State;

/** Buy history, wins and delivery, addresses, another user's centre. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends AppRun
{
	/**
	 * The server's state, taken in start; the tests make their changes to it inside synchronized
	 * (st).
	 */
	State st;
	/**
	 * me is logged in before every test; bob is a second account, added in start, that takes the
	 * other side of each rigged draw.
	 */
	State.User me, bob;
	/**
	 * Intent that child records and back replays, so a child screen's result reaches its parent
	 * under the request it was started with.
	 */
	Intent started;

	@Before
	public void start()
	{
		st = server.state;
		me = AppRun.login(server, "ann@example.com", "secret1");
		synchronized (st)
		{
			// With no countdown, a period that draw sells out is settled by that same tick; the
			// counting test raises this to 60 to hold a row in the counting state.
			st.countdown_sec = 0;
			bob = st.add_user("bob@example.com", "", "secret1", "bob");
		}
	}

	/** Sells out the goods' open period between the two and draws it for the winner. */
	State.Period draw(int goods_id, State.User winner, State.User loser)
	{
		synchronized (st)
		{
			State.Period p = st.current(goods_id);
			// The winner's buy runs first and the loser's count is read after it, so p.pool.size()
			// is what is left and the loser takes every remaining number.
			State.Buy w = st.buy(p, winner, 1), l = st.buy(p, loser, p.pool.size());
			// If the winner's single number is not the lucky one, the lucky number is among the
			// loser's numbers, so the two are swapped. Example: the winner holds A at index 0 and
			// the lucky L sits at loser index 3; loser index 3 becomes A and the winner's index 0
			// becomes L.
			if (!w.nums.contains(p.luck_num))
			{
				l.nums.set(l.nums.indexOf(p.luck_num), w.nums.get(0));
				w.nums.set(0, p.luck_num);
			}
			// tick settles the sold-out period before the lock is released.
			st.tick();
			return p;
		}
	}

	static ListView list(Fragment f)
	{
		// The fragment's pull-to-refresh wrapper holds the real ListView that the adapter and rows
		// live in.
		return ((PullToRefreshListView) f.getView().findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	static Fragment tab(FragmentActivity a, Class<?> c, int status)
	{
		// Matches both the class and the status argument, since one activity holds one fragment of
		// the class per tab; as the tests use them, status 0 is the full list, 1 the counting tab
		// and 2 the drawn periods.
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (c.isInstance(f) && f.getArguments().getInt("status") == status)
				return f;
		throw new AssertionError("no tab " + c.getSimpleName() + " " + status);
	}

	/** The list's rows that show the text, after laying out all of them. */
	static List<View> rows(ListView lv, String text)
	{
		// A ListView only creates child views for rows that fit, so an exact 1080 by 20000 measure
		// and layout gives every row a child before they are scanned.
		lv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 1080, 20000);
		List<View> out = new ArrayList<View>();
		// Matching is by contains, so a text that is part of another row's text picks up both
		// rows.
		for (int i = 0; i < lv.getChildCount(); i++)
			if (AppRun.text(lv.getChildAt(i)).contains(text))
				out.add(lv.getChildAt(i));
		return out;
	}

	static View row(ListView lv, String text)
	{
		// The wait's result is ignored; the assertion below reports the text when the count is not
		// exactly one.
		AppRun.until(() -> rows(lv, text).size() == 1, 5000);
		List<View> r = rows(lv, text);
		assertEquals(text, 1, r.size());
		return r.get(0);
	}

	/** Clicks the nearest clickable view holding the shown text. */
	static void click(View root, String text)
	{
		View v = AppRun.find(root, text);
		if (v == null)
			throw new AssertionError("not shown: " + text);
		// Climbs from the text view to the first ancestor with a click listener, as the text is
		// often a plain child of the clickable row.
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		v.performClick();
	}

	/** Opens the user tab from the launcher. */
	static View user_tab()
	{
		Main main = AppRun.main();
		// footmenu_5 switches Main to the user tab; the loop keeps the last UserFragment the
		// manager lists.
		main.findViewById(R.id.footmenu_5).performClick();
		Fragment f = null;
		for (Fragment x : main.getSupportFragmentManager().getFragments())
			if (x instanceof UserFragment)
				f = x;
		return f.getView();
	}

	@Test
	public void buy_history_shows_rows_appends_and_opens_the_winner()
	{
		// me wins goods 6 (Phone mini) and bob wins goods 4 (Wireless earbuds), while goods 5
		// (Smart watch) stays on sale with me holding five entries.
		draw(6, me, bob);
		draw(4, bob, me);
		synchronized (st)
		{
			st.buy(st.current(5), me, 5);
		}
		user_tab().findViewById(R.id.layout_user_semua).performClick();
		UserBuyHistory h = AppRun.follow(5000);
		ListView all = list(tab(h, UserBuyFragment.class, 0));
		String on_sale = AppRun.text(row(all, "Smart watch"));
		assertTrue(on_sale, on_sale.contains("5 entries") && on_sale.contains("35") && on_sale.contains("Buy again"));
		assertTrue(AppRun.text(row(all, "Phone mini")).contains("ann"));
		View lost = row(all, "Wireless earbuds");
		assertTrue(AppRun.text(lost).contains("bob"));
		// The drawn tab holds only the two settled periods, each the first period of its goods.
		assertEquals(2, rows(list(tab(h, UserBuyFragment.class, 2)), "Period 1").size());

		// Buy again on the open row adds one entry to the app's cart list.
		int cart = MyApp.shopping_cart_prizes.size();
		row(all, "Smart watch").findViewById(R.id.btn_buy).performClick();
		assertEquals(cart + 1, MyApp.shopping_cart_prizes.size());

		// On the lost row the winner's name opens that winner's centre, passing the id as a
		// string.
		lost.findViewById(R.id.tv_bingo_user).performClick();
		Intent other = next();
		assertEquals(UserOther.class.getName(), other.getComponent().getClassName());
		assertEquals("" + bob.id, other.getStringExtra("user_id"));
	}

	@Test
	public void a_later_page_that_failed_loads_on_the_next_scroll_in_buys_wins_and_the_winners_centre()
	{
		// 22 draws cycle through goods 1 to 6, each settling that goods' current period; me wins
		// every one, so each of the three lists below is expected to reach 22 rows.
		for (int i = 0; i < 22; i++)
			draw(1 + i % 6, me, bob);
		View user = user_tab();
		user.findViewById(R.id.layout_user_semua).performClick();
		UserBuyHistory h = AppRun.follow(5000);
		ListView all = list(tab(h, UserBuyFragment.class, 0));
		// 21 rows is the count before the last page; next_page_fails_once is given the server path
		// so that page fails once, and the list must still reach 22.
		assertTrue(AppRun.until(() -> all.getCount() == 21, 5000));
		AppRun.next_page_fails_once(server, "/buy/buy_history_by_user", all, 22);

		// me won every draw, so the first row's winner link opens me's own centre, whose wins tab
		// pages the same way.
		all.getChildAt(0).findViewById(R.id.tv_bingo_user).performClick();
		UserOther other = AppRun.follow(5000);
		other.findViewById(R.id.tab_bingo).performClick();
		ListView won = list(tab(other, UserOtherBingoFragment.class, 0));
		assertTrue(AppRun.until(() -> won.getCount() == 21, 5000));
		AppRun.next_page_fails_once(server, "/lottery/win_history_by_user", won, 22);

		// The user tab view held from before still opens My wins, the third list checked.
		click(user, "My wins");
		UserWinHistory w = AppRun.follow(5000);
		ListView mine = ((PullToRefreshListView) w.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		assertTrue(AppRun.until(() -> mine.getCount() == 21, 5000));
		AppRun.next_page_fails_once(server, "/lottery/win_history_by_user", mine, 22);
	}

	@Test
	public void counting_row_shows_the_winner_then_my_own_numbers()
	{
		State.Period p;
		State.Buy mine;
		synchronized (st)
		{
			// A 60-second countdown keeps the sold-out period counting, so the row first shows its
			// counting layout.
			st.countdown_sec = 60;
			p = st.current(2);
			mine = st.buy(p, me, 1);
			State.Buy other = st.buy(p, bob, p.pool.size());
			if (mine.nums.contains(p.luck_num))
			{
				// My one number is the lucky one: bob takes it, so that he wins.
				mine.nums.set(0, other.nums.get(0));
				// mine held only the lucky number L at index 0; after the swap, mine's index 0 is
				// bob's former first number and bob's index 0 is L.
				other.nums.set(0, p.luck_num);
			}
		}
		user_tab().findViewById(R.id.layout_user_proses).performClick();
		UserBuyHistory h = AppRun.follow(5000);
		View row = row(list(tab(h, UserBuyFragment.class, 1)), "Tablet 10");
		// layout_type_2 is the row's counting layout.
		assertEquals(View.VISIBLE, row.findViewById(R.id.layout_type_2).getVisibility());
		synchronized (st)
		{
			// Moving draw_at into the past lets this tick settle the period.
			p.draw_at = System.currentTimeMillis() - 1;
			st.tick();
		}
		// Advances the main looper past the 60-second countdown, so the row's own timer can run
		// out on the looper clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62));
		assertTrue(AppRun.until(() -> AppRun.text(row).contains("bob"), 5000));
		// A rebind of the list keeps the drawn row's winner.
		ListView counting = list(tab(h, UserBuyFragment.class, 1));
		((BaseAdapter) counting.getAdapter()).notifyDataSetChanged();
		assertTrue(AppRun.text(row(counting, "Tablet 10")).contains("bob"));
		// The look-numbers button opens a dialog of my numbers; it is found by my first number and
		// then its numbers are counted against mine.count.
		row.findViewById(R.id.btn_look_num_3).performClick();
		String n = "" + mine.nums.get(0);
		assertTrue(AppRun.until(() -> ShadowDialog.getLatestDialog() != null && AppRun.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), n) != null, 5000));
		assertEquals(mine.count, count_numbers(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
		// the thread that fetched the numbers ends once they show
		assertTrue(AppRun.until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("lookNumsThread")), 3000));
	}

	/** How many shown texts are bought numbers. */
	static int count_numbers(View v)
	{
		// A TextView counts when its whole text is a 1 followed by seven digits: 10000042 counts,
		// 1000004 and 100000420 do not. ViewGroups add the counts of their children recursively.
		int n = v instanceof TextView && ((TextView) v).getText().toString().matches("1\\d{7}") ? 1 : 0;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			n += count_numbers(((ViewGroup) v).getChildAt(i));
		return n;
	}

	@Test
	public void other_users_centre_shows_their_buys_and_wins()
	{
		// bob wins goods 4 as p and me wins goods 6 as mine; bob then buys seven entries of goods
		// 5, which stays on sale.
		State.Period p = draw(4, bob, me), mine = draw(6, me, bob);
		synchronized (st)
		{
			st.buy(st.current(5), bob, 7);
			// Both shows are added under the lock, since show changes the shared list.
			show(bob, p, "Earbuds sound great");
			show(me, mine, "My phone mini");
		}
		user_tab().findViewById(R.id.layout_user_hasil).performClick();
		UserBuyHistory h = AppRun.follow(5000);
		// The drawn tab's earbuds row links to bob's centre, so every list below is bob's.
		row(list(tab(h, UserBuyFragment.class, 2)), "Wireless earbuds").findViewById(R.id.tv_bingo_user).performClick();
		UserOther other = AppRun.follow(5000);
		assertTrue(AppRun.until(() -> "bob".equals(AppRun.text(other.findViewById(R.id.user_nickname)).trim()), 5000));
		ListView buys = list(tab(other, UserBuyFragment.class, 0));
		assertTrue(AppRun.text(row(buys, "Smart watch")).contains("7 entries"));
		// bob's single winning entry from draw shows as 1 entries.
		assertTrue(AppRun.text(row(buys, "Wireless earbuds")).contains("1 entries"));
		other.findViewById(R.id.tab_bingo).performClick();
		String won = AppRun.text(row(list(tab(other, UserOtherBingoFragment.class, 0)), "Wireless earbuds"));
		assertTrue(won, won.contains("" + p.luck_num));
		other.findViewById(R.id.tab_show_prize).performClick();
		ListView shows = list(tab(other, ShowPrizeFragment.class, 0));
		row(shows, "Earbuds sound great");
		// My own show must not appear in bob's show tab.
		assertTrue(rows(shows, "My phone mini").isEmpty());
	}

	void show(State.User u, State.Period p, String content)
	{
		ShowsState.Show sh = new ShowsState.Show();
		// Ids run 1, 2, 3 by list size, so removing a show would let a later id repeat; callers
		// hold the lock on st.
		sh.id = 1 + st.part(ShowsState.class).shows.size();
		sh.user_id = u.id;
		// The show is tied to the drawn period through its prize_id.
		sh.prize_id = p.prize_id;
		sh.content = content;
		st.part(ShowsState.class).shows.add(sh);
	}

	static Intent next()
	{
		// getNextStartedActivity removes the intent from the application's queue, so each started
		// activity is returned once.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (i == null)
			throw new AssertionError("no activity was started");
		return i;
	}

	static View step(PrizeBingoAddressConfirm c, int i)
	{
		// Child i of the status strip; the tests use index 1 for the address step and 3 for the
		// receipt step.
		return ((ViewGroup) c.findViewById(R.id.layout_prize_stats)).getChildAt(i);
	}

	@Test
	public void win_confirms_an_address_is_received_tracked_and_offers_a_show()
	{
		State.Period p = draw(6, me, bob);
		synchronized (st)
		{
			st.part(HistoryState.class).ship_sec = 0;
		}
		// The address is saved through the app's own request as the default, before any screen
		// opens.
		MyApp.http("/ship/address/add", Json.parse("name:Ann Lee", "mobile:5550100", "province:Texas", "city:Austin", "address:1 Main St", "default:1"));
		View user = user_tab();
		click(user, "My wins");
		UserWinHistory w = AppRun.follow(5000);
		ListView lv = ((PullToRefreshListView) w.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		row(lv, "Phone mini").findViewById(R.id.btn_look_detail).performClick();
		PrizeBingoAddressConfirm c = AppRun.follow(5000);
		assertTrue(AppRun.until(() -> step(c, 1) != null, 5000));
		step(c, 1).findViewById(R.id.btn_address_others).performClick();
		// The picker is launched by hand from the intent it was started with, and its result is
		// handed back to the confirm screen with receiveResult.
		Intent pick = next();
		UserAddressList picker = AppRun.launch(UserAddressList.class, pick);
		assertTrue(AppRun.until(() -> AppRun.text(picker).contains("1 Main St"), 5000));
		picker.findViewById(R.id.btn_submit).performClick();
		shadowOf(c).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertTrue(AppRun.text(step(c, 1)).contains("Ann Lee"));

		step(c, 1).findViewById(R.id.btn_address_submit).performClick();
		// The wait passes once the logistics block shows text containing GR.
		assertTrue(AppRun.until(() -> AppRun.text(c.findViewById(R.id.layout_logistics)).contains("GR"), 5000));
		assertTrue(AppRun.text(c.findViewById(R.id.layout_address)).contains("Texas Austin 1 Main St"));
		// Confirming receipt must end with the button no longer visible.
		step(c, 3).findViewById(R.id.btn_confirm_receive).performClick();
		assertTrue(AppRun.until(() -> step(c, 3).findViewById(R.id.btn_confirm_receive).getVisibility() != View.VISIBLE, 5000));
		c.findViewById(R.id.btn_look_logistics).performClick();
		Intent web = next();
		assertEquals(Web.class.getName(), web.getComponent().getClassName());
		// The logistics link opens a web page, fetched here through the app, that must hold the
		// tracking number and the receipt entry.
		String page = MyApp.http_get(web.getStringExtra("web_url"));
		assertTrue(page, page.contains(((TextView) c.findViewById(R.id.tv_logistics_num)).getText()) && page.contains("Confirm receipt"));

		// Reopening My wins gives a fresh list that now offers Post a show, and the detail button
		// then starts the show post for the won prize.
		click(user, "My wins");
		UserWinHistory again = AppRun.follow(5000);
		ListView lv2 = ((PullToRefreshListView) again.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		AppRun.until(() -> AppRun.text(row(lv2, "Phone mini")).contains("Post a show"), 5000);
		row(lv2, "Phone mini").findViewById(R.id.btn_look_detail).performClick();
		Intent post = next();
		assertEquals(ShowPrizePost.class.getName(), post.getComponent().getClassName());
		assertEquals("" + p.prize_id, post.getStringExtra("prize_id"));

		// The picked address deleted from the picker is not returned.
		UserAddressList repick = AppRun.launch(UserAddressList.class, pick);
		assertTrue(AppRun.until(() -> AppRun.text(repick).contains("1 Main St"), 5000));
		// The edit screen's action confirmed with OK deletes the address; after back, the picker
		// reloads without it.
		repick.findViewById(R.id.btn_change).performClick();
		UserAddressEdit edit = child(UserAddressEdit.class);
		edit.findViewById(R.id.action).performClick();
		choose(edit.getString(R.string.btn_ok));
		back(repick, edit);
		assertTrue(AppRun.until(() -> !AppRun.text(repick).contains("1 Main St"), 5000));
		// With the picked address gone, submit has nothing to return, so the picker stays open.
		repick.findViewById(R.id.btn_submit).performClick();
		assertFalse(repick.isFinishing());
	}

	/** Taps the shown dialog's item or button that reads the text. */
	static void choose(String text)
	{
		// Waits for the latest dialog to be showing and to hold the text before clicking it.
		assertTrue(text, AppRun.until(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && AppRun.find(d.getWindow().getDecorView(), text) != null;
		}, 5000));
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
	}

	/** Opens the child screen the activity started for a result, then hands its result back. */
	<T extends Activity> T child(Class<T> c)
	{
		// peekNextStartedActivity leaves the intent queued, so next can still take it and record
		// it in started.
		AppRun.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000);
		started = next();
		assertEquals(c.getName(), started.getComponent().getClassName());
		return AppRun.launch(c, started);
	}

	void back(Activity parent, Activity child)
	{
		// The result is read only after the child finishes, and is delivered under started, so
		// child must have been called for this same child.
		assertTrue(AppRun.until(child::isFinishing, 5000));
		shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	static void type(Activity a, int id, String text)
	{
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void addresses_add_with_regions_set_a_number_and_delete_after_confirming()
	{
		View user = user_tab();
		click(user, "My addresses");
		UserAddressList list = AppRun.follow(5000);
		// A user with no addresses sees the no-data tip first.
		assertTrue(AppRun.until(() -> list.findViewById(R.id.layout_no_data_tip).getVisibility() == View.VISIBLE, 5000));
		// The server's own address store, used to check saved entries directly.
		HistoryState hs = st.part(HistoryState.class);

		list.findViewById(R.id.action).performClick();
		choose("Add shipping address");
		UserAddressEdit edit = child(UserAddressEdit.class);
		type(edit, R.id.et_name, "Ann Lee");
		// Submitting with only a name gives the contact toast, so the check runs before any save.
		edit.findViewById(R.id.btn_submit).performClick();
		assertEquals(edit.getString(R.string.please_input_contact), ShadowToast.getTextOfLatestToast());
		type(edit, R.id.et_contact, "5550100");
		edit.findViewById(R.id.rl_cities).performClick();
		// The region picker has four levels, each a dialog choice; the field joins them with
		// spaces.
		choose("California");
		choose("Los Angeles");
		choose("Downtown");
		choose("Spring Street");
		assertTrue(AppRun.until(() -> AppRun.text(edit.findViewById(R.id.tv_citys)).trim().equals("California Los Angeles Downtown Spring Street"), 5000));
		type(edit, R.id.et_address, "12 Spring St");
		edit.findViewById(R.id.btn_submit).performClick();
		back(list, edit);
		assertTrue(AppRun.until(() -> AppRun.text(list).contains("California Los Angeles Downtown Spring Street 12 Spring St"), 5000));
		// The first address becomes the default without the switch being touched.
		assertTrue(hs.of(me.id).get(0).def);

		list.findViewById(R.id.action).performClick();
		choose("Add recharge number");
		UserAddressNumber number = child(UserAddressNumber.class);
		type(number, R.id.et_mobile, "5550199");
		number.findViewById(R.id.btn_submit).performClick();
		back(list, number);
		assertTrue(AppRun.until(() -> AppRun.text(list).contains("5550199"), 5000));

		// The row holding Ann Lee is found by text, as the recharge number row sits in the same
		// layout.
		ViewGroup rows = (ViewGroup) list.findViewById(R.id.layout_main);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (AppRun.text(rows.getChildAt(i)).contains("Ann Lee"))
				rows.getChildAt(i).findViewById(R.id.btn_change).performClick();
		UserAddressEdit change = child(UserAddressEdit.class);
		change.findViewById(R.id.action).performClick();
		// Cancel must leave the address; the 500 ms wait is a fixed pause before the count is
		// checked.
		choose(change.getString(R.string.btn_cancel));
		AppRun.until(() -> false, 500);
		// hs.of holds one entry while the list shows both an address and a recharge number, so the
		// number is not counted in it.
		assertEquals(1, hs.of(me.id).size());
		change.findViewById(R.id.action).performClick();
		choose(change.getString(R.string.btn_ok));
		back(list, change);
		// OK deletes it on the server before back returns to the list.
		assertEquals(0, hs.of(me.id).size());
		assertTrue(AppRun.until(() -> !AppRun.text(list).contains("Ann Lee") && AppRun.text(list).contains("5550199"), 5000));
	}

	@Test
	public void gift_card_win_is_confirmed_with_the_recharge_phone()
	{
		draw(3, me, bob);
		synchronized (st)
		{
			st.part(HistoryState.class).ship_sec = 0;
		}
		// The recharge phone is set through the app's request before the wins list opens.
		MyApp.http("/ship/vddress", Json.parse("phone:5550199"));
		click(user_tab(), "My wins");
		UserWinHistory w = AppRun.follow(5000);
		row(((PullToRefreshListView) w.findViewById(R.id.pull_refresh_list)).getRefreshableView(), "Gift card 50").findViewById(R.id.btn_look_detail).performClick();
		PrizeBingoAddressConfirm c = AppRun.follow(5000);
		assertTrue(AppRun.until(() -> step(c, 1) != null, 5000));
		// For a gift card the submit button stays invisible until a phone is picked.
		assertEquals(View.INVISIBLE, step(c, 1).findViewById(R.id.btn_address_submit).getVisibility());
		step(c, 1).findViewById(R.id.btn_address_others).performClick();
		UserAddressList picker = child(UserAddressList.class);
		assertTrue(AppRun.until(() -> AppRun.text(picker).contains("5550199"), 5000));
		picker.findViewById(R.id.btn_submit).performClick();
		back(c, picker);
		step(c, 1).findViewById(R.id.btn_address_submit).performClick();
		assertTrue(AppRun.until(() -> AppRun.text(c.findViewById(R.id.layout_address)).contains("5550199"), 5000));
		// The logistics company line reads Mobile top-up for this kind of win.
		assertEquals("Mobile top-up", AppRun.text(c.findViewById(R.id.tv_logistics_co)).trim());
	}

	@Test
	public void editing_an_address_into_the_default_moves_the_default()
	{
		// The first address has no city; the second, in Houston, is not the default.
		MyApp.http("/ship/address/add", Json.parse("name:Ann Lee", "mobile:5550100", "province:Texas", "address:1 Main St", "default:1"));
		MyApp.http("/ship/address/add", Json.parse("name:Ann Work", "mobile:5550111", "province:Texas", "city:Houston", "address:9 Oak Rd", "default:0"));
		View user = user_tab();
		click(user, "My addresses");
		UserAddressList list = AppRun.follow(5000);
		ViewGroup rows = (ViewGroup) list.findViewById(R.id.layout_main);
		assertTrue(AppRun.until(() -> rows.getChildCount() == 2, 5000));
		// Row 1 is the second address added, Ann Work.
		rows.getChildAt(1).findViewById(R.id.btn_change).performClick();
		UserAddressEdit edit = child(UserAddressEdit.class);
		assertEquals("Texas Houston", AppRun.text(edit.findViewById(R.id.tv_citys)).trim());
		// A region picker left after the province saves no half region.
		edit.findViewById(R.id.rl_cities).performClick();
		choose("California");
		choose("Close");
		edit.findViewById(R.id.btn_submit).performClick();
		// The closed picker leaves no city, so submit is refused with the city toast.
		assertEquals(edit.getString(R.string.please_select_city_loc), ShadowToast.getTextOfLatestToast());
		edit.findViewById(R.id.rl_cities).performClick();
		choose("Texas");
		choose("Houston");
		assertTrue(AppRun.until(() -> AppRun.text(edit.findViewById(R.id.tv_citys)).trim().equals("Texas Houston"), 5000));
		type(edit, R.id.et_address, "10 Oak Rd");
		// The switch makes this address the default; after back, the badge must move from row 0 to
		// row 1.
		edit.findViewById(R.id.switch_default).performClick();
		edit.findViewById(R.id.btn_submit).performClick();
		back(list, edit);
		assertTrue(AppRun.until(() -> AppRun.text(list).contains("10 Oak Rd"), 5000));
		assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.tv_defalut).getVisibility());
		assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.tv_defalut).getVisibility());
	}
}
