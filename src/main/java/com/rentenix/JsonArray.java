/*
 * ArrayList of Json rows; add_jsons appends each element and ignores a null array.
 */
package com.rentenix;

import java.util.ArrayList;

/**
 * List of Json rows.
 */
public class JsonArray extends ArrayList<Json>
{
	public void add_jsons(Json[] jsons)
	{
		if (jsons != null)
			for (Json j : jsons)
				add(j);
	}
}
