/*
 * ArrayList of strings that converts to and from newline-joined text, with short aliases for
 * contains, add and remove.
 */
package com.rentenix;

import java.util.ArrayList;

/**
 * List of strings kept as newline-separated text.
 */
public class StringArray extends ArrayList<String>
{
	public static StringArray from_str(String s)
	{
		StringArray ret = new StringArray();
		if (!Str.isEmpty(s))
			for (String line : s.split("\n"))
				ret.add(line);
		return ret;
	}

	public static StringArray parse(String[] arr)
	{
		StringArray ret = new StringArray();
		if (arr != null)
			for (String s : arr)
				ret.add(s);
		return ret;
	}

	public String to_str()
	{
		StringBuilder sb = new StringBuilder();
		for (String s : this)
		{
			if (sb.length() > 0)
				sb.append('\n');
			sb.append(s);
		}
		return sb.toString();
	}

	public int[] to_int()
	{
		int[] ret = new int[size()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = Str.to_i(get(i));
		return ret;
	}

	public boolean has(String s)
	{
		return contains(s);
	}

	public void put(String s)
	{
		add(s);
	}

	public void erase(String s)
	{
		remove(s);
	}
}
