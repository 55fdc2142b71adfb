package net.us.goldrushgo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import net.us.goldrushgo.activity.Index;
import net.us.goldrushgo.activity.Welcome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.StubServer;

/**
 * The start (README): runs the replacement server, points the app at it, launches the launcher
 * activity with its permissions granted, waits past the splash to the first screen a new user sees,
 * writes its PNG to target/start.png and prints its text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		StubServer server = AppRun.server();
		System.out.println("replacement server at " + server.base());
		AppRun.grant();
		AppRun.launch(Index.class, null);
		Welcome first = AppRun.follow(5000);
		AppRun.until(() -> false, 500);
		View root = first.getWindow().getDecorView();
		Bitmap png = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(png));
		FileOutputStream out = new FileOutputStream("target/start.png");
		png.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("first screen: " + first.getClass().getSimpleName() + " (PNG: target/start.png)");
		StringBuilder text = new StringBuilder();
		AppRun.collect(root, text, true);
		System.out.println(text);
		server.stop();
	}
}
