/* Stand-in for the Facebook SDK's ShareDialog (not served here): reports the share done; no network. */
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

/**
 * Unlike the Facebook SDK, no dialog opens: show ignores the content and mode and posts success to
 * the callback.
 */
public class ShareDialog {
	public enum Mode { AUTOMATIC }

	private FacebookCallback<Sharer.Result> callback;

	public ShareDialog(Activity activity) {
	}

	public void registerCallback(CallbackManager manager, FacebookCallback<Sharer.Result> callback) {
		this.callback = callback;
	}

	public void show(ShareLinkContent content, Mode mode) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onSuccess(new Sharer.Result());
				}
			}
		});
	}
}
