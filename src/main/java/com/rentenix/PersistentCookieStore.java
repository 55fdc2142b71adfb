/*
 * Keeps HTTP client cookies in a concurrent map mirrored into a private SharedPreferences file,
 * one JSON string per cookie under a name@domain+path key. The constructor reloads and decodes
 * every stored entry, then drops the expired ones. addCookie and clearExpired change the map and
 * the preferences together so both stay in step. encode and decode are the two directions of the
 * stored JSON format.
 */
package com.rentenix;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONObject;

/**
 * Cookie store kept in SharedPreferences, so cookies survive a restart.
 */
public class PersistentCookieStore implements CookieStore
{
	private static final String PREFS = "CookiePrefsFile";
	private final SharedPreferences prefs;
	private final Map<String, Cookie> cookies = new ConcurrentHashMap<String, Cookie>();

	public PersistentCookieStore(Context context)
	{
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		for (Map.Entry<String, ?> e : prefs.getAll().entrySet())
		{
			// Entries whose decoded name is empty give null and are left out of the map.
			Cookie c = decode("" + e.getValue());
			if (c != null)
				cookies.put(e.getKey(), c);
		}
		clearExpired(new Date());
	}

	private static String key(Cookie c)
	{
		return c.getName() + "@" + c.getDomain() + c.getPath();
	}

	public synchronized void addCookie(Cookie cookie)
	{
		if (cookie == null)
			return;
		String k = key(cookie);
		// Adding an already expired cookie deletes any stored cookie with the same key, which is
		// how a server's delete cookie takes effect.
		if (cookie.isExpired(new Date()))
		{
			cookies.remove(k);
			prefs.edit().remove(k).commit();
		}
		else
		{
			cookies.put(k, cookie);
			prefs.edit().putString(k, encode(cookie)).commit();
		}
	}

	public List<Cookie> getCookies()
	{
		return new ArrayList<Cookie>(cookies.values());
	}

	public synchronized boolean clearExpired(Date date)
	{
		boolean ret = false;
		SharedPreferences.Editor ed = prefs.edit();
		// Removing while iterating is allowed because the map is a ConcurrentHashMap; all removals
		// go through one editor, committed once after the loop.
		for (Map.Entry<String, Cookie> e : cookies.entrySet())
		{
			if (e.getValue().isExpired(date))
			{
				cookies.remove(e.getKey());
				ed.remove(e.getKey());
				ret = true;
			}
		}
		ed.commit();
		return ret;
	}

	public synchronized void clear()
	{
		cookies.clear();
		prefs.edit().clear().commit();
	}

	private static String encode(Cookie c)
	{
		Json j = new Json();
		j.set("name", c.getName());
		j.set("value", c.getValue());
		j.set("domain", c.getDomain());
		j.set("path", c.getPath());
		j.set("version", c.getVersion());
		j.set("secure", c.isSecure());
		if (c.getExpiryDate() != null)
			j.set("expiry", c.getExpiryDate().getTime());
		return j.toString();
	}

	private static Cookie decode(String s)
	{
		Json j = Json.parse(s);
		if (Str.isEmpty(j.str("name")))
			return null;
		BasicClientCookie c = new BasicClientCookie(j.str("name"), j.optString("value", null));
		c.setDomain(j.optString("domain", null));
		c.setPath(j.optString("path", null));
		c.setVersion(j.num("version"));
		c.setSecure(j.boo("secure"));
		if (j.has("expiry"))
			c.setExpiryDate(new Date(j.optLong("expiry")));
		return c;
	}
}
