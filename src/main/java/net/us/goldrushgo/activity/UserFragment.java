/*
 * Builds the user-center tab: a profile panel with balance and purchase-history shortcuts when
 * logged in, or a login panel otherwise, followed by a configurable menu list. get_data chooses
 * the branch. When logged in, it binds the cached user and then requests /accounts/userinfo; on a
 * code-0 reply databand stores the user, rebinds the panel and fetches the menu. When logged out,
 * it fetches the menu directly. A reload happens on the first start, when
 * MyApp.ag_load_user_center is set, on pull-down and after a flagged third-party login. A code of
 * -111 logs the user out and reloads.
 */
package net.us.goldrushgo.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.rentenix.Json;
import com.rentenix.JsonArray;
import com.rentenix.PclickListener;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.rentenix.Str;
import com.rentenix.StringArray;

import java.util.HashMap;
import java.util.Map;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.BaseFragment;
import net.us.goldrushgo.common.ConstData;
import net.us.goldrushgo.common.LanguageUtils;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.common.OtherSDK;
import net.us.goldrushgo.common.Pfile;
import net.us.goldrushgo.common.User;
import net.us.goldrushgo.util.ReflectUtils;

public class UserFragment extends BaseFragment {
	/**
	 * Static pointer to the latest created instance, used by show_user_center_page; it is set in
	 * create.
	 */
	public static UserFragment user_frag;
	/**
	 * Taken from the "from" argument. With no arguments it stays null and the sign-in extra
	 * becomes "from:null".
	 */
	private String mFrom;

	/**
	 * Makes the first onStart load data even when ag_load_user_center is not set.
	 */
	boolean is_first_call = true;
	/**
	 * Stops lazyLoad from rebuilding the menus again; get_user_center_menu calls show_user_menus
	 * directly and bypasses this guard.
	 */
	boolean has_band_menu = false;

