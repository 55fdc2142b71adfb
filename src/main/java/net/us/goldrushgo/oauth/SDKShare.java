/*
 * Shares a link and an optional image to one of four social platforms through ShareSDK and tells a
 * listener when the share is over. sharePlatform records the payload's channel_id in a static map
 * keyed by platform name. share then resolves the platform, checks that the Instagram or Google+
 * app is installed, builds ShareParams and starts the share with this object as listener. SDK
 * callbacks become Messages that handleMessage turns into a toast followed by finishShare; on
 * completion the stored channel_id is also passed to MyApp.page. The listener must be non-null,
 * because finishShare throws otherwise.
 */
package net.us.goldrushgo.oauth;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.google.GooglePlus;
import cn.sharesdk.instagram.Instagram;
import cn.sharesdk.twitter.Twitter;

import com.mob.tools.utils.UIHandler;
import com.rentenix.Json;

import java.util.HashMap;
import java.util.Map;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.util.FileUtils;
import net.us.goldrushgo.widget.Pdialog;

public class SDKShare implements Handler.Callback, PlatformActionListener {
	private static final int MSG_ACTION_CALLBACK = 1000;

	public static final String FACEBOOK = "Facebook";

	public static final String TWITTER = "Twitter";

	public static final String INSTAGRAM = "Instagram";

	public static final String GOOGLEPLUS = "GooglePlus";

	/**
	 * Static, so it is shared by all instances; a later share to the same platform overwrites its
	 * entry.
	 */
	private static final Map<String, String> channelMap = new HashMap<String, String>();
	
	private OnSDKShareListener listener;
	private Pdialog pdialog;

	private Context context;

	public interface OnSDKShareListener {
		public void onFinish();
	}

	public SDKShare(Context context, OnSDKShareListener listener) {
		this.context = context;
		this.listener = listener;
		ShareSDK.initSDK(context);
	}

	public void destroy() {
		ShareSDK.stopSDK(context);
	}

	public void sharePlatform(Json json) {
		channelMap.put(json.str("platformName"), json.str("channel_id"));
		share(json);
	}

	private void finishShare() {
		if (listener != null) {
			listener.onFinish();
		} else {
			throw new IllegalStateException("listener can not be null");
		}
	}

	private void share(Json json) {
		if (json == null) {
			finishShare();
			return ;
		}
		String platformName = json.str("platformName");
		String click_url = json.str("click_url");
		String image_url = json.str("image_url");

		Platform platform = null;

		if (FACEBOOK.equals(platformName)) {
			platform = ShareSDK.getPlatform(Facebook.NAME);
		} else if (TWITTER.equals(platformName)) {
			platform = ShareSDK.getPlatform(Twitter.NAME);
		} else if (INSTAGRAM.equals(platformName)) {
			if (!FileUtils.checkPackage(context, "com.instagram.android")) {
				MyApp.toast(MyApp.getResString(R.string.no_client, INSTAGRAM));
				finishShare();
				return;
			}
			if (image_url == null) {
				return;
			}

			platform = ShareSDK.getPlatform(Instagram.NAME);
		} else if (GOOGLEPLUS.equals(platformName)) {
			if (!FileUtils.checkPackage(context, "com.google.android.apps.plus")) {
				MyApp.toast(MyApp.getResString(R.string.no_client, "Google+"));
				finishShare();
				return;
			}
			platform = ShareSDK.getPlatform(GooglePlus.NAME);
		}
		// A platformName outside the four constants leaves platform null and finishes at once.
		if (platform == null) {
			finishShare();
		} else {
			Platform.ShareParams sp = new Platform.ShareParams();
			// The click URL is sent as the share text, through both the field and the setter.
			if (click_url != null) {
				sp.text = click_url;
				sp.setText(click_url);
			}
			// The image is attached only when image_url is non-null and non-empty.
			if (!(image_url == null || "".equals(image_url))) {
				sp.setImageUrl(image_url);
			}
			// Any valid stored account is removed before sharing.
			if (platform.isValid()) {
				platform.removeAccount(true);
			}
            
            platform.setPlatformActionListener(this);
            platform.share(sp);
		}
	}

	/**
	 * Maps a platform name to its lowercase server label, for example "GooglePlus" to "google";
	 * any other name, including null, throws.
	 */
	public static String shareType(String platformName) {
		if (FACEBOOK.equals(platformName)) {
			return "facebook";
		}
		if (TWITTER.equals(platformName)) {
			return "twitter";
		}
		if (INSTAGRAM.equals(platformName)) {
			return "instagram";
		}
		if (GOOGLEPLUS.equals(platformName)) {
			return "google";
		}
		throw new IllegalStateException("platform error");
	}

	@Override
	public void onComplete(Platform platform, int arg1, HashMap<String, Object> arg2) {
		Message msg = new Message();
		msg.what = MSG_ACTION_CALLBACK;
		msg.arg1 = 1;
		msg.arg2 = android.R.attr.action;
		// handleMessage reads only arg1 and obj from these messages.
		msg.obj = platform;
		UIHandler.sendMessage(msg, this);
		
		String platformName = platform.getName();
		// The result is null if no channel_id was recorded for this platform name.
		final String channel_id = channelMap.get(platformName);
		MyApp.page(channel_id, platformName);
		
	}

	@Override
	public void onError(Platform platform, int arg1, Throwable arg2) {
		Message msg = new Message();
		msg.what = MSG_ACTION_CALLBACK;
		msg.arg2 = android.R.attr.action;
		msg.arg1 = 2;
		msg.obj = platform;
		UIHandler.sendMessage(msg, this);
	}

	@Override
	public void onCancel(Platform platform, int arg1) {
		Message msg = new Message();
		msg.what = MSG_ACTION_CALLBACK;
		msg.arg1 = 3;
		msg.arg2 = android.R.attr.action;
		msg.obj = platform;
		UIHandler.sendMessage(msg, this);
	}

	@Override
	public boolean handleMessage(Message arg0) {
		switch (arg0.arg1) {
		case 1: {
			// An Instagram success gets no toast but still reaches finishShare below.
			if(INSTAGRAM.equals(((Platform)(arg0.obj)).getName())){
				break;
			}
			MyApp.toast(MyApp.getResString(R.string.share_succeed));
			break;
		}
		case 2: {
			MyApp.toast(MyApp.getResString(R.string.share_failed));
			break;
		}
		case 3: {
			MyApp.toast(MyApp.getResString(R.string.share_cancel));
			break;
		}
		}
		// Runs for every message, whatever its arg1, so each completion, error or cancel notifies
		// the listener once.
		finishShare();
		return false;
	}
}
