/*
 * Drives the app's cart tab, checkout, recharge and registration gift under Robolectric against
 * the stub server that AppRun starts afresh for each test. Each test seeds server state under the
 * state's lock, starts the app, clicks views, then polls with AppRun.until while the app's worker
 * threads and the server catch up. Activities the app starts are opened through AppRun.follow, and
 * dialogs are reached as ShadowDialog's latest one. Expected results are read back from CartState,
 * the cart part of the shared State.
 */
package net.us.goldrushgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.test.platform.app.InstrumentationRegistry;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.us.goldrushgo.activity.BuySuccessTip;
import net.us.goldrushgo.activity.Index;
import net.us.goldrushgo.activity.Main;
import net.us.goldrushgo.activity.Recharge;
import net.us.goldrushgo.activity.RegisterFragment;
import net.us.goldrushgo.activity.ShoppingCartFragment;
import net.us.goldrushgo.activity.ShoppingCartSubmit;
import net.us.goldrushgo.activity.UserSignIn;
import net.us.goldrushgo.activity.Web;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.widget.AddAndSubView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.CartState;
import stubs.server.State;

/** Cart tab, checkout and buy result, recharge, the registration gift, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class CartTest extends AppRun
{
	/**
	 * Maps goods id to count for the user; every read and write of it in these tests goes through
	 * the state's lock.
	 */
	Map<Integer, Integer> cart(State.User u)
	{
		synchronized (server.state)
		{
			return server.state.part(CartState.class).cart(u);
		}
	}

	/** Puts goods id/count pairs in the user's server cart, starts the app and opens the cart tab. */
	LinearLayout open_cart(State.User u, int... goods_counts)
	{
		synchronized (server.state)
		{
			// Values are read as id/count pairs: (1, 10, 2, 5, 4, 3) puts goods 1→10, 2→5 and 4→3;
			// an odd count of values throws on the missing count.
			for (int i = 0; i < goods_counts.length; i += 2)
				cart(u).put(goods_counts[i], goods_counts[i + 1]);
		}
		// The app starts only after the cart is filled, so the first load of the cart tab already
		// sees these goods.
		Main main = AppRun.main();
		main.findViewById(R.id.footmenu_4).performClick();
		LinearLayout rows = (LinearLayout) main.findViewById(R.id.layout_shopcarts);
		// One row per pair is expected, so six values wait for three rows.
		assertTrue(AppRun.until(() -> rows.getChildCount() == goods_counts.length / 2, 8000));
		return rows;
	}

	static View cart_view(int id)
	{
		// Goes through the fragment's static reference, so it works only once the cart tab has
		// been opened.
		return ShoppingCartFragment.mAct.getView().findViewById(id);
	}

	static void dialog_button(int i)
	{
		// The delete confirmation in these tests is answered with the button at index 1.
		Dialog d = ShadowDialog.getLatestDialog();
		((LinearLayout) d.findViewById(R.id.layout_btns)).getChildAt(i).performClick();
	}

	@Test
	public void cart_tab_syncs_steps_deletes_and_guesses() throws Exception
	{
		State.User u = AppRun.login(server, "cart@example.com", "secret1");
		LinearLayout rows = open_cart(u, 1, 10, 2, 5, 4, 3);
		String shown = AppRun.text(rows);
		assertTrue(shown, shown.contains("Smart phone X") && shown.contains("Tablet 10") && shown.contains("Wireless earbuds"));

		AddAndSubView q = (AddAndSubView) rows.getChildAt(0).findViewById(R.id.aasv_submit);
		// Goods 1 goes from 10 to 11 on screen at once, in the normal text colour.
		q.addButton.performClick();
		assertEquals("11", q.editText.getText().toString());
		assertEquals(MyApp.color(R.color.text), q.editText.getCurrentTextColor());
		// Advances the looper's clock ten seconds so that any delayed work posted after the step
		// can run; the server then shows 11.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(AppRun.until(() -> cart(u).get(1) == 11, 5000));
		AddAndSubView q3 = (AddAndSubView) rows.getChildAt(2).findViewById(R.id.aasv_submit);
		// Typing 999 for goods 4 is clamped to 30, with the is_max toast.
		q3.editText.setText("999");
		assertEquals("30", q3.editText.getText().toString());
		assertEquals(MyApp.getResString(R.string.is_max), ShadowToast.getTextOfLatestToast());
		LinearLayout loves = (LinearLayout) cart_view(R.id.layout_prize_loves);
		// The suggestion list below the cart counts as loaded once it holds more than one child.
		assertTrue(AppRun.until(() -> loves.getChildCount() > 1, 5000));

		// With edit mode on, select-all and then a tap on the row of goods 2 leave a selection
		// whose deletion removes goods 2 only.
		cart_view(R.id.action_title).performClick();
		cart_view(R.id.iv_select_all).performClick();
		rows.getChildAt(1).findViewById(R.id.iv_shopcart_select_item).performClick();
		cart_view(R.id.layout_disdelete).performClick();
		dialog_button(1);
		assertTrue(AppRun.until(() -> !cart(u).containsKey(2), 5000));
		// Waits without asserting, so that a wrong count is reported as a number by the next line.
		AppRun.until(() -> rows.getChildCount() == 2, 2000);
		assertEquals(2, rows.getChildCount());
		assertEquals("[1, 4]", cart(u).keySet().toString());

		// The row's select-all sets goods 1 to 100; the second delete then empties the server cart
		// and the list.
		rows.getChildAt(0).findViewById(R.id.layout_selectall).performClick();
		assertEquals("100", ((AddAndSubView) rows.getChildAt(0).findViewById(R.id.aasv_submit)).editText.getText().toString());
		cart_view(R.id.action_title).performClick();
		cart_view(R.id.layout_disdelete).performClick();
		dialog_button(1);
		assertTrue(AppRun.until(() -> cart(u).isEmpty(), 5000));
		assertEquals(0, rows.getChildCount());
	}

	@Test
	public void checkout_with_voucher_pays_from_balance_and_shows_lucky_numbers()
	{
		State.User u = AppRun.login(server, "buyer@example.com", "secret1");
		synchronized (server.state)
		{
			// Cart below totals 15 + 5 = 20, paid from a balance of 100.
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
		sub.findViewById(R.id.btn_submit).performClick();
		BuySuccessTip tip = AppRun.follow(5000);
		// 100 − 18 = 82, both on the server and in the app's stored user.
		assertEquals(82, u.balance);
		assertEquals(82, MyApp.user.num("balance"));
		assertTrue(cart(u).isEmpty());

		LinearLayout items = (LinearLayout) tip.findViewById(R.id.layout_items);
		assertTrue(AppRun.until(() -> items.getChildCount() == 2, 10000));
		// Only one order exists here, so the first one is it; its first buy's first number is
		// shown in the first row.
		CartState.Order o = server.state.part(CartState.class).orders.values().iterator().next();
		assertEquals("" + o.buys.get(0).nums.get(0), AppRun.text(items.getChildAt(0).findViewById(R.id.tv_lucynum_1)).trim());
		assertTrue(AppRun.until(() -> MyApp.is_show_red_money_mask, 5000));
		// Back on Main, the mask tells of the red packet.
		tip.findViewById(R.id.btn_buy).performClick();
		// Calling onStart on Main directly is what shows the red packet mask dialog checked below.
		InstrumentationRegistry.getInstrumentation().callActivityOnStart(Main.mAct);
		ImageView mask = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.img);
		assertEquals(R.drawable.mask_red_money, shadowOf(mask.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void short_balance_opens_recharge_and_the_payment_page_answers_unpaid() throws Exception
	{
		State.User u = AppRun.login(server, "poor@example.com", "secret1");
		// Goods 1×10 plus 4×2 cost 12, more than this user's balance of 1, so the submit button
		// reads go_to_recharge.
		open_cart(u, 1, 10, 4, 2);
		cart_view(R.id.btn_sumbit).performClick();
		ShoppingCartSubmit sub = AppRun.follow(5000);
		assertEquals(MyApp.getResString(R.string.go_to_recharge), AppRun.text(sub.findViewById(R.id.btn_submit)).trim());
		sub.findViewById(R.id.btn_submit).performClick();
		Recharge rc = AppRun.follow(5000);
		assertTrue(AppRun.shows((ImageView) rc.findViewById(R.id.img_pay_icon), 0xff003087));
		GridView amounts = (GridView) rc.findViewById(R.id.layout_pay_money);
		// Waits for at least four amounts; the second one is 50, as the next steps check.
		assertTrue(AppRun.until(() -> amounts.getChildCount() >= 4, 5000));
		amounts.getChildAt(1).performClick();
		// The method grid is laid out again, as when its icon arrives: the picked amount stays.
		rc.findViewById(R.id.layout_pay_type).requestLayout();
		AppRun.until(() -> false, 100);
		assertTrue(AppRun.text(rc.findViewById(R.id.tv_pay_rp)).contains("50"));
		rc.findViewById(R.id.btn_submit).performClick();
		Web web = AppRun.follow(5000);

		// The page's script, run as the WebView would: each android_js call with its string arguments.
		WebView wv = ((PullToRefreshWebView) web.findViewById(R.id.pull_webview)).getRefreshableView();
		String url = shadowOf(wv).getLastLoadedUrl();
		// Fetches the payment page the WebView was given, from the stub server.
		String page = new String(new URL(url).openStream().readAllBytes(), "UTF-8");
		Object js = shadowOf(wv).getJavascriptInterface("android_js");
		// Only the first android_js.name(args) call in the page is used; quotes are stripped and
		// the arguments split on commas.
		Matcher m = Pattern.compile("android_js\\.(\\w+)\\(([^)]*)\\)").matcher(page);
		assertTrue(page, m.find());
		Object[] args = m.group(2).replace("\"", "").split(",\\s*");
		// Each public method with that name and argument count is invoked with the string
		// arguments.
		for (java.lang.reflect.Method f : js.getClass().getMethods())
			if (f.getName().equals(m.group(1)) && f.getParameterCount() == args.length)
				f.invoke(js, args);
		assertEquals(MyApp.getResString(R.string.recharge_fail), ShadowToast.getTextOfLatestToast());
		assertTrue(web.isFinishing());
		// The unpaid answer leaves the balance at 1, while the server keeps a 50 recharge marked
		// unpaid.
		assertEquals(1, u.balance);
		assertEquals("unpaid", server.state.part(CartState.class).recharges.get(0).state);
		assertEquals(50, server.state.part(CartState.class).recharges.get(0).money);
	}

	@Test
	public void registration_offers_the_gift_prize_and_buys_it_with_the_new_coin() throws Exception
	{
		AppRun.grant();
		MyApp.setStoredValue("welcome_activity", "" + MyApp.VERSION);
		// Main is built by hand rather than through AppRun.main, so that its controller can later
		// run pause, stop, restart and resume.
		AppRun.launch(Index.class, null);
		Intent next[] = new Intent[1];
		AppRun.until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 5000);
		ActivityController<Main> main = Robolectric.buildActivity(Main.class, next[0]).setup();
		main.get().findViewById(R.id.footmenu_5).performClick();
		AppRun.until(() -> false, 300);
		main.get().findViewById(R.id.btn_login_or_reg).performClick();
		UserSignIn sign = AppRun.follow(5000);
		View reg = null;
		// The register form is the view of whichever shown fragment is a RegisterFragment.
		for (Fragment f : sign.getSupportFragmentManager().getFragments())
			if (f instanceof RegisterFragment)
				reg = f.getView();
		((EditText) reg.findViewById(R.id.et_user)).setText("gift@example.com");
		((EditText) reg.findViewById(R.id.et_pass)).setText("secret1");
		((EditText) reg.findViewById(R.id.et_confirm)).setText("secret1");
		reg.findViewById(R.id.btn_register).performClick();
		assertTrue(AppRun.until(sign::isFinishing, 5000));
		// Cycling Main's lifecycle after sign-up brings up the offer dialog.
		main.pause().stop().restart().resume();

		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(AppRun.text(offer.findViewById(R.id.tv_mask_balance)).contains("1"));
		offer.findViewById(R.id.btn_buy).performClick();
		Dialog gift = ShadowDialog.getLatestDialog();
		assertTrue(AppRun.until(() -> gift.findViewById(R.id.layout_prize_info).getVisibility() == View.VISIBLE, 5000));
		assertTrue(AppRun.text(gift.findViewById(R.id.tv_prize_title)).contains("Phone mini"));
		gift.findViewById(R.id.btn_buy).performClick();
		BuySuccessTip tip = AppRun.follow(5000);
		// The registered account is the only user on the server, so the first one is it.
		State.User u = server.state.users.values().iterator().next();
		assertEquals(0, u.balance);
		// Its coin of 1 buys exactly one entry in the current period of goods 6, leaving a balance
		// of 0.
		assertEquals(1, server.state.current(6).count_buyed());
		LinearLayout items = (LinearLayout) tip.findViewById(R.id.layout_items);
		assertTrue(AppRun.until(() -> items.getChildCount() == 1, 10000));
	}
}
