/*
 * Shows a translucent screen with a share dialog offering Facebook, Twitter, Instagram and Google+
 * for the "content" intent extra. Picking a platform dismisses the dialog, then a Pthread fetches
 * that platform's share info from the server. On code 0 the content, click URL, image URL, channel
 * id and platform name are packed into one Json and handed on the UI thread to FacebookShare or
 * SDKShare. The activity finishes when the dialog is closed, when a share reports completion, or
 * when the server reply is not code 0.
 */
package net.us.goldrushgo.activity;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentenix.Json;
import com.rentenix.PclickListener;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.BaseFActivity;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.oauth.FacebookShare;
import net.us.goldrushgo.oauth.SDKShare;
import net.us.goldrushgo.widget.Pdialog;

public class ShareHelperActivity  extends BaseFActivity
{
	private String content;
	private Pdialog pdialog;
	private SDKShare sdkShare;
	@Override
	public void create() {
		layout( R.layout.layout_translucent );
		content=intent.str("content");
	    // SDKShare's finish callback closes this activity, so non-Facebook shares end here once
	    // the SDK reports completion.
	    sdkShare=new SDKShare(this, new SDKShare.OnSDKShareListener() {		
			@Override
			public void onFinish() {
				finish();
			}
		});  
		share(content);
	}
	
	public void share(String content){
		pdialog=getSharePdialog(content);
		pdialog.show_center(this);	
	}
	
	private Pdialog getSharePdialog(String content){
		if (content == null) {
			return null;
		}
		Pdialog custom_dialog = Pdialog.create_dialog(this, 0,
				"Share", null, null, null, false, false, 1, null, true,
				false, null, Json.parse(""));

		// Close dismisses the dialog if still showing and finishes, so the translucent activity is
		// not left open without its dialog.
		custom_dialog.findViewById(R.id.btn_close).setOnClickListener(
				new PclickListener(custom_dialog) {
					@Override
					public void onclick() {
						if (((Pdialog) params[0]).isShowing()) {
							((Pdialog) params[0]).dismiss();
						}
						finish();
					}
				});
		LinearLayout layout_btns = (LinearLayout) custom_dialog
				.findViewById(R.id.layout_btns);
		// The dialog's button area is stacked vertically and made visible to hold the four
		// platform rows added at the end.
		layout_btns.setOrientation(LinearLayout.VERTICAL);
		layout_btns.setVisibility(View.VISIBLE);
		// Facebook
		View FacebookView = LayoutInflater.from(this).inflate(
				R.layout.dialog_showprize_share_item, null);
		ImageView imgFacebook = (ImageView) FacebookView
				.findViewById(R.id.img_share_icon);
		imgFacebook.setImageResource(R.drawable.icon_facebook);
		TextView tvFacebook = (TextView) FacebookView
				.findViewById(R.id.tv_share_way);
		tvFacebook.setText("Facebook");
		// Each row carries the dialog and the content in params so the anonymous listener can
		// reach them; the dialog is dismissed before the request starts.
		FacebookView.setOnClickListener(new PclickListener(custom_dialog,
				content) {
			@Override
			public void onclick() {
				if (((Pdialog) params[0]).isShowing()) {
					((Pdialog) params[0]).dismiss();
				}
				share("Facebook", (String) params[1]);
			}

		});

		// Twitter
		View twitterView = LayoutInflater.from(this).inflate(
				R.layout.dialog_showprize_share_item, null);
		ImageView imgTwitter = (ImageView) twitterView
				.findViewById(R.id.img_share_icon);
		imgTwitter.setImageResource(R.drawable.icon_twitter);
		TextView tvTwitter = (TextView) twitterView
				.findViewById(R.id.tv_share_way);
		tvTwitter.setText("Twitter");
		twitterView.setOnClickListener(new PclickListener(custom_dialog,
				content) {
			@Override
			public void onclick() {
				if (((Pdialog) params[0]).isShowing()) {
					((Pdialog) params[0]).dismiss();
				}
				share("Twitter", (String) params[1]);
			}
		});
		// Instagram
		View InstagramView = LayoutInflater.from(this).inflate(
				R.layout.dialog_showprize_share_item, null);
		ImageView imgInstagram = (ImageView) InstagramView
				.findViewById(R.id.img_share_icon);
		imgInstagram.setImageResource(R.drawable.icon_instagram);
		
		TextView tvInstagram = (TextView) InstagramView
				.findViewById(R.id.tv_share_way);
		tvInstagram.setText("Instagram");

		InstagramView.setOnClickListener(new PclickListener(custom_dialog,
				content) {
			@Override
			public void onclick() {
				if (((Pdialog) params[0]).isShowing()) {
					((Pdialog) params[0]).dismiss();
				}
				share("Instagram", (String) params[1]);
			}
		});

		// Google+
		View GPlusView = LayoutInflater.from(this).inflate(
				R.layout.dialog_showprize_share_item, null);
		ImageView imgGPlus = (ImageView) GPlusView
				.findViewById(R.id.img_share_icon);
		imgGPlus.setImageResource(R.drawable.icon_google);
		TextView tvGPlus = (TextView) GPlusView.findViewById(R.id.tv_share_way);
		tvGPlus.setText("Google+");
		GPlusView.setOnClickListener(new PclickListener(custom_dialog, content) {
			@Override
			public void onclick() {
				if (((Pdialog) params[0]).isShowing()) {
					((Pdialog) params[0]).dismiss();
				}
				// The string passed here is "GooglePlus", not the "Google+" label, and it is what
				// SDKShare.shareType and the platform check receive.
				share("GooglePlus", (String) params[1]);
			}
		});
		
		
	    // The order of these calls sets the order of the rows on screen.
	    layout_btns.addView(FacebookView);
	    layout_btns.addView(twitterView);
	    layout_btns.addView(InstagramView);
	    layout_btns.addView(GPlusView);
		
		
		return custom_dialog;
	}
	
