/*
 * Extends JSONObject with reads that don't throw: string, int and boolean getters convert between
 * types and fall back to defaults. Nested objects and arrays may also be stored as JSON text, and
 * they are parsed on read. A nested plain JSONObject is replaced in place by a Json when first
 * read through json or jarr, so edits to the returned object show in the parent. set drops errors
 * and returns this for chaining.
 */
package com.rentenix;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON object with lenient typed getters; parse never returns null.
 */
public class Json extends JSONObject
{
	public static Json parse()
	{
		return new Json();
	}

	/**
	 * Reads JSON object text, or one "key:value" pair split at the first colon (value kept as a
	 * String). Anything else gives an empty Json.
	 */
	public static Json parse(String s)
	{
		Json ret = new Json();
		if (s == null)
			return ret;
		String t = s.trim();
		if (t.startsWith("{"))
		{
			try
			{
				// Malformed object text is ignored and leaves ret empty.
				ret.copy(new JSONObject(t));
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			int i = s.indexOf(':');
			if (i > 0 && s.substring(0, i).matches("[\\w#.\\-]+"))
				ret.set(s.substring(0, i), s.substring(i + 1));
		}
		return ret;
	}

	public static Json parse(String... pairs)
	{
		Json ret = new Json();
		if (pairs != null)
			for (String p : pairs)
				ret.copy(parse(p));
		return ret;
	}

	public static Object[] parse_arr(String s)
	{
		return elems(to_array(s));
	}

	private static Object[] elems(JSONArray a)
	{
		Object[] ret = new Object[a == null ? 0 : a.length()];
		for (int i = 0; i < ret.length; i++)
		{
			Object o = a.opt(i);
			// Nested objects become Json; other elements are kept as they are.
			ret[i] = o instanceof JSONObject ? to_json(o) : o;
		}
		return ret;
	}

	public static Json[] parse_jarr(String s)
	{
		return jsons(to_array(s));
	}

	private static JSONArray to_array(String s)
	{
		try
		{
			// Text that is not an array, or fails to parse, gives null, which elems and jsons
			// treat as empty.
			if (s != null && s.trim().startsWith("["))
				return new JSONArray(s.trim());
		}
		catch (Exception e)
		{
		}
		return null;
	}

	private static Json to_json(Object o)
	{
		if (o instanceof Json)
			return (Json) o;
		if (o instanceof JSONObject)
		{
			Json j = new Json();
			j.copy((JSONObject) o);
			return j;
		}
		if (o instanceof String && ((String) o).trim().startsWith("{"))
			return parse((String) o);
		return null;
	}

	/** Object elements become Json and are written back, so edits reach the array. */
	private static Json[] jsons(JSONArray a)
	{
		ArrayList<Json> list = new ArrayList<Json>();
		for (int i = 0; a != null && i < a.length(); i++)
		{
			Object o = a.opt(i);
			Json j = to_json(o);
			// Elements that are not objects are skipped, so the result can be shorter than the
			// array.
			if (j == null)
				continue;
			// Only converted JSONObjects are written back; Json parsed from strings is not.
			if (j != o && o instanceof JSONObject)
			{
				try
				{
					a.put(i, j);
				}
				catch (Exception e)
				{
				}
			}
			list.add(j);
		}
		return list.toArray(new Json[list.size()]);
	}

	/** Missing gives "", JSON null gives "null". */
	public String str(String key)
	{
		Object o = opt(key);
		// opt gives JSONObject.NULL for a JSON null, whose toString is "null".
		return o == null ? "" : o.toString();
	}

	public String str(String key, String def)
	{
		String s = str(key);
		// def is also used when the stored value is an empty string.
		return Str.isEmpty(s) ? def : s;
	}

	public int num(String key)
	{
		return num(key, 0);
	}

	public int num(String key, int def)
	{
		Object o = opt(key);
		if (o instanceof Number)
			return ((Number) o).intValue();
		if (o instanceof Boolean)
			return ((Boolean) o) ? 1 : 0;
		if (o instanceof String)
		{
			String s = ((String) o).trim();
			try
			{
				// For example, "12" parses directly, while "12.9" fails parseInt and is truncated
				// to 12 through parseDouble; "abc" gives def.
				return Integer.parseInt(s);
			}
			catch (Exception e)
			{
			}
			try
			{
				return (int) Double.parseDouble(s);
			}
			catch (Exception e)
			{
			}
		}
		return def;
	}

	public boolean boo(String key)
	{
		Object o = opt(key);
		if (o instanceof Boolean)
			return (Boolean) o;
		if (o instanceof Number)
			return ((Number) o).doubleValue() != 0;
		String s = str(key).trim();
		// For strings, "true" in any case or a number other than 0 counts as true; "false", "" and
		// "yes" are false.
		return s.equalsIgnoreCase("true") || (num(key, 0) != 0);
	}

	/** Null when missing; a nested plain object is converted once and kept. */
	public Json json(String key)
	{
		Object o = opt(key);
		Json j = to_json(o);
		// Stored back only when a JSONObject was converted, so the next read returns the same
		// instance.
		if (j != null && j != o && o instanceof JSONObject)
			set(key, j);
		return j;
	}

	public Json json_ok(String key)
	{
		Json j = json(key);
		return j == null ? new Json() : j;
	}

	private JSONArray array(String key)
	{
		Object o = opt(key);
		if (o instanceof JSONArray)
			return (JSONArray) o;
		// A string holding array text is parsed on every call, and edits to the result are not
		// kept.
		return o instanceof String ? to_array((String) o) : null;
	}

	public Json[] jarr(String key)
	{
		return jsons(array(key));
	}

	public Object[] arr(String key)
	{
		return elems(array(key));
	}

	public String[] sarr(String key)
	{
		JSONArray a = array(key);
		if (a == null)
		{
			String s = str(key);
			// A single non-array value becomes a one-element array; a missing key, an empty string
			// or a JSON null gives an empty array.
			return Str.isEmpty(s) || opt(key) == JSONObject.NULL ? new String[0] : new String[] { s };
		}
		String[] ret = new String[a.length()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = String.valueOf(a.opt(i));
		return ret;
	}

	/** A null value removes the key. */
	public Json set(String key, Object value)
	{
		try
		{
			put(key, value);
		}
		catch (Exception e)
		{
		}
		return this;
	}

	public void copy(JSONObject other)
	{
		if (other == null)
			return;
		Iterator<String> it = other.keys();
		while (it.hasNext())
		{
			String k = it.next();
			set(k, other.opt(k));
		}
	}

	public void clear()
	{
		// key_names is a snapshot, so removing keys doesn't disturb the iteration.
		for (String k : key_names())
			remove(k);
	}

	public String[] key_names()
	{
		ArrayList<String> list = new ArrayList<String>();
		Iterator<String> it = keys();
		while (it.hasNext())
			list.add(it.next());
		return list.toArray(new String[list.size()]);
	}

	public void intent_export(Intent intent)
	{
		for (String k : key_names())
			intent.putExtra(k, str(k));
	}
}
