/*
 * Static device helpers: network state, a stable device id, screen and status bar sizes, cache
 * clearing, opening a file in a matching app and sharing text through a chooser. Screen width and
 * height are the shorter and longer sides, so they don't swap on rotation.
 */
package com.rentenix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * Device and system helpers.
 */
public class SysAction
{
	/**
	 * True when a connected network is reported; also true when the state cannot be read.
	 */
	public static boolean networkAvailable(Context context)
	{
		try
		{
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		}
		catch (Exception e)
		{
			return true;
		}
	}

	/**
	 * ANDROID_ID, or a random id kept in preferences when there is none.
	 */
	public static String getDeviceID(Context context)
	{
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// When ANDROID_ID is missing, a dash-free UUID is made once and stored under device_id in
		// the private device preferences, so later calls return the same value.
		if (Str.isEmpty(id))
		{
			SharedPreferences sp = context.getSharedPreferences("device", Context.MODE_PRIVATE);
			id = sp.getString("device_id", "");
			if (Str.isEmpty(id))
			{
				id = Str.uuid();
				sp.edit().putString("device_id", id).commit();
			}
		}
		return id;
	}

	public static int getScreenWidth(Context context)
	{
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Example: 1920x1080 in landscape gives width 1080 and height 1920.
		return Math.min(dm.widthPixels, dm.heightPixels);
	}

	public static int getScreenHeight(Context context)
	{
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return Math.max(dm.widthPixels, dm.heightPixels);
	}

	public static int getStatusHeight(Activity activity)
	{
		// The system dimen status_bar_height is tried first; without it, the top of the visible
		// window frame is used, which depends on the window being laid out.
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (id > 0)
			return activity.getResources().getDimensionPixelSize(id);
		Rect r = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
		return r.top;
	}

	/**
	 * Empties the app's cache folders and the cache folder under the app's file path.
	 */
	public static void clearAppCache(Context context)
	{
		del_children(context.getCacheDir());
		del_children(context.getExternalCacheDir());
		del_children(new File(BaseApp.path_get("Cache/")));
	}

	private static void del_children(File dir)
	{
		// A null directory or listing is skipped; only the children are deleted, so the folder
		// itself remains.
		File[] files = dir == null ? null : dir.listFiles();
		if (files != null)
			for (File f : files)
				FileUtil.del_files(f.getPath());
	}

	public static void open_file(Activity activity, String path)
	{
		try
		{
			String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).toString());
			String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(path)), type == null ? "*/*" : type);
			activity.startActivity(intent);
		}
		catch (Exception e)
		{
			BaseApp.log_e("open_file", e.toString());
		}
	}

	public static void share(String title, String body)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		Intent chooser = Intent.createChooser(intent, title);
		// NEW_TASK is needed because the chooser is started from the application context, not from
		// an Activity.
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		BaseApp.context().startActivity(chooser);
	}
}
