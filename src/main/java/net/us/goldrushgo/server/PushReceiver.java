package net.us.goldrushgo.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.rentenix.Str;

import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.common.User;

/** The push service's message raises the logged-in user's unread count, which Main's dot shows and Messages clears. */
public class PushReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction()) && User.isLogin()) {
			String key = "message_unread_count_" + MyApp.user.user_id();
			MyApp.setStoredValue(key, "" + (Str.to_i(MyApp.getStoredValue(key, "0")) + 1));
		}
	}
}
