package net.us.goldrushgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.us.goldrushgo.activity.Main;
import net.us.goldrushgo.activity.UserShowPrize;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ShowsState;
import stubs.server.State;
import stubs.server.StubServer;

/** J26-J29: show feeds and praise, show detail, posting a show, sharing it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowsTest
{
	StubServer server;
	State st;
	ShowsState ss;

	@Before
	public void start()
	{
		server = AppRun.server();
		st = server.state;
		ss = st.part(ShowsState.class);
	}

	@After
	public void stop()
	{
		server.stop();
	}

	/** A period of the goods bought out by the user and drawn, its win ready for a show (status 5). */
	State.Period win(State.User u, int goods)
	{
		synchronized (st)
		{
			st.countdown_sec = 0;
			State.Period p = st.current(goods);
			st.buy(p, u, p.pool.size());
			st.tick();
			ss.win_status.put(p.prize_id, 5);
			return p;
		}
	}

	ShowsState.Show show(State.User u, State.Period p, String content, String... images)
	{
		synchronized (st)
		{
			ShowsState.Show sh = new ShowsState.Show();
			sh.id = 100 + ss.shows.size();
			sh.user_id = u.id;
			sh.prize_id = p.prize_id;
			sh.title = "Won";
			sh.content = content;
			sh.time = System.currentTimeMillis();
			for (String i : images)
				sh.images.add(i);
			ss.shows.add(sh);
			ss.win_status.put(p.prize_id, 6);
			return sh;
		}
	}

	static TextView find_text(View v, String text)
	{
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown())
			return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				TextView t = find_text(((ViewGroup) v).getChildAt(i), text);
				if (t != null)
					return t;
			}
		return null;
	}

	/** Clicks the shown text, or the nearest parent that takes clicks. */
	static void click_text(Activity a, String text)
	{
		View v = find_text(a.getWindow().getDecorView(), text);
		if (v == null)
			throw new AssertionError("not shown: " + text + " in\n" + AppRun.text(a));
		while (!v.hasOnClickListeners() && v.getParent() instanceof View)
			v = (View) v.getParent();
		v.performClick();
	}

	static boolean toast(String text)
	{
		return text.equals(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void my_shows_from_user_tab_and_praise_counted_once()
	{
		Main main = AppRun.main();
		State.User ann = AppRun.login(server, "ann@example.com", "secret1");
		State.User bob;
		synchronized (st)
		{
			bob = st.add_user("bob@example.com", "", "secret2", "bob");
		}
		ShowsState.Show mine = show(ann, win(ann, 1), "My new phone works great");
		show(bob, win(bob, 2), "Tablet arrived today");
		main.findViewById(R.id.footmenu_5).performClick();
		AppRun.until(() -> find_text(main.getWindow().getDecorView(), "My shows") != null, 5000);
		click_text(main, "My shows");
		UserShowPrize list = AppRun.follow(5000);
		assertTrue(AppRun.until(() -> AppRun.text(list).contains("My new phone works great"), 5000));
		assertFalse(AppRun.text(list).contains("Tablet arrived today"));

		list.findViewById(R.id.layout_good_count).performClick();
		assertTrue(AppRun.until(() -> toast("Liked"), 5000));
		assertEquals("1", AppRun.text(list.findViewById(R.id.tv_good_count)).trim());
		ShadowToast.reset();
		list.findViewById(R.id.layout_good_count).performClick();
		assertTrue(AppRun.until(() -> toast("You have already praised this show"), 5000));
		assertEquals(1, mine.praised.size());
	}
}
