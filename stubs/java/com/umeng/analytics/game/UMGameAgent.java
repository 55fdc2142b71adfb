/* Stand-in for Umeng game analytics (not served here): records payments in memory; no network. */
package com.umeng.analytics.game;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UMGameAgent {
	/** Each payment as "pay money coin source". */
	public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	public static void init(Context context) {
	}

	public static void pay(double money, double coin, int source) {
		events.add("pay " + money + " " + coin + " " + source);
	}
}
