/* Stand-in for ShareSDK's Platform (not served here): sign-in gives a local account id, share reports done. */
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * Unlike ShareSDK, nothing here reaches a platform: showUser sets a local user id (the lowercased
 * name, an underscore, then this install's id), and share always reports completion, posted to the
 * main looper.
 */
public class Platform {
	private static final int ACTION_USER_INFOR = 8;
	private static final int ACTION_SHARE = 9;
	private final String name;
	private final PlatformDb db = new PlatformDb();
	private PlatformActionListener listener;

	public static class ShareParams {
		public String text;
		public String imageUrl;

		public void setText(String text) {
			this.text = text;
		}

		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}
	}

	Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public PlatformDb getDb() {
		return db;
	}

	public boolean isAuthValid() {
		return db.user_id != null;
	}

	public boolean isValid() {
		return isAuthValid();
	}

	public void removeAccount(boolean removeCookie) {
		db.user_id = null;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void SSOSetting(boolean disable) {
	}

	/** Signs in as this install's local account of the platform. */
	public void showUser(String account) {
		db.user_id = name.toLowerCase() + "_" + ShareSDK.install_id();
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("id", db.user_id);
		res.put("nickname", name + " user");
		complete(ACTION_USER_INFOR, res);
	}

	public void share(ShareParams sp) {
		complete(ACTION_SHARE, new HashMap<String, Object>());
	}

	private void complete(final int action, final HashMap<String, Object> res) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onComplete(Platform.this, action, res);
				}
			}
		});
	}
}
