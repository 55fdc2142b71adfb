package net.us.goldrushgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import net.us.goldrushgo.activity.BuySuccessTip;
import net.us.goldrushgo.activity.FilePhotoClip;
import net.us.goldrushgo.activity.Index;
import net.us.goldrushgo.activity.LoginFragment;
import net.us.goldrushgo.activity.Main;
import net.us.goldrushgo.activity.RegisterFragment;
import net.us.goldrushgo.activity.UserFragment;
import net.us.goldrushgo.activity.UserInfo;
import net.us.goldrushgo.activity.UserInfoData;
import net.us.goldrushgo.activity.UserInfoMobile;
import net.us.goldrushgo.activity.UserSetup;
import net.us.goldrushgo.activity.UserSignIn;
import net.us.goldrushgo.common.LanguageUtils;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.common.User;
import net.us.goldrushgo.util.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.AccountsState;
import stubs.server.State;

/** Accounts, the user tab, profile and settings, from the launcher against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest extends AppRun
{
	ActivityController<Main> main;

	@Before
	public void start()
	{
		SPUtils.getPrefsInstance(RuntimeEnvironment.getApplication()).edit().clear().commit();
	}

	@After
	public void stop()
	{
		AppRun.until(() -> false, 500);
	}

	// ---- helpers: the app as a user drives it ----

	static Intent next(long ms)
	{
		final Intent[] i = new Intent[1];
		AppRun.until(() -> (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, ms);
		assertNotNull("no activity was started", i[0]);
		return i[0];
	}

	/** Opens the activity the app started last, stopping the one it covers. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> open(ActivityController<?> from) throws Exception
	{
		Intent i = next(5000);
		from.pause().stop();
		return Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup();
	}

	/** The finished activity goes, the one under it comes back. */
	static void back(ActivityController<?> child, ActivityController<?> parent)
	{
		assertTrue(AppRun.until(() -> child.get().isFinishing(), 5000));
		child.pause().stop().destroy();
		parent.restart().resume();
		AppRun.until(() -> false, 100);
	}

	ActivityController<Main> open_main()
	{
		AppRun.grant();
		MyApp.setStoredValue("welcome_activity", "" + MyApp.VERSION);
		AppRun.launch(Index.class, null);
		Intent i = next(5000);
		return main = Robolectric.buildActivity(Main.class, i).setup();
	}

	/** Main's user tab, tapped. */
	View user_tab()
	{
		open_main();
		main.get().findViewById(R.id.footmenu_5).performClick();
		View v = UserFragment.user_frag.getView();
		AppRun.until(() -> false, 300);
		return v;
	}

	static void click(View root, int id)
	{
		View v = root.findViewById(id);
		assertTrue(v.isShown());
		v.performClick();
	}

	static void type(View root, int id, String s)
	{
		((TextView) root.findViewById(id)).setText(s);
	}

	static void touch(View root, int id)
	{
		View v = root.findViewById(id);
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** Waits for the toast to show the text. */
	static void toast(String s)
	{
		AppRun.until(() -> s.equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertEquals(s, ShadowToast.getTextOfLatestToast());
	}

	static String str(int id)
	{
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The tab's login button opens UserSignIn. */
	ActivityController<UserSignIn> sign_in(View tab) throws Exception
	{
		click(tab, R.id.btn_login_or_reg);
		return open(main);
	}

	State.User user(String email)
	{
		synchronized (server.state)
		{
			for (State.User u : server.state.users.values())
				if (email.equals(u.email))
					return u;
		}
		return null;
	}

	// ---- register ----

	@Test
	public void register_by_email_opens_user_tab_with_the_gift() throws Exception
	{
		View tab = user_tab();
		ActivityController<UserSignIn> in = sign_in(tab);
		TextView tab_reg = in.get().findViewById(R.id.tab_login);
		assertEquals(str(R.string.register), tab_reg.getText().toString());
		assertEquals(MyApp.color(R.color.select_text), tab_reg.getCurrentTextColor());
		View rv = RegisterFragment.mAct.getView();
		type(rv, R.id.et_user, "bob@example.com");
		type(rv, R.id.et_pass, "secret12");
		type(rv, R.id.et_confirm, "secret13");
		click(rv, R.id.btn_register);
		toast(str(R.string.pass_no_compare));
		type(rv, R.id.et_confirm, "secret12");
		assertTrue(rv.findViewById(R.id.btn_register).isEnabled());
		click(rv, R.id.btn_register);
		assertTrue(AppRun.until(() -> in.get().isFinishing(), 5000));
		assertTrue(MyApp.is_from_register);
		assertEquals("6", MyApp.register_result_goods_id);
		back(in, main);
		assertFalse(MyApp.is_from_register);
		State.User u = user("bob@example.com");
		assertEquals("secret12", u.password);
		assertTrue(User.isLogin());
		assertTrue(AppRun.until(() -> AppRun.text(tab).contains("bob"), 5000));
	}

	@Test
	public void register_refuses_a_taken_email() throws Exception
	{
		synchronized (server.state)
		{
			server.state.add_user("taken@example.com", "", "secret1", "taken");
		}
		sign_in(user_tab());
		View rv = RegisterFragment.mAct.getView();
		type(rv, R.id.et_user, "taken@example.com");
		touch(rv, R.id.et_pass);
		toast("This email is already registered");
		type(rv, R.id.et_pass, "secret12");
		type(rv, R.id.et_confirm, "secret12");
		click(rv, R.id.btn_register);
		assertTrue(AppRun.until(() -> ShadowToast.shownToastCount() > 1, 5000));
		assertFalse(User.isLogin());
		assertEquals(1, server.state.users.size());
	}

	@Test
	public void phone_number_registers_then_logs_in_from_the_saved_account() throws Exception
	{
		View tab = user_tab();
		ActivityController<UserSignIn> in = sign_in(tab);
		View rv = RegisterFragment.mAct.getView();
		type(rv, R.id.et_user, "55512");
		type(rv, R.id.et_pass, "secret12");
		type(rv, R.id.et_confirm, "secret12");
		click(rv, R.id.btn_register);
		toast(str(R.string.please_input_phone_number_illegal));
		type(rv, R.id.et_user, "5551234567");
		click(rv, R.id.btn_register);
		back(in, main);
		assertEquals("5551234567", server.state.users.values().iterator().next().phone);

		User.logout();
		MyApp.ag_load_user_center = true;
		main.pause().stop().restart().resume();
		ActivityController<UserSignIn> again = sign_in(tab);
		TextView first = again.get().findViewById(R.id.tab_login);
		assertEquals(MyApp.color(R.color.select_text), first.getCurrentTextColor());
		View lv = LoginFragment.mFragment.getView();
		assertEquals("5551234567", ((TextView) lv.findViewById(R.id.et_user)).getText().toString());
		type(lv, R.id.et_password, "secret12");
		click(lv, R.id.btn_login);
		back(again, main);
		assertTrue(AppRun.until(() -> AppRun.text(tab).contains("5551234567"), 5000));
	}

	// ---- log in ----

	@Test
	public void login_by_email_shows_the_user_tab() throws Exception
	{
		synchronized (server.state)
		{
			server.state.add_user("ann@example.com", "", "secret1", "ann");
		}
		View tab = user_tab();
		assertTrue(tab.findViewById(R.id.layout_user_login).isShown());
		ActivityController<UserSignIn> in = sign_in(tab);
		click(in.get().getWindow().getDecorView(), R.id.tab_register);
		View lv = LoginFragment.mFragment.getView();
		type(lv, R.id.et_user, "ann@example.com");
		type(lv, R.id.et_password, "wrong1");
		click(lv, R.id.btn_login);
		toast(str(R.string.login_fail));
		type(lv, R.id.et_password, "secret1");
		click(lv, R.id.btn_login);
		back(in, main);
		assertTrue(AppRun.until(() -> AppRun.text(tab).contains("ann"), 5000));
		assertFalse(tab.findViewById(R.id.layout_user_login).isShown());
		assertEquals("ann@example.com", SPUtils.getString("login_email"));
	}

	// ---- social sign-in ----

	@Test
	public void social_sign_in_makes_then_finds_the_account() throws Exception
	{
		View tab = user_tab();
		ActivityController<UserSignIn> in = sign_in(tab);
		click(RegisterFragment.mAct.getView(), R.id.rl_facebook);
		assertTrue(AppRun.until(() -> in.get().isFinishing(), 5000));
		toast(str(R.string.register_success));
		assertEquals("6", MyApp.register_result_goods_id);
		back(in, main);
		assertEquals(1, server.state.users.size());
		State.User u = server.state.users.values().iterator().next();
		assertTrue(u.oauth.startsWith("facebook:"));
		assertTrue(AppRun.until(() -> AppRun.text(tab).contains("Facebook user"), 5000));

		User.logout();
		MyApp.ag_load_user_center = true;
		main.pause().stop().restart().resume();
		assertTrue(AppRun.until(() -> tab.findViewById(R.id.layout_user_login).isShown(), 5000));
		ActivityController<UserSignIn> again = sign_in(tab);
		click(again.get().getWindow().getDecorView(), R.id.tab_register);
		click(LoginFragment.mFragment.getView(), R.id.rl_facebook);
		toast(str(R.string.login_success));
		back(again, main);
		assertEquals(1, server.state.users.size());
		assertEquals(u.id, Integer.parseInt(MyApp.user.user_id()));
	}

	// ---- user tab ----

	/** The menu row that shows the text. */
	static View row(View root, String text)
	{
		View v = AppRun.find(root, text);
		while (v != null && !v.hasOnClickListeners())
			v = (View) v.getParent();
		assertNotNull("no row " + text, v);
		return v;
	}

	static String started(View v)
	{
		v.performClick();
		return next(3000).getComponent().getShortClassName().replaceAll(".*\\.", "");
	}

	@Test
	public void user_tab_logged_out_asks_to_log_in_for_account_items() throws Exception
	{
		View tab = user_tab();
		assertTrue(AppRun.until(() -> AppRun.text(tab).contains("Service centre"), 5000));
		assertEquals("UserSignIn", started(row(tab, "My wins")));
	}

	@Test
	public void user_tab_shows_the_account_and_opens_its_items() throws Exception
	{
		State.User u = AppRun.login(server, "cat@example.com", "secret1");
		u.balance = 25;
		View tab = user_tab();
		assertTrue(AppRun.until(() -> AppRun.text(tab).contains("25") && AppRun.text(tab).contains("My addresses"), 5000));
		assertTrue(AppRun.text(tab).contains("cat"));
		tab.findViewById(R.id.layout_user_proses).performClick();
		Intent i = next(3000);
		assertEquals("1", "" + i.getExtras().get("index"));
		assertEquals("Recharge", started(tab.findViewById(R.id.btn_recharge)));
		assertEquals("UserInfo", started(tab.findViewById(R.id.layout_user)));
		assertEquals("UserAddressList", started(row(tab, "My addresses")));
		row(tab, "Service centre").performClick();
		assertEquals("/customer_service_center.html", next(3000).getStringExtra("url"));
		// A refresh that cannot reach the server keeps the account shown.
		server.stop();
		MessagesTest.pull_down(tab.findViewById(R.id.pull_refresh_scrollview));
		AppRun.until(() -> false, 1500);
		assertTrue(AppRun.text(tab).contains("cat"));
	}

	// ---- profile ----

	static View decor(ActivityController<?> c)
	{
		return c.get().getWindow().getDecorView();
	}

	static void pick(int item)
	{
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		((ViewGroup) d.findViewById(R.id.layout_items)).getChildAt(item).performClick();
		AppRun.until(() -> false, 200);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void profile_edits_the_nickname_and_uploads_a_cropped_avatar() throws Exception
	{
		State.User u = AppRun.login(server, "dan@example.com", "secret1");
		View tab = user_tab();
		tab.findViewById(R.id.layout_user).performClick();
		ActivityController<UserInfo> info = open(main);
		assertTrue(AppRun.until(() -> AppRun.text(info.get()).contains("dan"), 5000));
		assertFalse(AppRun.text(info.get()).contains("null"));
		click(decor(info), R.id.layout_user_name);
		ActivityController<UserInfoData> data = open(info);
		type(decor(data), R.id.et_txt, " ");
		click(decor(data), R.id.action);
		toast(str(R.string.please_input_nickname));
		type(decor(data), R.id.et_txt, "Danny");
		click(decor(data), R.id.action);
		back(data, info);
		assertEquals("Danny", u.nickname);
		assertTrue(AppRun.until(() -> AppRun.text(info.get()).contains("Danny"), 5000));
		click(decor(info), R.id.layout_user_phone);
		ActivityController<UserInfoData> phone = open(info);
		assertEquals("", ((TextView) decor(phone).findViewById(R.id.et_txt)).getText().toString());
		phone.get().finish();
		back(phone, info);

		click(decor(info), R.id.layout_user_info);
		pick(1);
		ShadowActivity.IntentForResult cam = shadowOf(info.get()).getNextStartedActivityForResult();
		Uri out = cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		FileOutputStream f = new FileOutputStream(out.getPath());
		assertTrue(Bitmap.createBitmap(600, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, f));
		f.close();
		shadowOf(info.get()).receiveResult(cam.intent, Activity.RESULT_OK, new Intent());
		ShadowActivity.IntentForResult crop = shadowOf(info.get()).getNextStartedActivityForResult();
		ActivityController<FilePhotoClip> clip = Robolectric.buildActivity(FilePhotoClip.class, crop.intent).setup();
		click(decor(clip), R.id.btn_clip);
		assertTrue(clip.get().isFinishing());
		shadowOf(info.get()).receiveResult(crop.intent, shadowOf(clip.get()).getResultCode(), shadowOf(clip.get()).getResultIntent());
		toast(str(R.string.touxiang_upload_success));
		assertTrue(u.avatar.endsWith(".jpg"));
		byte[] jpg = java.nio.file.Files.readAllBytes(new File(server.state.upload_dir, u.avatar.replaceAll(".*/", "")).toPath());
		assertEquals(0xD8, jpg[1] & 0xFF);
		assertEquals(u.avatar, MyApp.user.str("avatar"));
	}

	@Test
	public void bind_phone_checks_the_sms_code() throws Exception
	{
		State.User u = AppRun.login(server, "eve@example.com", "secret1");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), BuySuccessTip.class).putExtra("query_key", "q").putExtra("order_buy_count", "1");
		ActivityController<BuySuccessTip> tip = Robolectric.buildActivity(BuySuccessTip.class, i).setup();
		click(decor(tip), R.id.btn_band_mobile);
		ActivityController<UserInfoMobile> mob = open(tip);
		type(decor(mob), R.id.et_mobile, "5550001234");
		click(decor(mob), R.id.btn_get_code);
		toast(str(R.string.sended_verify_code));
		String code = server.state.part(AccountsState.class).sms.get("5550001234");
		type(decor(mob), R.id.et_sms_code, code.equals("111111") ? "222222" : "111111");
		click(decor(mob), R.id.action);
		toast("Wrong verification code");
		type(decor(mob), R.id.et_sms_code, code);
		click(decor(mob), R.id.action);
		assertTrue(AppRun.until(() -> mob.get().isFinishing(), 5000));
		assertEquals("5550001234", u.notify_phone);
	}

	// ---- settings ----

	@Test
	public void settings_pages_version_cache_and_logout() throws Exception
	{
		AppRun.login(server, "fay@example.com", "secret1");
		View tab = user_tab();
		click(tab, R.id.action);
		ActivityController<UserSetup> set = open(main);
		View v = decor(set);
		v.findViewById(R.id.layout_faq).performClick();
		assertEquals("/faq.html", next(3000).getStringExtra("web_url"));
		v.findViewById(R.id.layout_about).performClick();
		assertEquals("/about.html", next(3000).getStringExtra("web_url"));
		synchronized (server.state)
		{
			server.state.seed.getJSONObject("config").put("latest_version", MyApp.VERSION);
		}
		click(v, R.id.layout_check_version);
		toast(str(R.string.cur_high_version));
		synchronized (server.state)
		{
			server.state.seed.getJSONObject("config").put("latest_version", MyApp.VERSION + 1);
		}
		click(v, R.id.layout_check_version);
		assertTrue(AppRun.until(() -> ShadowDialog.getLatestDialog() != null
				&& AppRun.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("New version " + (MyApp.VERSION + 1)), 5000));
		ShadowDialog.getLatestDialog().dismiss();
		click(v, R.id.layout_clear_cache);
		toast(str(R.string.clean_success));
		assertTrue(User.isLogin());
		click(v, R.id.btn_logout);
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layout_btns)).getChildAt(0).performClick();
		assertTrue(AppRun.until(() -> !User.isLogin(), 3000));
		back(set, main);
		assertTrue(AppRun.until(() -> tab.findViewById(R.id.layout_user_login).isShown(), 5000));
	}

	@Test
	public void language_item_switches_and_keeps_the_language() throws Exception
	{
		View tab = user_tab();
		assertTrue(AppRun.until(() -> AppRun.text(tab).contains("Language"), 5000));
		row(tab, "Language").performClick();
		pick(1);
		assertEquals("zh", LanguageUtils.getLanguage(""));
		assertEquals("zh", RuntimeEnvironment.getApplication().getResources().getConfiguration().locale.getLanguage());
		LanguageUtils.language(RuntimeEnvironment.getApplication(), "en");
		AppRun.launch(Index.class, null);
		assertEquals("zh", RuntimeEnvironment.getApplication().getResources().getConfiguration().locale.getLanguage());
		row(tab, "Language").performClick();
		pick(0);
		assertEquals("en", RuntimeEnvironment.getApplication().getResources().getConfiguration().locale.getLanguage());
	}
}
