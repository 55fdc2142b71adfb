package net.us.goldrushgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.time.Duration;

import net.us.goldrushgo.activity.BingoFragment;
import net.us.goldrushgo.activity.Main;
import net.us.goldrushgo.activity.PrizeDetail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.State;
import stubs.server.StubServer;

/** J12-J17: prize detail, lists, search, the announced tab, past draws and the lucky-number computation. */
@RunWith(RobolectricTestRunner.class)
public class PrizesTest
{
	StubServer server;
	State st;
	State.User ann, bob;

	@Before
	public void start()
	{
		server = AppRun.server();
		st = server.state;
		synchronized (st)
		{
			ann = st.add_user("ann@x.test", "", "secret1", "ann");
			bob = st.add_user("bob@x.test", "", "secret1", "bob");
		}
	}

	@After
	public void stop()
	{
		server.stop();
	}

	/** Sells out the goods' open period to ann (most) and bob, with the countdown given; 0 draws it at once. */
	State.Period sell(int goods_id, int countdown)
	{
		synchronized (st)
		{
			st.countdown_sec = countdown;
			State.Period p = st.current(goods_id);
			st.buy(p, bob, 3);
			st.buy(p, ann, p.pool.size() - 2);
			st.buy(p, bob, 2);
			if (countdown == 0)
			{
				p.draw_at = System.currentTimeMillis() - 1;
				st.tick();
			}
			return p;
		}
	}

	static void click(Activity a, int id)
	{
		assertTrue(a.findViewById(id).performClick());
	}

	@Test
	public void announced_tab_counts_down_to_the_winner_and_opens_the_period()
	{
		State.Period drawn = sell(1, 0), counting = sell(2, 2);
		Main main = AppRun.main();
		click(main, R.id.footmenu_2);
		View tab = fragment(main, BingoFragment.class).getView();
		assertTrue(AppRun.until(() -> AppRun.text(tab).contains("Smart phone X") && AppRun.text(tab).contains("Tablet 10"), 5000));
		String name = st.user(drawn.winner).nickname;
		assertTrue(AppRun.text(tab), AppRun.text(tab).contains(name));
		// the countdown ends on the server, then on the row's clock; 1.5 s later the row asks for the winner
		assertTrue(AppRun.until(() -> counting.winner > 0 || poke(), 4000));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		String name2 = st.user(counting.winner).nickname;
		assertTrue(AppRun.until(() -> AppRun.text(tab).split(name2, -1).length > (name2.equals(name) ? 2 : 1), 5000));
		View row = find_text(tab, "Smart phone X");
		while (row.getId() != R.id.prize_item)
			row = (View) row.getParent();
		row.performClick();
		PrizeDetail d = AppRun.follow(3000);
		assertTrue(AppRun.until(() -> AppRun.text(d).contains("" + drawn.luck_num), 5000));
	}

	static <T extends Fragment> T fragment(FragmentActivity a, Class<T> c)
	{
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (c.isInstance(f))
				return c.cast(f);
		throw new AssertionError("no " + c.getSimpleName());
	}

	boolean poke()
	{
		synchronized (st)
		{
			st.tick();
		}
		return false;
	}

	static View find_text(View v, String s)
	{
		if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().contains(s) && v.isShown())
			return v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
			{
				View f = find_text(((android.view.ViewGroup) v).getChildAt(i), s);
				if (f != null)
					return f;
			}
		return null;
	}
}
