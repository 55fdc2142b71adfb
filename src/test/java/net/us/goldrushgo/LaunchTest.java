package net.us.goldrushgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.us.goldrushgo.activity.Index;
import net.us.goldrushgo.activity.Main;
import net.us.goldrushgo.activity.Welcome;
import net.us.goldrushgo.common.MyApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/** J1 launch and J2 the first-run guide, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	StubServer server;

	@Before
	public void start()
	{
		server = AppRun.server();
	}

	@After
	public void stop()
	{
		server.stop();
	}

	@Test
	public void granted_launch_reports_install_and_opens_welcome()
	{
		AppRun.grant();
		Index index = AppRun.launch(Index.class, null);
		Welcome welcome = AppRun.follow(5000);
		assertTrue(index.isFinishing());
		assertTrue(AppRun.until(() -> server.state.stat_devices.size() == 1, 5000));
		assertTrue(AppRun.text(welcome).length() > 0);
	}

	@Test
	public void returning_user_opens_main()
	{
		Main main = AppRun.main();
		assertTrue(main.findViewById(R.id.container) != null);
	}
}
