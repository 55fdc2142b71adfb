/*
 * Signs a user in through a social platform with ShareSDK, then exchanges the platform user id for
 * an app session on the server. loginPlatform picks the platform, removes any stored authorization
 * and requests the user profile with this object as listener. The SDK callbacks are turned into
 * Messages whose arg1 is 1, 2 or 3 (complete, error, cancel) and delivered to handleMessage
 * through UIHandler. On success the user id is sent to /accounts/oauth_login while a progress
 * dialog shows, and the parsed reply goes to OAuthLoginCallback on MyApp.ui_handler. The
 * constructor initializes the SDK; destroy closes the dialog and stops it.
 */
package net.us.goldrushgo.oauth;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.google.GooglePlus;
import cn.sharesdk.instagram.Instagram;
import cn.sharesdk.twitter.Twitter;

import com.mob.tools.utils.UIHandler;
import com.rentenix.Json;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;

import java.util.HashMap;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.common.OtherSDK;
import net.us.goldrushgo.widget.Pdialog;

public class OAuthLogin implements Handler.Callback,PlatformActionListener {
	/**
	 * Used as msg.what, but handleMessage switches only on arg1.
	 */
	private static final int MSG_ACTION_CALLBACK = 1000;
	/**
	 * Platform codes accepted by loginPlatform; any other value makes authorize do nothing.
	 */
	public static final int FACEBOOK = 1;
	public static final int TWITTER = 2;
	public static final int INSTAGRAM = 3;
	public static final int GOOGLEPLUS = 4;
	private OAuthLoginCallback listener;
	private Pdialog pdialog;
	private Context context;

	public interface OAuthLoginCallback {
		public void loginSuc(Json res, boolean has_register, String goods_id);
	}

	public OAuthLogin(Context context, OAuthLoginCallback listener) {
		this.context = context;
		this.listener = listener;
		ShareSDK.initSDK(context);
	}

	public void destroy() {
		dialog_hide();
		ShareSDK.stopSDK(context);
	}

	/**
	 * 登录到平台
	 */
	public void loginPlatform(int platform) {
		authorize(platform);
	}

	/**
	 * 第三方登录
	 */
	private void oauthLogin(final String from, String openId) {
		// Only a null id is rejected here; an empty id is still sent to the server.
		if (openId == null) {
			MyApp.toast(MyApp.getResString(R.string.login_fail));
			return;
		}
		dialog_loading(MyApp.getResString(R.string.loginning), false);
		// The Pthread receives from and openId as params, so params[1] below is openId; the reply
		// is posted back through MyApp.ui_handler, where the dialog is closed and the callback
		// runs.
		new Pthread(from, openId) {
			@Override
			public void run() {
				String url = "/accounts/oauth_login";
				// The request body has the fields oauth_from and oauth_openid, each built from a
				// "key:value" string.
				String res = MyApp.http(url, Json.parse("oauth_from:" + from, "oauth_openid:" + params[1]), true, false);
				MyApp.ui_handler.post(new Prunnable(res) {
					@Override
					public void run() {
						dialog_hide();
						// Appending "" turns a null response into the string "null", so Json.parse
						// is never given null.
						Json json = Json.parse(params[0] + "");
						// Code 0 means success; a msg equal to "register" in any letter case sets
						// has_register to true.
						if (json.num("code") == 0) {
							login_ok(json.json("data"), json.str("msg").toLowerCase().equals("register"), json.str("goods_id"));
						} else {
							MyApp.toast(MyApp.getResString(R.string.login_fail));
						}
					}
				});
			}
		};
	}

	/**
	 * The dialog is created only while pdialog is null, so msg and isCancel take effect only on
	 * creation; if show throws, dialog_hide discards the dialog.
	 */
	private void dialog_loading(String msg, boolean isCancel) {
		if (pdialog == null) {
			pdialog = Pdialog.create_progress(context, msg, isCancel);
		}
		try {
			pdialog.show();
		} catch (Exception e) {
			dialog_hide();
		}
	}

	private void dialog_hide() {
		if (pdialog != null) {
			pdialog.close();
			// Clearing the reference makes the next dialog_loading build a fresh dialog.
			pdialog = null;
		}
	}

	private void login_ok(Json json, boolean has_register, String goods_id) {
		if(listener != null){
			listener.loginSuc(json, has_register, goods_id);
		}
	}

	private void authorize(int platform) {
		// An unknown platform code leaves p null, so no request is made and no callback or toast
		// follows.
		Platform p = null;
		switch (platform) {
		case FACEBOOK:
			p = ShareSDK.getPlatform(Facebook.NAME);
			break;
		case TWITTER:
			p = ShareSDK.getPlatform(Twitter.NAME);
			break;
		case INSTAGRAM:
			p = ShareSDK.getPlatform(Instagram.NAME);
			break;
		case GOOGLEPLUS:
			p = ShareSDK.getPlatform(GooglePlus.NAME);
			break;
		}
		if (p != null) {
			buryPoint(p.getName());
			// A still-valid stored authorization is removed before the profile request.
			if (p.isAuthValid()) {
				p.removeAccount(true);
			}
            p.setPlatformActionListener(this);
			p.SSOSetting(true);
            // Requests the current user's profile; the outcome arrives through onComplete, onError
            // or onCancel below.
            p.showUser(null);
		}

	}