	private void share(String platformName, final String content){
		// The request is made inside a Pthread so it can run away from the UI thread; dialog and
		// share work is posted back through MyApp.ui_handler.
		new Pthread(platformName,content){ public void run() {
			String platformName=(String) params[0];
			// shareType turns the platform name into the value sent as the server's share
			// parameter.
			String result=MyApp.http_get("/other/get_share_info?share="+SDKShare.shareType(platformName));
			Json json=Json.parse(result);
			// Only code 0 proceeds; any other code or no reply finishes the activity without a message.
			if(json.num("code", -1)==0){

				Json share_info=json.json("data");
				String click_url=share_info.str("click_url");
				String image_url=share_info.str("image_url");

				String share_channel_id=share_info.str("channel_id");

				String content=(String) params[1];

				// Each "key:value" string becomes one field, so the share code reads everything
				// from a single Json.
				final Json json2=Json.parse(
						"content:"+content,
						"click_url:"+click_url,
						"image_url:"+image_url,
						"channel_id:"+share_channel_id,
						"platformName:"+platformName
				);
				MyApp.ui_handler.post(new Prunnable(json2) {  @Override public void run() {
					Json json=(Json) params[0];
					// Facebook goes through FacebookShare with its own finish listener; every
					// other platform goes through sdkShare, whose listener from create finishes
					// the activity.
					if ("Facebook".equals(json.str("platformName"))) {
						FacebookShare.share(ShareHelperActivity.this,new FacebookShare.OnFBShareListener() {				
							@Override
							public void onFinish() {
								finish();						
							}
						},json);
					}else {
						sdkShare.sharePlatform(json);
					}
				}});

			}else {
				finish();
			}
		}};
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are forwarded so FacebookShare can complete a share that returned from another
		// activity.
		FacebookShare.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void ondestroy() {
		super.ondestroy();
		// Dismissing a showing dialog here keeps its window from outliving the activity, and
		// sdkShare.destroy is called only if create got far enough to build it.
		if (pdialog!=null && pdialog.isShowing()) {
			pdialog.dismiss();
		}
		if (sdkShare!=null) {
			sdkShare.destroy();
		}
	}
}
