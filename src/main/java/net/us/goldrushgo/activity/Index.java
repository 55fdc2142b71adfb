/*
 * Launch screen. It applies the saved language, then asks for phone-state and storage permissions.
 * On grant it initialises the app and runs start; on rejection it shows a dialog naming the denied
 * permissions, and that dialog's button kills the process. start reports the device id to a stats
 * endpoint on a background thread, may drop a duplicate launch, lays out the splash, builds launch
 * parameters from push extras or the intent, and after one second opens Welcome or Main. onResume
 * and onPause forward lifecycle calls to the push and analytics SDKs.
 */
package net.us.goldrushgo.activity;

import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.rentenix.Json;
import com.rentenix.Pthread;
import com.rentenix.Str;
import com.rentenix.StringArray;
import com.rentenix.SysAction;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.BaseActivity;
import net.us.goldrushgo.common.LanguageUtils;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.common.OtherSDK;
import net.us.goldrushgo.common.Pfile;
import net.us.goldrushgo.common.SysData;
import net.us.goldrushgo.oauth.GoogleAdwordsBuilder;
import net.us.goldrushgo.util.PermissionUtils;

public class Index extends BaseActivity {

	/**
	 * Tells the base activity to use a window without a title bar.
	 */
	@Override
	public void has_feature_no_title() {
		is_feature_no_title = true;
	}


	/**
	 * Request code shared by the single request that covers both permissions.
	 */
	private final static int REQUEST_CODE_SDCARD = 100;
	private static final String PERMISSION_READPHONE = "android.permission.READ_PHONE_STATE";
	private static final String PERMISSION_SDCARD = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Dialog identifier that dialog_btn_onclick checks before closing the app.
     */
    private static final int CLOSE_APP = 291;


	@Override
	public void onCreate(Bundle savedInstanceState) {
        // The chosen language (English by default) is applied before super.onCreate so that
        // everything inflated afterwards uses it.
        LanguageUtils.language(getApplicationContext(),LanguageUtils.getLanguage("en"));
		super.onCreate(savedInstanceState);
	}



    public void create_bak() {
		layout(R.layout.test);
        MyApp.isProgramExit = false;
    }

	@Override
	public void create() {

		String[] permissions =
				new String[] { PERMISSION_READPHONE, PERMISSION_SDCARD };

		PermissionUtils.checkSelfPermission(this,
				PermissionUtils.buildPermissionRequest(REQUEST_CODE_SDCARD, permissions),
				new PermissionUtils.PermissionListener(){
					@Override
					public void granted() {
						MyApp.init();
						start();
					}

					@Override
					public void rejected(int requestCode, List<String> permissions) {
						// An empty or null rejection list returns without showing a dialog.
						if (permissions == null || permissions.size() == 0){
							return;
						}

						StringBuilder messageSb = new StringBuilder();
						// With one denied permission the message names only that one; any single
						// permission other than phone-state gets the storage text. With two or
						// more, it reads "<phone text> and <storage text>".
						if (permissions.size() == 1){
							if (PERMISSION_READPHONE.equals(permissions.get(0))){
								messageSb.append(MyApp.getResString(R.string.permission_read_phone));
							}else{
								messageSb.append(MyApp.getResString(R.string.sd_card_permission));
							}
						}else{
							messageSb.append(MyApp.getResString(R.string.permission_read_phone));
							messageSb.append(" ");
							messageSb.append(MyApp.getResString(R.string.and));
							messageSb.append(" ");
							messageSb.append(MyApp.getResString(R.string.sd_card_permission));
						}
						dialog_close(CLOSE_APP,
								MyApp.getResString(R.string.app_name),
								MyApp.getResString(R.string.no_permission, messageSb),
								StringArray.from_str(
										MyApp.getResString(R.string.close_app)));
					}
				});
	}

