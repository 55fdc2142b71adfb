package net.us.goldrushgo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.appsflyer.AppsFlyerLib;
import com.umeng.analytics.MobclickAgent;

import net.us.goldrushgo.activity.Main;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.server.RpServer;
import net.us.goldrushgo.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ApiBackground;
import stubs.server.State;

/** RpServer (marquee draws, event upload, boot start) and events. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest extends AppRun
{
	/** Runs the next RpServer start the app asked for, as the system would. */
	static void run_started_rp_server()
	{
		Intent i;
		do
			i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (!i.getComponent().getClassName().equals(RpServer.class.getName()));
		Robolectric.buildService(RpServer.class, i).create().startCommand(0, 1);
	}

	/** Two periods sold out and drawn, bought by two users. */
	void two_draws()
	{
		synchronized (server.state)
		{
			State st = server.state;
			st.countdown_sec = 0;
			State.User ann = st.add_user("ann@example.com", "", "secret1", "Ann");
			State.User bob = st.add_user("bob@example.com", "", "secret1", "Bob");
			for (int g : new int[] { 5, 6 })
			{
				State.Period p = st.current(g);
				st.buy(p, ann, p.price - 2);
				st.buy(p, g == 5 ? ann : bob, 2);
			}
			st.tick();
		}
	}

	@Test
	public void rp_server_fetches_draws_for_the_home_marquee_and_uploads_event_counts()
	{
		two_draws();
		Main main = AppRun.main();
		// The launch's events are logged by worker threads; the upload starts once they are in.
		assertTrue(AppRun.until(() -> FileUtils.readLine("event") != null && FileUtils.readLine("event").contains("ACTIVE"), 5000));
		AppRun.until(() -> false, 500);
		run_started_rp_server();
		assertTrue(AppRun.until(() -> MyApp.get_data("horn").contains("prize_title"), 5000));
		assertTrue(MyApp.get_data("hornId").contains("\"id\""));
		// The home tab's marquee shows the fetched winners.
		assertTrue(AppRun.until(() -> AppRun.text(main.findViewById(R.id.tv_horn_info)).matches("(?s)Congratulations (Ann|Bob) \\d+ entries won .*"), 20000));
		// The stat server got the local counts, and the local log was cleared.
		assertTrue(AppRun.until(() -> server.state.part(ApiBackground.Events.class).counts.containsKey("OPEN_APP"), 5000));
		assertTrue(AppRun.until(() -> FileUtils.readLine("event") == null, 5000));
	}

	@Test
	public void boot_starts_the_servers_and_events_reach_the_analytics_and_log()
	{
		AppRun.grant();
		MyApp.init();
		// The manifest's receiver gets the boot broadcast and starts the servers.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppRun.until(() -> false, 200);
		run_started_rp_server();
		net.us.goldrushgo.common.OtherSDK.event(RuntimeEnvironment.getApplication(), "UNIT_EVENT", null);
		assertTrue(MobclickAgent.events.contains("UNIT_EVENT"));
		assertTrue(AppsFlyerLib.events.toString().contains("UNIT_EVENT"));
		assertTrue(AppRun.until(() -> FileUtils.readLine("event") != null && FileUtils.readLine("event").contains("UNIT_EVENT"), 5000));
		// The next start finds the stat server out of reach: the counts stay for a later upload.
		MyApp.sys_data.set("stat_url", "http://127.0.0.1:1");
		Robolectric.buildService(RpServer.class).create().startCommand(0, 2);
		AppRun.until(() -> false, 1000);
		assertTrue(FileUtils.readLine("event") != null && FileUtils.readLine("event").contains("UNIT_EVENT"));
	}
}
