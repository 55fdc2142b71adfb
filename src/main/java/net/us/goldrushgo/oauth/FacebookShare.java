/*
 * Shows a Facebook share dialog for a link built from a Json payload and reports the end of the
 * share to one static listener. share stores the listener in a static field, creates a single
 * static CallbackManager the first time, registers callbacks that toast and then call finishShare,
 * and shows the dialog. The hosting activity must forward its onActivityResult to the static
 * onActivityResult so the manager can deliver the result to the registered callback. Because the
 * listener is static, a second share replaces the listener of any share still pending.
 */
package net.us.goldrushgo.oauth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.rentenix.Json;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.MyApp;

public class FacebookShare {
	
	private static OnFBShareListener mListener;
	
	public static void share(final Activity act, OnFBShareListener listener, Json json) {
		
		// With a null listener, finishShare still notifies whatever listener an earlier call
		// stored before the exception is thrown.
		if (listener == null){
			finishShare();
			throw new IllegalStateException("OnFBShareListener can not be null");
		}
		mListener = listener;
		// A null payload finishes at once: the listener is told and no dialog appears.
		if(json == null){
			finishShare();
			return ;
		}
		final String channel_id = json.str("channel_id");
		String content = json.str("content");
		String click_url = json.str("click_url");
		String image_url = json.str("image_url");
		
		final ShareDialog shareDialog = new ShareDialog(act);
		
		if(mCallbackManager == null){
			mCallbackManager = CallbackManager.Factory.create();
		}
		shareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
			
			@Override
			public void onSuccess(Sharer.Result result) {
				MyApp.toast(MyApp.getResString(R.string.share_succeed));
				// Success passes the payload's channel_id and the label "Facebook" to MyApp.page.
				MyApp.page(channel_id, "Facebook");
				finishShare();
			}
			
			@Override
			public void onError(FacebookException error) {
				MyApp.toast(MyApp.getResString(R.string.share_failed));
				finishShare();
			}
			
			@Override
			public void onCancel() {
				MyApp.toast(MyApp.getResString(R.string.share_cancel));
				finishShare();
			}
		});
		
		ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
		// The title is always the app name; each optional field below is set only when it is
		// non-null and non-empty.
		builder.setContentTitle(MyApp.getResString(R.string.app_name));
		if(click_url!=null && !"".equals(click_url)){
			builder.setContentUrl(Uri.parse(click_url));
		}
		if(image_url!=null && !"".equals(image_url)){
			builder.setImageUrl(Uri.parse(image_url));
		}

		if(content!=null && !"".equals(content)){
			builder.setContentDescription(content);
		}
		ShareLinkContent linkContent = builder.build();
		shareDialog.show(linkContent ,ShareDialog.Mode.AUTOMATIC);
		
	}
	
	public interface OnFBShareListener {
		public void onFinish();
	}
	
	private static void finishShare() {
		if (mListener != null) {
			mListener.onFinish();
		}
	}
	private static CallbackManager mCallbackManager ;
	
	/**
	 * Does nothing until the first share has created the manager.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data){
		if(mCallbackManager != null){
			mCallbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	
}
