/*
 * Robolectric tests of the prize shows: the user's own show list and praise, a show's detail,
 * posting a show with album and camera photos, sharing to several platforms, and the show feeds.
 * Native graphics mode lets JPEG files be written and their real sizes read back. win sells a
 * period out to one user and marks the win ready for a show, and show adds a show record to the
 * stub state; both work under the state's lock. Media answers media-store queries from rows the
 * test adds, and the list, row, dialog and started helpers find views and started activities the
 * way a user would reach them.
 */
package net.us.goldrushgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import com.appsflyer.AppsFlyerLib;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import net.us.goldrushgo.activity.FilePhotoList;
import net.us.goldrushgo.activity.Main;
import net.us.goldrushgo.activity.ShareHelperActivity;
import net.us.goldrushgo.activity.ShowPrize;
import net.us.goldrushgo.activity.ShowPrizeDetail;
import net.us.goldrushgo.activity.ShowPrizePost;
import net.us.goldrushgo.activity.UserShowPrize;
import net.us.goldrushgo.activity.UserWinHistory;
import net.us.goldrushgo.common.ConstData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.HistoryState;
import stubs.server.ShowsState;
import stubs.server.State;

/** Show feeds and praise, show detail, posting a show, sharing it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowsTest extends AppRun
{
	State st;
	/**
	 * The shows part of the same server state, read once per test from st.
	 */
	ShowsState ss;

	@Before
	public void start()
	{
		st = server.state;
		ss = st.part(ShowsState.class);
	}

	/** A period of the goods bought out by the user and drawn, its win ready for a show (status 5). */
	State.Period win(State.User u, int goods)
	{
		synchronized (st)
		{
			// With a countdown of 0, the tick below draws the period as soon as it is sold out.
			st.countdown_sec = 0;
			State.Period p = st.current(goods);
			// Buying the whole pool makes u the only buyer, and so the winner.
			st.buy(p, u, p.pool.size());
			st.tick();
			// Status 5 is set both on the show state and on the delivery record, which lets My
			// wins offer its "Post a show" button.
			ss.win_status.put(p.prize_id, 5);
			st.part(HistoryState.class).delivery(st, p).status = 5;
			return p;
		}
	}

	ShowsState.Show show(State.User u, State.Period p, String content, String... images)
	{
		synchronized (st)
		{
			ShowsState.Show sh = new ShowsState.Show();
			// Ids run from 100 upward in insertion order.
			sh.id = 100 + ss.shows.size();
			sh.user_id = u.id;
			sh.prize_id = p.prize_id;
			sh.title = "Won";
			sh.content = content;
			sh.time = System.currentTimeMillis();
			for (String i : images)
				sh.images.add(i);
			ss.shows.add(sh);
			// Posting a show moves the win to status 6, which the posting test checks as well.
			ss.win_status.put(p.prize_id, 6);
			return sh;
		}
	}

	static void click_text(Activity a, String text)
	{
		click_text(a.getWindow().getDecorView(), text);
	}

	/** Clicks the shown text, or the nearest parent that takes clicks. */
	static void click_text(View root, String text)
	{
		View v = AppRun.find(root, text);
		if (v == null)
			throw new AssertionError("not shown: " + text + " in\n" + AppRun.text(root));
		// Stops at the first ancestor with a listener, or at the top when the parent is no longer
		// a View.
		while (!v.hasOnClickListeners() && v.getParent() instanceof View)
			v = (View) v.getParent();
		v.performClick();
	}

	static boolean toast(String text)
	{
		return text.equals(ShadowToast.getTextOfLatestToast());
	}

	Main main;

	/** Starts the app as a returning user and logs in through the app's own call. */
	State.User start_as(String email)
	{
		main = AppRun.main();
		return AppRun.login(server, email, "secret1");
	}

	/** The user tab, then its "My shows" item. */
	UserShowPrize my_shows()
	{
		main.findViewById(R.id.footmenu_5).performClick();
		AppRun.until(() -> AppRun.find(main.getWindow().getDecorView(), "My shows") != null, 5000);
		click_text(main, "My shows");
		return AppRun.follow(5000);
	}

	static File jpeg(File f, int w, int h) throws Exception
	{
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f;
	}

	static int[] size(File f)
	{
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), o);
		return new int[] { o.outWidth, o.outHeight };
	}

	static ListView list(Activity a)
	{
		return ((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	static View row(Activity a, int pos)
	{
		ListView lv = list(a);
		// The child index is the adapter position plus the header count minus the first visible
		// position; position 0 with one header and nothing scrolled is child 1.
		return lv.getChildAt(pos + lv.getHeaderViewsCount() - lv.getFirstVisiblePosition());
	}

	static void click_row(Activity a, int pos)
	{
		ListView lv = list(a);
		// The position handed to performItemClick includes the headers, as a real tap's would.
		lv.performItemClick(row(a, pos), pos + lv.getHeaderViewsCount(), 0);
	}

	static Dialog dialog()
	{
		AppRun.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
		// Returns the latest dialog even if it never showed within the wait.
		return ShadowDialog.getLatestDialog();
	}

	/** The activity the screen started for a result, as the system would open it. */
	static ShadowActivity.IntentForResult started(Activity from)
	{
		ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[1];
		// The result is stored through a one-element array because the lambda can only use
		// effectively final locals.
		AppRun.until(() -> (r[0] = shadowOf(from).getNextStartedActivityForResult()) != null, 5000);
		// The same start is also taken off the application's queue, so it is not read again as a
		// later started activity.
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return r[0];
	}

	/** The device's media store: the images the test put there. */
	public static class Media extends ContentProvider
	{
		/**
		 * Static, so rows added by one test stay for later tests; the columns are the file path
		 * and its MIME type.
		 */
		static MatrixCursor rows = new MatrixCursor(new String[] { "_data", "mime_type" });

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			MatrixCursor c = new MatrixCursor(new String[] { "_data" });
			for (rows.moveToFirst(); !rows.isAfterLast(); rows.moveToNext())
				if (args == null || rows.getString(1).equals(args[0]))
					c.addRow(new Object[] { rows.getString(0) });
			return c;
		}

		public String getType(Uri uri)
		{
			return null;
		}

		public Uri insert(Uri uri, ContentValues v)
		{
			return null;
		}

		public int delete(Uri uri, String s, String[] a)
		{
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a)
		{
			return 0;
		}
	}

	@Test
	public void my_shows_from_user_tab_and_praise_counted_once()
	{
		State.User ann = start_as("ann@example.com");
		State.User bob;
		synchronized (st)
		{
			bob = st.add_user("bob@example.com", "", "secret2", "bob");
		}
		// Each win uses different goods, so ann's and bob's shows belong to different prizes.
		ShowsState.Show mine = show(ann, win(ann, 1), "My new phone works great");
		show(bob, win(bob, 2), "Tablet arrived today");
		UserShowPrize list = my_shows();
		assertTrue(AppRun.until(() -> AppRun.text(list).contains("My new phone works great"), 5000));
		assertFalse(AppRun.text(list).contains("Tablet arrived today"));

		list.findViewById(R.id.layout_good_count).performClick();
		assertTrue(AppRun.until(() -> toast("Liked"), 5000));
		assertEquals("1", AppRun.text(list.findViewById(R.id.tv_good_count)).trim());
		ShadowToast.reset();
		list.findViewById(R.id.layout_good_count).performClick();
		// A second praise is refused, and the show keeps a single praise.
		assertTrue(AppRun.until(() -> toast("You have already praised this show"), 5000));
		assertEquals(1, mine.praised.size());
	}

	@Test
	public void show_detail_from_my_shows() throws Exception
	{
		State.User ann = start_as("ann@example.com");
		// One wide (60x30) and one tall (30x60) image, so the detail must scale their heights
		// differently.
		jpeg(new File(st.upload_dir, "a.jpg"), 60, 30);
		jpeg(new File(st.upload_dir, "b.jpg"), 30, 60);
		State.Period p = win(ann, 1);
		show(ann, p, "Two photos of my phone", server.base() + "/uploads/a.jpg", server.base() + "/uploads/b.jpg");
		UserShowPrize list = my_shows();
		AppRun.until(() -> AppRun.text(list).contains("Two photos of my phone"), 5000);
		click_row(list, 0);
		ShowPrizeDetail detail = AppRun.follow(5000);
		assertTrue(AppRun.until(() -> detail.findViewById(R.id.img_2).getLayoutParams().height > 0, 5000));
		String shown = AppRun.text(detail);
		assertTrue(shown, shown.contains("Two photos of my phone") && shown.contains("ann") && shown.contains("Period 1 Smart phone X"));
		int w = detail.findViewById(R.id.img_1).getLayoutParams().width;
		// With both widths equal, the heights follow each image's ratio: w / 2 for the wide one
		// and w * 2 for the tall one.
		assertEquals(w / 2, detail.findViewById(R.id.img_1).getLayoutParams().height);
		assertEquals(w * 2, detail.findViewById(R.id.img_2).getLayoutParams().height);
		// Only two images, so the third slot is hidden.
		assertEquals(View.GONE, detail.findViewById(R.id.img_3).getVisibility());

		String luck = "" + p.luck_num, count = p.buys.get(0).count + " entries";
		assertTrue(AppRun.until(() -> AppRun.text(detail.findViewById(R.id.tv_lucknum)).trim().equals(luck), 5000));
		assertEquals(count, AppRun.text(detail.findViewById(R.id.tv_buy_count)).trim());
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(p.draw_at), AppRun.text(detail.findViewById(R.id.tv_time)).trim());
		detail.findViewById(R.id.btn_to_prize).performClick();
		assertTrue(AppRun.until(() -> AppRun.text(dialog().getWindow().getDecorView()).contains("This period: " + count), 5000));
		View nums = dialog().getWindow().getDecorView();
		assertEquals(android.graphics.Color.RED, ((TextView) AppRun.find(nums, luck)).getCurrentTextColor());
		// Picks another of ann's numbers: her second if her first is the lucky number, otherwise
		// her first.
		String other = "" + p.buys.get(0).nums.get(p.buys.get(0).nums.get(0) == p.luck_num ? 1 : 0);
		assertTrue(android.graphics.Color.RED != ((TextView) AppRun.find(nums, other)).getCurrentTextColor());
		ShadowDialog.getLatestDialog().dismiss();

		detail.findViewById(R.id.layout_good_count).performClick();
		assertTrue(AppRun.until(() -> "1".equals(AppRun.text(detail.findViewById(R.id.tv_good_count)).trim()), 5000));
	}

	/** The user tab, My wins, then the delivered win's "Post a show" button. */
	ShowPrizePost post_screen()
	{
		main.findViewById(R.id.footmenu_5).performClick();
		AppRun.until(() -> AppRun.find(main.getWindow().getDecorView(), "My wins") != null, 5000);
		click_text(main, "My wins");
		UserWinHistory wins = AppRun.follow(5000);
		assertTrue(AppRun.until(() -> row(wins, 0) != null && AppRun.find(row(wins, 0), "Post a show") != null, 5000));
		click_text(row(wins, 0), "Post a show");
		return AppRun.follow(5000);
	}

	void add_photo(ShowPrizePost post, String how)
	{
		post.findViewById(R.id.btn_select_photo).performClick();
		click_text(dialog().getWindow().getDecorView(), how);
	}

	@Test
	public void post_a_show_with_album_and_camera_photos() throws Exception
	{
		State.User ann = start_as("ann@example.com");
		State.Period p = win(ann, 1);
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM");
		dir.mkdirs();
		// Two JPEGs are listed as image/jpeg; the PNG row points to a file that is never written.
		Media.rows.addRow(new Object[] { jpeg(new File(dir, "wide.jpg"), 80, 40).getPath(), "image/jpeg" });
		Media.rows.addRow(new Object[] { jpeg(new File(dir, "square.jpg"), 50, 50).getPath(), "image/jpeg" });
		Media.rows.addRow(new Object[] { new File(dir, "other.png").getPath(), "image/png" });
		// Registers Media under the media store's authority, so the album's queries reach it.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		ShowPrizePost post = post_screen();

		add_photo(post, "Choose from album");
		ShadowActivity.IntentForResult pick = started(post);
		FilePhotoList photos = AppRun.launch(FilePhotoList.class, pick.intent);
		assertTrue(AppRun.until(() -> list(photos).getChildCount() >= 2 && row(photos, 1) != null, 5000));
		click_row(photos, 0);
		click_row(photos, 1);
		assertTrue(AppRun.text(photos).contains("2 selected"));
		row(photos, 0).findViewById(R.id.rotate_1).performClick();
		// Rotating the 80x40 picture rewrites the file on disk, so its width becomes 40.
		assertTrue(AppRun.until(() -> size(new File(dir, "wide.jpg"))[0] == 40, 5000));
		photos.findViewById(R.id.back).performClick();
		assertTrue(photos.isFinishing());
		// The picker's result is handed back to the post screen by hand, since no system returns
		// it here.
		shadowOf(post).receiveResult(pick.intent, shadowOf(photos).getResultCode(), shadowOf(photos).getResultIntent());
		ViewGroup rows = post.findViewById(R.id.attachements);
		assertEquals(2, rows.getChildCount());

		add_photo(post, "Take a photo");
		ShadowActivity.IntentForResult camera = started(post);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The test writes a 20x20 JPEG to the path the camera intent asked for, as a camera app
		// would.
		jpeg(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 20, 20);
		shadowOf(post).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertEquals(3, rows.getChildCount());
		// The camera photo is the third row; deleting it needs the OK in a confirm dialog.
		rows.getChildAt(2).findViewById(R.id.delete).performClick();
		click_text(dialog().getWindow().getDecorView(), "OK");
		AppRun.until(() -> rows.getChildCount() == 2, 5000);
		assertEquals(2, rows.getChildCount());

		((EditText) post.findViewById(R.id.et_title)).setText("My phone");
		post.findViewById(R.id.action).performClick();
		// A title alone is refused; the body is required.
		assertTrue(toast("Please write a few words"));
		((EditText) post.findViewById(R.id.et_body)).setText("It came in two days");
		post.findViewById(R.id.action).performClick();
		assertTrue(AppRun.until(() -> toast("Posted"), 10000));
		assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
		assertTrue(post.isFinishing());

		ShowsState.Show sh = ss.shows.get(0);
		assertEquals(1, ss.shows.size());
		assertEquals("It came in two days", sh.content);
		assertEquals(6, ss.status(p.prize_id));
		assertEquals(2, sh.images.size());
		// The uploaded file is found by the last path segment of the show's image URL.
		File first = new File(st.upload_dir, sh.images.get(0).substring(sh.images.get(0).lastIndexOf('/') + 1));
		assertEquals(40, size(first)[0]);
		// 40x80 shows that the rotated album photo is the one uploaded.
		assertEquals(80, size(first)[1]);
	}

	@Test
	public void share_a_show_from_my_shows()
	{
		State.User ann = start_as("ann@example.com");
		show(ann, win(ann, 1), "Share me");
		UserShowPrize list = my_shows();
		AppRun.until(() -> AppRun.text(list).contains("Share me"), 5000);
		// Events are cleared so only the share's own event is matched.
		AppsFlyerLib.events.clear();
		list.findViewById(R.id.layout_share).performClick();
		ShareHelperActivity share = AppRun.follow(5000);
		click_text(dialog().getWindow().getDecorView(), "Twitter");
		assertTrue(AppRun.until(() -> share.isFinishing(), 5000));
		assertTrue(toast("Shared"));
		assertTrue(AppsFlyerLib.events.toString(), AppsFlyerLib.events.toString().matches(".*SHARE_SUCCESS \\{.*channel_id=tw.*"));
	}

	@Test
	public void feeds_by_goods_and_of_all_shows_newest_first()
	{
		State.User ann = start_as("ann@example.com");
		State.User bob;
		synchronized (st)
		{
			bob = st.add_user("bob@example.com", "", "secret2", "bob");
		}
		show(ann, win(ann, 1), "Phone show");
		// Bob's show is added later with a later time, so it comes first in the newest-first feed.
		show(bob, win(bob, 2), "Tablet show");
		// PrizeDetail's show button for goods 2
		ConstData.page_to_show_prize_by_goods(main, "2");
		ShowPrize by_goods = AppRun.follow(5000);
		assertTrue(AppRun.until(() -> AppRun.text(by_goods).contains("Tablet show"), 5000));
		assertFalse(AppRun.text(by_goods).contains("Phone show"));
		// a home icon names the activity without goods
		main.startActivity(new Intent(main, ShowPrize.class));
		ShowPrize all = AppRun.follow(5000);
		assertTrue(AppRun.until(() -> AppRun.text(all).contains("Phone show"), 5000));
		assertTrue(AppRun.text(all).indexOf("Tablet show") < AppRun.text(all).indexOf("Phone show"));
	}

	ShareHelperActivity share_to(UserShowPrize list, String platform)
	{
		// Events and toasts are cleared before each share, so each check sees only that platform's
		// result.
		AppsFlyerLib.events.clear();
		ShadowToast.reset();
		list.findViewById(R.id.layout_share).performClick();
		ShareHelperActivity share = AppRun.follow(5000);
		click_text(dialog().getWindow().getDecorView(), platform);
		assertTrue(platform, AppRun.until(() -> share.isFinishing(), 5000));
		return share;
	}

	@Test
	public void share_through_facebook_instagram_a_missing_app_and_no_server()
	{
		State.User ann = start_as("ann@example.com");
		show(ann, win(ann, 1), "Share me");
		UserShowPrize list = my_shows();
		AppRun.until(() -> AppRun.text(list).contains("Share me"), 5000);
		share_to(list, "Facebook");
		assertTrue(toast("Shared"));
		assertTrue(AppsFlyerLib.events.toString().matches(".*SHARE_SUCCESS \\{.*channel_id=fb.*"));
		share_to(list, "Google+");
		assertTrue(toast("Google+ is not installed"));
		PackageInfo instagram = new PackageInfo();
		instagram.packageName = "com.instagram.android";
		instagram.applicationInfo = new android.content.pm.ApplicationInfo();
		instagram.applicationInfo.packageName = instagram.packageName;
		// Registering the Instagram package with the shadow package manager lets that share go
		// ahead.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(instagram);
		share_to(list, "Instagram");
		assertTrue(AppsFlyerLib.events.toString().matches(".*SHARE_SUCCESS \\{.*channel_id=ig.*"));
		// With the server stopped, the Twitter share still closes the helper but records no
		// success event.
		server.stop();
		share_to(list, "Twitter");
		assertTrue(AppsFlyerLib.events.isEmpty());
	}
}
