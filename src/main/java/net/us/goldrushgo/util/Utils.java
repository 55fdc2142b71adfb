package net.us.goldrushgo.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.MyApp;

public class Utils {
	/**
	 * Shows full with its leading part (the period label) in the app colour.
	 */
	public static void showPrizeTitle(TextView tv, String part, String full) {
		showTitleStyle(tv, part, full, R.color.menu_text, R.color.text);
	}

	/**
	 * Shows full with the part it starts with in color_part and the rest in color_rest.
	 */
	public static void showTitleStyle(TextView tv, String part, String full, int color_part, int color_rest) {
		if (tv == null)
			return;
		if (full == null)
			full = "";
		int len = (part != null && full.startsWith(part)) ? part.length() : 0;
		SpannableStringBuilder builder = new SpannableStringBuilder(full);
		builder.setSpan(new ForegroundColorSpan(MyApp.color(color_part)), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.setSpan(new ForegroundColorSpan(MyApp.color(color_rest)), len, full.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(builder);
	}

	/**
	 * Rewrites the date of time ("yyyy-MM-dd[ HH:mm:ss]" or Unix seconds) in pattern, keeping the
	 * time of day. Unreadable text comes back unchanged.
	 */
	public static String get_date_char(String pattern, String time) {
		if (time == null)
			return "";
		String t = time.trim();
		try {
			if (t.matches("\\d+")) {
				long ms = Long.parseLong(t);
				if (ms < 100000000000L)
					ms *= 1000;
				return new SimpleDateFormat(pattern + " HH:mm:ss", Locale.US).format(new Date(ms));
			}
			if (t.length() >= 10) {
				Date d = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(t.substring(0, 10));
				return new SimpleDateFormat(pattern, Locale.US).format(d) + t.substring(10);
			}
		} catch (Exception e) {
		}
		return time;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