    @Override
    public View create(LayoutInflater inflater) {
        view = inflater.inflate(R.layout.user_center_fragement,null);
        
     	user_frag = this;
		
   		set_text(R.id.title, MyApp.getResString(R.string.persion_center));
        hide(R.id.back); show(find(R.id.action)); hide(find(R.id.action_title));
		show(find(R.id.action_image));
    	Pfile.image_show((ImageView) find(R.id.action_image), R.drawable.ico_user_setup);
        
        onclick(find(R.id.action), new PclickListener() {
			@Override
			public void onclick() {
				ConstData.page_to_setup(context);
			}
		});
		
 		bar = (ProgressBar) view.findViewById(R.id.pro_header);
		bar.setIndeterminate(true);

		pullScrollView = (PullToRefreshScrollView) view.findViewById(R.id.pull_refresh_scrollview);
		pullScrollView.setFooterLoadingEmpty();
        // Only pull-down reloads; the pull-up callback is left empty.
        pullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				get_data();
     		}
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
            }
        });
		
		onclick(R.id.btn_login_or_reg, new PclickListener() {
			@Override
			public void onclick() {
				Map<String, Object> eventHashMap = new HashMap<String, Object>();
				eventHashMap.put("userCenter", "clickLogin");
				OtherSDK.event(context, "USER_LOGIN_CLICK", eventHashMap);
				
				// mFrom is read when the button is clicked, so the value set later in create from
				// the arguments is used.
				start_activity(UserSignIn.class, Json.parse("from:"+mFrom));
			}
		});
		//点击用户信息
		onclick(R.id.layout_user,UserInfo.class,new Json());
		onclick(R.id.btn_recharge, new PclickListener() {
			@Override
			public void onclick() {
				Map<String, Object> eventHashMap = new HashMap<String, Object>();
				eventHashMap.put("userCenter", "clickRecharge");
				OtherSDK.event(context, "USER_RECHARGE_CLICK", eventHashMap);
				start_activity(Recharge.class,new Json());
			}
		});
        
		Bundle arg = getArguments();
		if(arg!=null){
			mFrom = arg.getString("from");
		}
		
		// lazyLoad returns early unless both isPrepared and isVisible are true, so the menu is
		// built now only if the fragment is already visible.
		isPrepared = true;
		lazyLoad();
		
        return view;
    }
    @Override
    public void onStart() {
    	super.onStart();
    	MyApp.log("----------------------userfragment start-----------------");
    	// get_data clears ag_load_user_center, so each time the flag is set it forces exactly one
    	// reload.
    	if(MyApp.ag_load_user_center||is_first_call){
    		show(bar);
			get_data();
			is_first_call = false;
		}
     }
    @Override
    protected void onVisible(){
    	super.onVisible();
    	// The flag is consumed here, so a third-party login triggers one refresh.
    	if(MyApp.main_mask_otherlogin_success){
    		MyApp.main_mask_otherlogin_success = false;
    		get_data();
    	}
    	Map<String, Object> eventHashMap = new HashMap<String, Object>();
		eventHashMap.put("user", "visible");
		OtherSDK.event(context, "USER_PAGE_SHOW", eventHashMap);
    }
    @Override
	protected void lazyLoad(){
		if(!isPrepared||!isVisible){
			return;
		}
		if(!has_band_menu){
			show_user_menus();
		}
	}
    
    /**
     * Menu groups from ConstData are JSON array strings. Group 0 becomes its own white vertical
     * block with title, subtitle and badge. Every later group is flattened in order into one
     * second block with a 10dip top margin. Rows in either block open a class, the language dialog
     * (first block only) or a web page.
     */
    private void show_user_menus() {
    	has_band_menu = true;
		LinearLayout layout_menus = linear_layout(R.id.layout_menus);
		// Clearing first means a rebuild after a menu fetch replaces the rows instead of adding
		// duplicates.
		layout_menus.removeAllViews();
		LinearLayout.LayoutParams menu_linear_params = 
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		menu_linear_params.setMargins(0, MyApp.dip2pix(10), 0, 0);
		JsonArray jsons_2 = new JsonArray();
		Object[] menu_items = ConstData.get_user_menu_items();
		for (int i = 0; i < menu_items.length; i++) {
			if(i==0){
				LinearLayout linear = new LinearLayout(context);
				linear.setOrientation(LinearLayout.VERTICAL);
				linear.setBackgroundColor(Color.WHITE);
				Json[] items = Json.parse_jarr(menu_items[i].toString());
				for (int j = 0; j < items.length; j++) {
					View view = MyApp.inflate(R.layout.user_center_menu_item);
					// Only the first row drops its background drawable.
					if(j==0) view.findViewById(R.id.layout_user_menu).setBackgroundDrawable(null);
					// A positive "ico" is used as a drawable resource id; otherwise the "ico"
					// string goes to showImage with loading_2 as the placeholder.
					if(items[j].num("ico")>0)
						set_image((ImageView) view.findViewById(R.id.ico_user_menu), items[j].num("ico"));
					else
						showImage(R.drawable.loading_2, items[j].str("ico"),(ImageView) view.findViewById(R.id.ico_user_menu));
						
					set_text(view.findViewById(R.id.tv_user_menu) ,items[j].str("title"));
					set_text(view.findViewById(R.id.tv_user_menu_2) ,items[j].str("sub_title"));
					// Badge type "text" shows a text label, "number" shows a number label, and
					// "small-red-point" shows only a dot icon; any other type leaves all three
					// hidden.
					Json identification = items[j].json_ok("identification");
					if(identification.str("type").equals("text")){
						show(view.findViewById(R.id.tv_identification));
						set_text(view.findViewById(R.id.tv_identification),identification.str("value"));
					}else if(identification.str("type").equals("number")){
						show(view.findViewById(R.id.tv_identification_num));
						set_text(view.findViewById(R.id.tv_identification_num),identification.str("value"));
					}else if(identification.str("type").equals("small-red-point")){
						show(view.findViewById(R.id.ico_identification_small));
					}

					onclick(view, new PclickListener(items[j]) {
						@Override
						public void onclick() {
							Json json = (Json) params[0];
							// Rows marked require_login send a logged-out user to login instead of
							// acting.
							if(!User.isLogin() && json.boo("require_login")){
								ConstData.login(context);
							}else{
	    						String activity = json.str("activity");
	    						
	    						// "Language" opens an item dialog with id -1; the choice is
	    						// handled in dialog_item_onclick.
	    						if("Language".equals(activity)){
	    							StringArray array = StringArray.from_str(MyApp.getResString(R.string.switch_language));
	    							dialog_item(-1, array , null);
	    							Map<String, String> map = new HashMap<String, String>();
	    							map.put("language", "click");
	    		    				OtherSDK.event(context, "CHANGE_LANGUAGE", map);
	    						}else if(!Str.isEmpty(activity)){
	    							// A name without a dot is resolved under this package's
	    							// activity subpackage, e.g. "UserInfo" becomes
	    							// "<package>.activity.UserInfo". If the class is not found,
	    							// the stack trace is printed and nothing opens.
	    							if(!activity.contains(".")) activity = context.getPackageName()+".activity."+activity;
	    							try {
	    								start_activity(ReflectUtils.forName(context, activity));
	    							} catch (ClassNotFoundException e) {
	    								e.printStackTrace();
	    							}
	    						}else{
	    							// With no activity name, the row opens Web with its own title
	    							// and url.
	    							start_activity(Web.class,Json.parse("title:"+json.str("title"),"url:"+json.str("url")));
	    						}
							}
						}
					});
					linear.addView(view);
				}
				layout_menus.addView(linear);
			}else{
				Json[] items = Json.parse_jarr(menu_items[i].toString());
				for(Json j : items){
					jsons_2.add(j);
				}
			}
		}
		//处理第二部分menu
		LinearLayout linear_h = new LinearLayout(context);
		linear_h.setLayoutParams(menu_linear_params);
		linear_h.setOrientation(LinearLayout.VERTICAL);
		linear_h.setBackgroundColor(Color.WHITE);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		int row = 0;
		for(Json j : jsons_2){
			LinearLayout linear = new LinearLayout(context);
			linear.setLayoutParams(params);
			linear.setOrientation(LinearLayout.VERTICAL);
			View view = MyApp.inflate(R.layout.user_center_menu_h_item);
			// row counts the rows in the second block so that only its first row drops its
			// background.
			if(row==0) view.findViewById(R.id.layout_item).setBackgroundDrawable(null);
			if(j.num("ico")>0)
				set_image((ImageView) view.findViewById(R.id.ico), j.num("ico"));
			else
				showImage(R.drawable.loading_2, j.str("ico"),(ImageView) view.findViewById(R.id.ico));
			
			set_text(view.findViewById(R.id.tv_text), j.str("title"));
			
			// The second block only supports the "text" badge type.
			Json identification = j.json_ok("identification");
			if(identification.str("type").equals("text")){
				show(view.findViewById(R.id.tv_identification));
				set_text(view.findViewById(R.id.tv_identification),identification.str("value"));
			}
			
			// Same routing as the first block, but without the "Language" special case.
			view.setOnClickListener(new PclickListener(j) {
				@Override
				public void onclick() {
					Json json = (Json) params[0];
					if(!User.isLogin() && json.boo("require_login")){
						ConstData.login(context);
					}else if(!Str.isEmpty(json.str("activity"))){
						String activity = json.str("activity");
						if(!activity.contains(".")) activity = context.getPackageName()+".activity."+activity;
						try {
							start_activity(ReflectUtils.forName(context, activity));
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
					}else{
						start_activity(Web.class,Json.parse("title:"+json.str("title"),"url:"+json.str("url")));
					}
				}
			});
			linear.addView(view);
			linear_h.addView(linear);
			row++;
		}
		
		layout_menus.addView(linear_h);
	}
	private void get_data(){
		
		MyApp.ag_load_user_center = false;
		if(User.isLogin()){
			showUserBuyPrizeMenu();
			show_user_center();
		}else{
			hide(R.id.layout_user_info);
			show(R.id.layout_user_login);
			// A logged-out user gets only the menu fetch; a logged-in user reaches the menu fetch
			// through databand after userinfo returns code 0.
			get_user_center_menu();
		}
	}
    
	/**
	 * Each of the three shortcuts opens the purchase history with index 0, 1 or 2.
	 */
	private void showUserBuyPrizeMenu() {
		view.findViewById(R.id.layout_user_buy_info).setVisibility(View.VISIBLE);
    	view.findViewById(R.id.layout_user_semua).setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				ConstData.page_to_buy_history(context,Json.parse("index:0"));
			}
		});
    	view.findViewById(R.id.layout_user_proses).setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				ConstData.page_to_buy_history(context,Json.parse("index:1"));
			}
		});
    	view.findViewById(R.id.layout_user_hasil).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				ConstData.page_to_buy_history(context,Json.parse("index:2"));
			}
		});
	}

	public void dialog_mask_image(int image_id,boolean isCancel) {}
	/**
	 * The GET runs inside the Pthread's run, and the result is posted to ui_handler so that cache
	 * and view work happen on the UI thread.
	 */
	public void get_user_center_menu(){
		@SuppressWarnings("unused")
		Pthread t = new Pthread(){
			@Override
			public void run() {
				String result = MyApp.http_get("/accounts/user_center_list");
				MyApp.ui_handler.post(new Prunnable(result){
					@Override
					public void run() {
						into_loading();
						
						String result = ""+params[0];
						if(!Str.isEmpty(result)){
							Json json = Json.parse(result);
							if(json.num("code")==0){
								// An error code or an empty data array leaves both the cached menu
								// and the shown menu unchanged.
								if(json.arr("data").length>0){
									// Cache key is per user when logged in, e.g. user id 42 gives
									// "menu_items_42"; logged out it is "menu_items".
									String cache_key = User.isLogin() ?
											"menu_items_"+MyApp.user.user_id() : "menu_items";
								
									String cache_data = json.str("data");
									MyApp.set_cache(cache_key, cache_data);
									
									show_user_menus();
								}
							}
						}
					}});
			}
		};
	}
	
	/**
	 * Needs a created fragment; before create, user_frag is null.
	 */
	public static void show_user_center_page() {
		user_frag.show_user_center();
	}
	/**
	 * The panel first shows the locally held user, then the server request refreshes it.
	 */
	private void show_user_center(){
		band_user_center();
		get_server_data("/accounts/userinfo", new Json(), true);
	}
	private void band_user_center(){
    	hide(R.id.layout_user_login);
		show(R.id.layout_user_info);
    	
		// Avatar loads at size 128, with icon_period_normal as the placeholder.
		showImage(R.drawable.icon_period_normal,MyApp.user.str("avatar"),image_view(R.id.user_head),128);
		  
    	set_text(R.id.tv_user_account, MyApp.user.str("nickname"));
    	set_text(R.id.tv_user_balance, MyApp.user.str("balance"));
    }

	@Override
	public void dialog_item_onclick(int t, int item, Json json) {
		dialog_hide();
		// -1 is the language dialog; its items follow R.array.languageCode.
		if(t==-1){
			// item indexes R.array.languageCode, so the dialog list from R.string.switch_language
			// must match that array in order and length.
			String code = getResources().getStringArray(R.array.languageCode)[item];
			LanguageUtils.setLanguage(code);
			LanguageUtils.language(context, code);
		}
	}

	@Override
	public void databand(Json json) {
		into_loading();
		// Code 0 stores the user, rebinds the panel and fetches the menu. Code -111 logs out and
		// reruns get_data, which then shows the login panel. Any other code only ends the loading
		// state.
		if(json.num("code")==0){
			User.set_user(json.json("data"));
			band_user_center();
			get_user_center_menu();
		}else if(json.num("code")==-111){
			User.logout();
			get_data();
		}
	}
	@Override
	public void load_data_err(String result) {
		into_loading();
		Json json = Json.parse(result);
		if(json.num("code")==-111){
			User.logout();
			get_data();
		}
	}
	
}