	/**
	 * Logs a generic click event and, for the four known platform names, a second
	 * platform-specific event.
	 */
	private void buryPoint(String platformName) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("other_login_click", "other_login_click");
		OtherSDK.event(context,"OTHER_LOGIN_CLICK", map );
		if("Twitter".equals(platformName)){
			HashMap<String, Object> map2 = new HashMap<String, Object>();
			map2.put("other_login_click", "twitter_click");
			OtherSDK.event(context,"TWITTER_LOGIN_CLICK", map2 );
		}else if("Facebook".equals(platformName)){
			HashMap<String, Object> map2 = new HashMap<String, Object>();
			map2.put("other_login_click", "facebook_click");
			OtherSDK.event(context,"FACEBOOK_LOGIN_CLICK", map2 );
		}else if("Instagram".equals(platformName)){
			HashMap<String, Object> map2 = new HashMap<String, Object>();
			map2.put("other_login_click", "instagram_click");
			OtherSDK.event(context,"INSTAGRAM_LOGIN_CLICK", map2 );
		}else if("GooglePlus".equals(platformName)){
			HashMap<String, Object> map2 = new HashMap<String, Object>();
			map2.put("other_login_click", "google_click");
			OtherSDK.event(context,"GOOGLE_LOGIN_CLICK", map2 );

		}
	}

	@Override
	public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
		Message msg = new Message();
        msg.what = MSG_ACTION_CALLBACK;
        msg.arg1 = 1;
        msg.arg2 = action;
        msg.obj = plat;
        UIHandler.sendMessage(msg,this);
	}

	@Override
	public void onError(Platform plat, int action, Throwable t) {
		Message msg = new Message();
        msg.what = MSG_ACTION_CALLBACK;
        msg.arg1 = 2;
        msg.arg2 = action;
        msg.obj = plat;
        UIHandler.sendMessage(msg,this);
	}

	@Override
	public void onCancel(Platform plat, int action) {
		Message msg = new Message();
        msg.what = MSG_ACTION_CALLBACK;
        msg.arg1 = 3;
        msg.arg2 = action;
        msg.obj = plat;
        UIHandler.sendMessage(msg,this);
	}

	@Override
	public boolean handleMessage(Message msg) {
        switch(msg.arg1) {
            case 1: {
            	HashMap<String, Object> map = new HashMap<String, Object>();
        		map.put("other_login_success", "other_login_success");
        		OtherSDK.event(context,"OTHER_LOGIN_SUCCESS", map);
                final Platform plat = (Platform) msg.obj;
                
                // Posts once more to MyApp.ui_handler, so the profile data is read in that
                // handler's queue.
                MyApp.ui_handler.post(new Prunnable(plat) {
					@Override
					public void run() {
		                Platform plat = (Platform) params[0];
		                PlatformDb db = plat.getDb();
	                	// The platform user id becomes the openId; a null id ends in the
	                	// login-failed toast in oauthLogin.
	                	String uid = db.getUserId();
	                	String platformName = plat.getName();
	                	HashMap<String, Object> map = new HashMap<String, Object>();
	                	if("Twitter".equals(platformName)){
	                		oauthLogin("twitter",uid);
	                   		map.put("other_login", "twitter_success");
	                		OtherSDK.event(context,"TWITTER_LOGIN_SUCCESS", map);
	                	}else if("Facebook".equals(platformName)){
	                		oauthLogin("facebook",uid);
	                		map.put("other_login", "facebook_success");
	                		OtherSDK.event(context,"FACEBOOK_LOGIN_SUCCESS", map);
	                	}else if("Instagram".equals(platformName)){
	                		oauthLogin("instagram",uid);
	                		map.put("other_login", "instagram_success");
	                		OtherSDK.event(context,"INSTAGRAM_LOGIN_SUCCESS", map);
	                	}else if("GooglePlus".equals(platformName)){
	                		// GooglePlus logs its events before oauthLogin and maps to the server
	                		// name "google"; the other three log after.
	                		map.put("other_login", "google_success");
	                		OtherSDK.event(context,"GOOGLE_LOGIN_SUCCESS", map);
	                		oauthLogin("google",uid);
                		}
	                	// The stored account is removed after each success, so the next login
	                	// authorizes again.
	                	plat.removeAccount(true);
					}
				});
                break;
            }
            case 2: {
            	// An error toasts and logs a failure event for the four known names; no server
            	// request or callback follows.
            	MyApp.toast(MyApp.getResString(R.string.oauth_error));
        		final Platform plat = (Platform) msg.obj;
        		String platformName = plat.getName();
        		HashMap<String, Object> map = new HashMap<String, Object>();
        		if("Twitter".equals(platformName)){
               		map.put("other_login", "twitter_failed");
            		OtherSDK.event(context,"TWITTER_LOGIN_FAILED", map);
            	}else if("Facebook".equals(platformName)){
            		map.put("other_login", "facebook_failed");
            		OtherSDK.event(context,"FACEBOOK_LOGIN_FAILED", map);
            	}else if("Instagram".equals(platformName)){
            		map.put("other_login", "instagram_failed");
            		OtherSDK.event(context,"INSTAGRAM_LOGIN_FAILED", map);
            	}else if("GooglePlus".equals(platformName)){
            		map.put("other_login", "google_failed");
            		OtherSDK.event(context,"GOOGLE_LOGIN_FAILED", map);
        		}	
                break;
            }
            case 3: {
            	// A cancel only toasts; no event is logged.
            	MyApp.toast(MyApp.getResString(R.string.oauth_cancel));
                break;
            }
         }
		return false;
	}
}
