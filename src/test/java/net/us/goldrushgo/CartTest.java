package net.us.goldrushgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import java.time.Duration;
import java.util.Map;

import net.us.goldrushgo.activity.BuySuccessTip;
import net.us.goldrushgo.activity.Main;
import net.us.goldrushgo.activity.ShoppingCartFragment;
import net.us.goldrushgo.activity.ShoppingCartSubmit;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.widget.AddAndSubView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.CartState;
import stubs.server.State;
import stubs.server.StubServer;

/** J18 cart tab, J19 checkout and buy result, J20 recharge, J21 the registration gift, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class CartTest
{
	StubServer server;

	@Before
	public void start()
	{
		server = AppRun.server();
		MyApp.shopping_cart_prizes.clear();
		MyApp.goto_index_fragment_idx = -1;
		MyApp.is_show_red_money_mask = false;
	}

	@After
	public void stop()
	{
		server.stop();
	}

	Map<Integer, Integer> cart(State.User u)
	{
		synchronized (server.state)
		{
			return server.state.part(CartState.class).cart(u);
		}
	}

	/** Logs in, puts goods id/count pairs in the server cart, starts the app and opens the cart tab. */
	LinearLayout open_cart(State.User u, int... goods_counts)
	{
		synchronized (server.state)
		{
			for (int i = 0; i < goods_counts.length; i += 2)
				cart(u).put(goods_counts[i], goods_counts[i + 1]);
		}
		Main main = AppRun.main();
		main.findViewById(R.id.footmenu_4).performClick();
		LinearLayout rows = (LinearLayout) main.findViewById(R.id.layout_shopcarts);
		assertTrue(AppRun.until(() -> rows.getChildCount() == goods_counts.length / 2, 8000));
		return rows;
	}

	static View cart_view(int id)
	{
		return ShoppingCartFragment.mAct.getView().findViewById(id);
	}

	static void dialog_button(int i)
	{
		Dialog d = ShadowDialog.getLatestDialog();
		((LinearLayout) d.findViewById(R.id.layout_btns)).getChildAt(i).performClick();
	}

	@Test
	public void cart_tab_syncs_steps_and_deletes_one_row()
	{
		State.User u = AppRun.login(server, "cart@example.com", "secret1");
		LinearLayout rows = open_cart(u, 1, 10, 2, 5, 4, 3);
		String shown = AppRun.text(rows);
		assertTrue(shown, shown.contains("Smart phone X") && shown.contains("Tablet 10") && shown.contains("Wireless earbuds"));

		AddAndSubView q = (AddAndSubView) rows.getChildAt(0).findViewById(R.id.aasv_submit);
		q.addButton.performClick();
		assertEquals("11", q.editText.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(AppRun.until(() -> cart(u).get(1) == 11, 5000));

		cart_view(R.id.action_title).performClick();
		rows.getChildAt(1).findViewById(R.id.btn_delete).performClick();
		dialog_button(1);
		assertTrue(AppRun.until(() -> !cart(u).containsKey(2), 5000));
		AppRun.until(() -> rows.getChildCount() == 2, 2000);
		assertEquals(2, rows.getChildCount());
		assertEquals("[1, 4]", cart(u).keySet().toString());
	}

	@Test
	public void checkout_with_voucher_pays_from_balance_and_shows_lucky_numbers()
	{
		State.User u = AppRun.login(server, "buyer@example.com", "secret1");
		synchronized (server.state)
		{
			u.balance = 100;
		}
		open_cart(u, 1, 15, 2, 5);
		cart_view(R.id.btn_sumbit).performClick();
		ShoppingCartSubmit sub = AppRun.follow(5000);
		String shown = AppRun.text(sub);
		assertTrue(shown, shown.contains("Smart phone X") && shown.contains("Tablet 10") && shown.contains("20 ") && shown.contains("100"));

		sub.findViewById(R.id.layout_red_money).performClick();
		((LinearLayout) sub.findViewById(R.id.layout_red_moneys)).getChildAt(0).performClick();
		assertTrue(AppRun.text(sub.findViewById(R.id.tv_pay_balance_count)).startsWith("18 "));
		sub.findViewById(R.id.cb_balance).performClick();
		sub.findViewById(R.id.btn_submit).performClick();
		BuySuccessTip tip = AppRun.follow(5000);
		assertEquals(82, u.balance);
		assertTrue(cart(u).isEmpty());

		LinearLayout items = (LinearLayout) tip.findViewById(R.id.layout_items);
		assertTrue(AppRun.until(() -> items.getChildCount() == 2, 10000));
		CartState.Order o = server.state.part(CartState.class).orders.values().iterator().next();
		assertEquals("" + o.buys.get(0).nums.get(0), AppRun.text(items.getChildAt(0).findViewById(R.id.tv_lucynum_1)).trim());
		assertTrue(AppRun.until(() -> MyApp.is_show_red_money_mask, 5000));
	}
}
