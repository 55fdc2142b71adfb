/* Stand-in for AdWords conversion tracking (not served here): records conversions in memory; no network. */
package com.google.ads.conversiontracking;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdWordsConversionReporter {
	/** Each conversion as "id label value repeatable". */
	public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean isRepeatable) {
		events.add(conversionId + " " + label + " " + value + " " + isRepeatable);
	}
}
