package net.us.goldrushgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import net.us.goldrushgo.activity.Index;
import net.us.goldrushgo.activity.Main;
import net.us.goldrushgo.activity.Welcome;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.server.UpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


/** Launch (copyright, refusal), the first-run guide and the main shell. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest extends AppRun
{
	static String dialog_text()
	{
		Dialog d = ShadowDialog.getLatestDialog();
		// Gives an empty string when no dialog exists or the latest one is dismissed, so callers
		// can poll until it is non-empty.
		return d == null || !d.isShowing() ? "" : AppRun.text(d.getWindow().getDecorView());
	}

	/** Loads the server's settings as an earlier run of the app did. */
	void load_config()
	{
		MyApp.app_config();
		assertTrue(AppRun.until(() -> !MyApp.sys_data.str("copyright").isEmpty(), 5000));
	}

	@Test
	public void splash_shows_copyright_from_settings()
	{
		load_config();
		// The stored settings keep the server setting after a config load, for the next start.
		assertEquals(server.api_url(), com.rentenix.Json.parse(MyApp.get_data("sys")).str("api_url"));
		AppRun.grant();
		Index index = AppRun.launch(Index.class, null);
		assertEquals("Copyright 2026 Prize Draw", ((TextView) index.findViewById(R.id.tv_copyright)).getText().toString());
	}

	@Test
	public void refused_permissions_show_close_app_dialog()
	{
		Index index = AppRun.launch(Index.class, null);
		// The request code of the activity's last permission request is reused, with both
		// permissions denied.
		index.onRequestPermissionsResult(shadowOf(index).getLastRequestedPermission().requestCode, AppRun.PERMISSIONS,
				new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
		AppRun.until(() -> !dialog_text().isEmpty(), 2000);
		assertTrue(dialog_text().contains(MyApp.getResString(R.string.close_app)));
		// The refusal only shows the dialog; the launch screen stays open.
		assertTrue(!index.isFinishing());
	}

	@Test
	public void guide_pages_then_main()
	{
		AppRun.grant();
		Index index = AppRun.launch(Index.class, null);
		Welcome welcome = AppRun.follow(5000);
		assertTrue(index.isFinishing());
		// Launch registers exactly one device with the server.
		assertTrue(AppRun.until(() -> server.state.stat_devices.size() == 1, 5000));
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.whatsnew_viewpager);
		// Two next clicks move the pager from page 0 to 1 and then to 2; each waits until the page
		// after it has been built.
		for (int page = 0; page < 2; page++)
		{
			final int next = page + 1;
			AppRun.until(() -> pager.getChildCount() > next, 2000);
			pager.getChildAt(page).findViewById(R.id.btn_next).performClick();
			assertEquals(page + 1, pager.getCurrentItem());
		}
		// Back asks first; staying keeps the guide.
		welcome.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(dialog_text().contains(MyApp.getResString(R.string.splash_dialog_tip)));
		welcome.dialog_btn_onclick(0, 0, new com.rentenix.Json());
		// The pager drops page 0 once page 2 shows; the last child added is the last page.
		pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.btn_next).performClick();
		Main main = AppRun.follow(5000);
		// Main is started with "true" in app_first_open after the guide.
		assertEquals("true", main.getIntent().getStringExtra("app_first_open"));
		assertTrue(!MyApp.isShowWelcome());
	}

	@Test
	public void tabs_badge_and_back()
	{
		Main main = AppRun.main();
		ViewPager pager = (ViewPager) main.findViewById(R.id.container);
		int[] tabs = { R.id.footmenu_1, R.id.footmenu_2, R.id.footmenu_3, R.id.footmenu_4, R.id.footmenu_5 };
		// Clicking the tabs from last to first changes the page on every click, so each assert
		// checks a real switch.
		for (int i = tabs.length - 1; i >= 0; i--)
		{
			main.findViewById(tabs[i]).performClick();
			assertEquals(i, pager.getCurrentItem());
		}
		Main.shopcart_tip(3);
		TextView badge = (TextView) main.findViewById(R.id.footmenu_shopcart_tip_num);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("3", badge.getText().toString());
		// A count of 0 hides the badge.
		Main.shopcart_tip(0);
		assertTrue(badge.getVisibility() != View.VISIBLE);

		// Back on a first start shows the leave dialog and keeps the app open.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNotNull(ShadowDialog.getLatestDialog());
		assertTrue(!main.isFinishing());
		// Its feedback reaches the server.
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.app_leave_dialog_content)).setText("More phones please");
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_submit).performClick();
		assertTrue(AppRun.until(() -> server.state.feedback.size() == 1, 5000));
		assertEquals("More phones please", server.state.feedback.get(0).optString("detail"));
	}

	@Test
	public void push_message_raises_the_unread_dot()
	{
		AppRun.login(server, "pia@example.com", "secret1");
		// The broadcast carries the app's package as its category, which is how it reaches the
		// app's receiver.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory("net.us.goldrushgo"));
		shadowOf(Looper.getMainLooper()).idle();
		Main main = AppRun.main();
		assertEquals(View.VISIBLE, main.findViewById(R.id.action_tip_small).getVisibility());
		// With the dot and the cart badge shown, the five tabs still share the bar's width.
		Main.shopcart_tip(3);
		shadowOf(Looper.getMainLooper()).idle();
		View bar = main.findViewById(R.id.foot_menu_btn);
		for (int id : new int[] { R.id.footmenu_1, R.id.footmenu_2, R.id.footmenu_3, R.id.footmenu_4, R.id.footmenu_5 })
			assertEquals(bar.getWidth() / 5, main.findViewById(id).getWidth());
	}

	@Test
	public void newer_version_prompts_update_downloads_and_force_turns_cancel_into_exit() throws Exception
	{
		// A version one above the app's and force_update are put in the seed before the settings
		// load, so Main shows the update dialog at once.
		server.state.seed.getJSONObject("config").put("latest_version", MyApp.VERSION + 1).put("force_update", true);
		load_config();
		Main main = AppRun.main();
		String text = dialog_text();
		assertTrue(text, text.contains(MyApp.getResString(R.string.btn_exit)));
		Dialog d = ShadowDialog.getLatestDialog();
		View update = d.findViewById(R.id.layout_btns);
		((android.view.ViewGroup) update).getChildAt(0).performClick();
		Intent service;
		// Services started earlier are skipped until the update service turns up.
		do
			service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (!service.getComponent().getClassName().equals(UpdateService.class.getName()));
		assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
		assertEquals(server.base() + "/download/app-release.apk", service.getStringExtra("url"));
		// The update service downloads the file, then asks to install it.
		org.robolectric.Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
		Intent install = null;
		// Polls for up to 8 s of wall time, 100 ms a round through an until whose condition is
		// never true, and keeps the first VIEW intent.
		for (long end = System.currentTimeMillis() + 8000; install == null && System.currentTimeMillis() < end;)
		{
			AppRun.until(() -> false, 100);
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && Intent.ACTION_VIEW.equals(next.getAction()))
				install = next;
		}
		assertEquals("application/vnd.android.package-archive", install.getType());
		java.io.File apk = new java.io.File(install.getData().getPath());
		// The downloaded file must match the stub server's APK byte for byte.
		assertTrue(java.util.Arrays.equals(stubs.server.ApiBackground.apk(), java.nio.file.Files.readAllBytes(apk.toPath())));
		((android.view.ViewGroup) update).getChildAt(1).performClick();
		assertTrue(MyApp.isProgramExit);
		assertTrue(main.isFinishing());
	}
}