	@Override
	public void dialog_btn_onclick(int identify,int which){
		// Every button hides the dialog, but only the CLOSE_APP dialog also sets isProgramExit,
		// finishes, kills the process and exits with status 1.
		dialog_hide();
		if (identify == CLOSE_APP){
			MyApp.isProgramExit = true;
			Index.this.finish();
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
	}

	private void start() {
        new Pthread() { // report new users as an Adwords conversion
            @Override
            public void run() {
                // The device id is sent as parameter c. Only a response with code 0 from
                // is_new_user triggers the conversion report; any other code sends nothing.
                Json p = new Json();
                p.set("c", SysAction.getDeviceID(context));
                String url = MyApp.server_stat() + "/is_new_user?" + MyApp.http_parameter(p);
                String result = MyApp.http_get(url);

                if (Json.parse(result).num("code") == 0) {
                    GoogleAdwordsBuilder.Builder builder = new GoogleAdwordsBuilder.Builder();
                    builder.setStatus(true);
                    builder.setContext(context.getApplicationContext()).setLabel("YOUR_CONVERSION_LABEL").build().report();
                }
            }
        };


        // When the app was not opened from a push (push id below 1) and this activity is not the
        // task root, it finishes so the existing task is shown instead of a second launch.
        if (intent.num(JPushInterface.EXTRA_PUSH_ID)<1) {
            if (!isTaskRoot()) {
                finish();
                return;
            }
        }



		OtherSDK.TimeUtil.start();
        HashMap<String,Object> map = new HashMap<String,Object>();
    	map.put("app", "start");
        OtherSDK.event(context, "OPEN_APP", map);


		// If the stored width exceeds the stored height, both values are read again from the
		// device.
		if (MyApp.screen_width>MyApp.screen_height){
			MyApp.screen_width = SysAction.getScreenWidth(context);
			MyApp.screen_height = SysAction.getScreenHeight(context);
		}

		layout(R.layout.index);
		// get_stat_name reads this name back for the page start and end analytics calls in
		// onResume and onPause.
		set_stat_name("应用入口");
        MyApp.isProgramExit = false;

        if (!Str.isEmpty(MyApp.sys_data.str("copyright"))){
            set_text(R.id.tv_copyright,MyApp.sys_data.str("copyright"));
        }

        Json pms = new Json();

        if (intent.num(JPushInterface.EXTRA_PUSH_ID)>0){
            Json jpush_extra =intent.json(JPushInterface.EXTRA_EXTRA);
            pms.copy(jpush_extra);

            // All push extras are copied in every case. A positive message_type adds a web request
            // built from message_title and message_url; otherwise a prize_announced push adds its
            // prize_id.
            if (jpush_extra.num("message_type")>0){
                pms.set("to_web", true);
                pms.set("web_title",jpush_extra.str("message_title"));
                pms.set("web_url", jpush_extra.str("message_url"));
            }else if (jpush_extra.boo("prize_announced")){
                pms.set("prize_announced", true);
                pms.set("prize_id", jpush_extra.str("prize_id"));
            }
        }else{
            // Without a push, the launching intent's own values are passed on to Main.
            pms.copy(intent);
        }
        log("intent_new:"+intent);
		// Without the welcome screen, splash_time is recorded. With it, preload_image is saved
		// when present, and the splash view is given an empty url with R.drawable.splash as its
		// drawable.
		boolean is_show_wc = MyApp.isShowWelcome();
		if (!is_show_wc){
			SysData.splash_time();
        }else{
            String splash = MyApp.sys_data.str("preload_image");
            if (!Str.isEmpty(splash)) Pfile.saveImage(splash);

            Pfile.showImage(context, R.drawable.splash, "", image_view(R.id.img_splash));
        }

        // Params are [delay in ms, show welcome, launch params]. After 1000 ms it opens Welcome,
        // or Main with pms; if the sleep is interrupted, neither is opened.
        new Pthread(1000,is_show_wc,pms){
			@Override
			public void run() {
				try {
					Thread.sleep((Integer) params[0]);
					if ((Boolean)params[1]){
						start_activity(Welcome.class,true);
					}else{
						start_activity(Main.class,true,(Json)params[2]);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				super.run();
			}
		};
	}


	@Override
	public boolean onback() {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		/* 极光推送统计*/
		JPushInterface.onResume(this);
		/* umeng */
	    MobclickAgent.onPageStart(get_stat_name());
		// The page start and end calls bracket resume and pause, so the analytics SDK counts this
		// screen under its stat name.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		/* 极光推送统计*/
		JPushInterface.onPause(this);
		/* umeng */
	    MobclickAgent.onPageEnd(get_stat_name());
		MobclickAgent.onPause(this);
	}
	
}
