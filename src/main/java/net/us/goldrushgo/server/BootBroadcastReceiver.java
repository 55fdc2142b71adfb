/*
 * On any broadcast it receives, this starts the app's servers through the shared MyApp instance,
 * then calls myapp_into.
 */
package net.us.goldrushgo.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.us.goldrushgo.common.MyApp;

public class BootBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		MyApp app = (MyApp) MyApp.app;
		app.start_servers();
		MyApp.myapp_into();
	}
}
