/*
 * Static string helpers: emptiness, lenient int parsing, regex format checks, MD5 hex, clipboard
 * copy, UTC date formatting, truncation, dash-free UUIDs and URL encoding.
 */
package com.rentenix;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * String helpers.
 */
public class Str
{
	public static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	public static int to_i(String s)
	{
		return to_i(s, 0);
	}

	public static int to_i(String s, int def)
	{
		try
		{
			// Spaces are trimmed first, so " 42 " gives 42; null or non-numeric text falls to the
			// catch and gives def.
			return Integer.parseInt(s.trim());
		}
		catch (Exception e)
		{
			return def;
		}
	}

	public static boolean is_int(String s)
	{
		try
		{
			// Unlike to_i there is no trim, so " 42" is not an int; null is false.
			Integer.parseInt(s);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static boolean is_email(String s)
	{
		return s != null && s.matches("[\\w.+\\-]+@[\\w\\-]+(\\.[\\w\\-]+)+");
	}

	public static boolean is_mobile(String s)
	{
		// An optional plus, then 7 to 15 digits: "+12345678" matches, while spaces or dashes make
		// it fail.
		return s != null && s.matches("\\+?\\d{7,15}");
	}

	public static String MD5(String s)
	{
		try
		{
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		}
		catch (Exception e)
		{
			return "";
		}
	}

	public static void copy(Context context, String text)
	{
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText("text", text));
	}

	/**
	 * Formats a duration in ms (UTC, so no time zone shift).
	 */
	public static String get_date_str(String pattern, long millis)
	{
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		// With UTC, millis 3600000 and pattern HH:mm give 01:00 on every device, whatever its time
		// zone.
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	public static String get_str_sub(String s, int n)
	{
		if (s == null)
			return "";
		// Cuts to at most n characters: ("hello", 3) gives "hel"; a shorter string is returned as
		// is.
		return s.length() <= n ? s : s.substring(0, n);
	}

	public static String uuid()
	{
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static String html_params_to_str(String s)
	{
		try
		{
			return URLEncoder.encode(s, "UTF-8");
		}
		catch (Exception e)
		{
			return s;
		}
	}

	/** A trailing ":port" is allowed. */
	public static boolean isIpv4(String host)
	{
		return host != null && host.matches("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)(:\\d+)?");
	}
}
