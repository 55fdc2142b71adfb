/*
 * Loads, stores and applies the system config that the server sends, held in MyApp.sys_data. into
 * reads the stored "sys" text, or a legacy cache file, and sets the polling gaps. set_data merges
 * a new config, saves it, refreshes the gaps and restarts servers. When a domain field differs
 * from the current one, set_data also fetches config.json from the new API domain, and only a code
 * of 0 switches the api, page and stat URLs. The splash helpers use the preload_* keys to show the
 * splash image, download it ahead of time and size the splash delay.
 */
package net.us.goldrushgo.common;

import android.app.Activity;
import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.rentenix.Json;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.rentenix.Str;

import net.us.goldrushgo.R;

public class SysData extends Json {
	public static void into() {
		String new_txt = MyApp.get_data("sys");
		if (Str.isEmpty(new_txt)) {
			//兼容旧版本
			if (Pfile.file_exists(Pfile.cache + "sys")) {
				MyApp.sys_data.copy(Json.parse(MyApp.get_cache("sys")));
				Pfile.del_files(Pfile.cache + "sys");
			}
		} else {
			MyApp.sys_data.copy(Json.parse(new_txt));
		}
		// Falls back to 5*60 = 300 and 60*60 = 3600 when the server sent no gap values.
		MyApp.my_server_space_time = MyApp.sys_data.num("config_gap", 5 * 60);
		MyApp.stat_server_space_time = MyApp.sys_data.num("report_gap", 60 * 60);
	}

	/**
	 * Re-reads both gaps before start_servers is called on the app instance, so the restart sees
	 * the new values.
	 */
	public static void refresh() {
		MyApp.my_server_space_time = MyApp.sys_data.num("config_gap", 5 * 60);
		MyApp.stat_server_space_time = MyApp.sys_data.num("report_gap", 60 * 60);
		((MyApp) MyApp.app).start_servers();
	}

	public void save() {
		MyApp.set_data("sys", this.toString());
	}

	public static void set_data(Json j) {
		MyApp.log("set_sys_data:" + j);
		if(MyApp.sys_data == null) into();
		
		// Resets preload_image_down in the incoming config, the flag splash_down checks before it
		// downloads.
		j.set("preload_image_down", "false");
		MyApp.sys_data.copy(j);
		MyApp.sys_data.save();
		refresh();
		// Runs the probe only when some non-empty domain field differs from the server now in use.
		// Empty fields never trigger it.
		if((!Str.isEmpty(j.str("domain_api")) && !MyApp.server_api().equals(j.str("domain_api")) )
			|| (!Str.isEmpty(j.str("domain_pages")) && !MyApp.server_page().equals(j.str("domain_pages")) )
			|| (!Str.isEmpty(j.str("domain_rp")) && !MyApp.server_stat().equals(j.str("domain_rp")) )){
			new Pthread() {
		    	public void run() {
		    		// sys_data has already been merged, so domain_api here is the new value being
		    		// tested, while api_url still holds the old one.
		    		String re = MyApp.http_server(MyApp.sys_data.str("domain_api") + "/other/config.json", null);
		    		
		    		MyApp.ui_handler.post(new Prunnable(re) {
		    			public void run() {
		    				// The URLs are switched only after the new API answers with code 0. An
		    				// empty domain field leaves its URL unchanged.
		    				if(Json.parse("" + params[0]).num("code") == 0){
		    					if(!Str.isEmpty(MyApp.sys_data.str("domain_api"))) MyApp.sys_data.set("api_url", MyApp.sys_data.str("domain_api"));
			    				if(!Str.isEmpty(MyApp.sys_data.str("domain_pages"))) MyApp.sys_data.set("page_url", MyApp.sys_data.str("domain_pages"));
			    				if(!Str.isEmpty(MyApp.sys_data.str("domain_rp"))) MyApp.sys_data.set("stat_url", MyApp.sys_data.str("domain_rp"));
		    				}
		    			}
		    		});
			    } 
			};
		}
	}

	//有新版本
	public static boolean version_update() {
		int ver = MyApp.sys_data.num("");
		return ver > MyApp.VERSION;
	}

	public static void version_update1(Context context) {
		if (version_update()) {
			if (MyApp.sys_data.json("").num("app_version_no_tip") != MyApp.VERSION) {
				
			}
		}
	}
	
	/**
	 * preload_time from 1 to 9 is read as seconds and other values as milliseconds. Anything 0 or
	 * less, or above 20000, falls back to 1000. Examples: 3 gives 3000, 1500 stays 1500, 25000
	 * gives 1000, and 10 stays 10.
	 */
	public static int splash_time(){
		int _time = MyApp.sys_data.num("preload_time", 0);
		if(_time > 0 && _time < 10){
			_time = 1000 * _time;
		}
		if(_time <= 0 || _time > 1000 * 20){
			_time = 1000;
		}
		return _time;
	}
	
	public static void splash(final Activity act, ImageView image){
		String splash = MyApp.sys_data.str("preload_image");
		Long sys_time = (System.currentTimeMillis() / 1000);
		// preload_expires is compared with the current epoch time in seconds. An expired or
		// missing image uses the bundled splash drawable.
		if(!Str.isEmpty(splash) && sys_time < MyApp.sys_data.optLong("preload_expires")){
			new Pthread(image, splash){
				public void run(){
					try {
						Thread.sleep(500);
						MyApp.ui_handler.post(new Prunnable(params[0], params[1]){
							public void run(){
					        	// The activity may have finished during the 500 ms wait, so the
					        	// image is only loaded and faded in (from 0.1 to 1.0 over one
					        	// second) while it is still live.
					        	if(act != null && !act.isFinishing()) {
					        		try {
					        			ImageView image = (ImageView) params[0];
										Pfile.showImage(act, R.drawable.app_blank, "" + params[1], image);
										AlphaAnimation animation = new AlphaAnimation(0.1f,1.0f);
										animation.setDuration(1000);
										image.startAnimation(animation);
									} catch (Exception e) {
									}
					        	}
					        }
						});
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
		} else {
			Pfile.showImage(act, R.drawable.splash, "", image);
		}
	}
	
	public static void splash_down(){
		if(!MyApp.sys_data.boo("preload_image_down")){
			String splash = MyApp.sys_data.str("preload_image");
			Long sys_time = (System.currentTimeMillis() / 1000);
			// Downloads only once per config. Success sets the flag and failure sets timestamp to
			// 0, both only in memory, since save is not called here.
			if(!Str.isEmpty(splash) && sys_time < MyApp.sys_data.optLong("preload_expires")){
				new Pthread(splash){
					public void run(){
						String img = Pfile.download("" + params[0]);
						if(Str.isEmpty(img)){
							MyApp.sys_data.set("timestamp", 0);
						} else {
							MyApp.sys_data.set("preload_image_down", true);
						}
					}
				};
			}
		}
	}
}
