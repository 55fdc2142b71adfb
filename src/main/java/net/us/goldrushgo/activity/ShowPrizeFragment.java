/*
 * Shows a paged, pull-to-refresh list of prize-show posts for one goods item, for one user (or the
 * signed-in user when is_me is set), or for everyone. create reads the arguments, builds an
 * adapter whose update_view fills each row and wires its like, share and feeling taps, then
 * chooses the title and cache key. get_data picks the endpoint and hands it to get_server_data;
 * databand binds a successful reply and load_data_err handles a failed one. page, is_more and
 * isLoading are shared by scroll-to-bottom and pull-up paging, and a loading footer row sits at
 * the end while another page may exist.
 */
package net.us.goldrushgo.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rentenix.BaseViewHolder;
import com.rentenix.Json;
import com.rentenix.PclickListener;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.BaseFragment;
import net.us.goldrushgo.common.ConstData;
import net.us.goldrushgo.common.ListAdapter;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.common.User;

public class ShowPrizeFragment extends BaseFragment{
	
	/**
	 * Default cache key, replaced in create for goods or user lists; get_data copies it into
	 * cache_name only when requesting page 1.
	 */
	private String temp_cache_name = "fragment_show_prize_index";
	/**
	 * Reset to 1 by get_data(..., 1), increased before each next-page request, and stepped back by
	 * load_data_err when a later page fails.
	 */
	private int page = 1;
	/**
	 * Rows asked for per request; a reply with at least this many rows sets is_more.
	 */
	private final int page_size=20;
	
	/**
	 * Filled from the arguments; goods_id > 0 wins over show_prize_user_id both for the title and
	 * for the endpoint.
	 */
	int goods_id = 0;
	int show_prize_user_id = 0;
	boolean is_me = false;
	/**
	 * Author shared by every row in a single-user list, copied from the "user" object of each
	 * page-1 reply.
	 */
	Json json_user = new Json();
	ListView list_view;
	boolean is_more = false;
	/**
	 * Stays true until a non-empty page arrives; that first non-empty page clears the adapter.
	 */
	boolean is_data_null = true;
	private BaseViewHolder holder_loading;
	boolean is_first_load = true;
	
	/**
	 * Counts "nothing more" triggers in a row; the toast only appears from the third one, and
	 * databand resets it to 0.
	 */
	int exec_count = 0;
	int color_text = MyApp.color(R.color.text);
	/**
	 * Keeps onscroll_bottom from starting a second page request while one is running.
	 */
	private boolean isLoading = false;
	private String click_url = "";
	private String image_url = "";
	
    /**
     * Missing argument keys fall back to false or 0; hiding the whole title bar takes priority
     * over showing the back button.
     */
    @Override  
    public View create(LayoutInflater inflater) {
    	view = inflater.inflate(R.layout.app_list,null);
    	view.findViewById(R.id.layout_main).setBackgroundColor(MyApp.color(R.color.bg_f5));
		bar=(ProgressBar) view.findViewById(R.id.pro_header);
		bar.setIndeterminate(true);
		boolean is_hide_title_bar=false;
		boolean is_show_back=false;
		boolean has_main_ico = false;
		Bundle bd = getArguments();
		if(bd!=null){
			is_hide_title_bar = bd.getBoolean("is_hide_title_bar", false);
			is_show_back = bd.getBoolean("is_show_back", false);
			goods_id = bd.getInt("goods_id", 0);
			show_prize_user_id = bd.getInt("show_prize_user_id", 0);
			is_me = bd.getBoolean("is_me", false);
			has_main_ico = bd.getBoolean("has_main_ico", false);
		}
		if(is_hide_title_bar){
			hide(R.id.app_top_bar);
		}else if(is_show_back){
			onclick(R.id.back, mActivity, "onback");
		}else{
			hide(R.id.back);
		}
		holder_loading = new BaseViewHolder(R.layout.loading_bottom);
		
		pullListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
		pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        list_view = pullListView.getRefreshableView();

  		adaptor= new ListAdapter(pullListView.getRefreshableView()) {
  			// At most three image slots per row.
  			int[] img_ids = {R.id.show_prize_img_1,R.id.show_prize_img_2,R.id.show_prize_img_3};
  			int bg1 = MyApp.color(251, 243, 236);
  			Drawable bg2 = mActivity.getResources().getDrawable( R.drawable.color_white_gray );
  			int padding_10 = MyApp.dip2pix(10.0F);
  			
  			public void update_view(final BaseViewHolder holder){
  				if(holder.layout != R.layout.loading_bottom){
  					
  					//加载头像
					Json user;
					// Single-user replies carry no user object per row, so json_user is used for
					// every row.
					if( show_prize_user_id>0 ){
	  					user = json_user;
					}else{
	  					user = holder.json_ok("user");
					}
					
					showImage(R.drawable.icon_period_normal, user.str("avatar"), holder.image_view(R.id.user_head),128);
					
					// A level of 0 or a missing level hides the badge.
					int level = user.num("level");
					if( level>0 ){
						holder.show(R.id.tv_bingo_user_level);
						holder.set_text(R.id.tv_bingo_user_level, ConstData.user_level_title(level));
						holder.set_background(R.id.tv_bingo_user_level, ConstData.user_level_background(level));
						holder.text_view(R.id.tv_bingo_user_level).setTextColor(ConstData.user_level_color(level));
						holder.onclick(R.id.tv_bingo_user_level, new PclickListener(){
							@Override
							public void onclick() {
								ConstData.page_to_level(context);
							}});
					}else{
						holder.hide(R.id.tv_bingo_user_level);
					}
					
					//点赞
					holder.onclick(R.id.layout_good_count, new PclickListener(holder.str("id"),holder){
						@Override
						public void onclick() {
							// Without login it opens the login page and sends no request.
							if(!User.isLogin()){
								ConstData.login(context);
								return;
							}
							dialog_loading(MyApp.getResString(R.string.submiting_now));
							// The request runs on a Pthread and the result is posted to
							// ui_handler, so the views are changed on the UI thread.
							new Pthread(params[0],params[1]){
								public void run(){
									String result = MyApp.http_get("/show_prize/show_prize_add_praise?id="+params[0]);
									MyApp.ui_handler.post(new Prunnable(result,params[1]){
										public void run(){
											Json json = Json.parse(params[0]+"");
											if(json.num("code")==0){
												BaseViewHolder holder = (BaseViewHolder) params[1];
												//+1
												View view = holder.find(R.id.tv_good_count);
												// The tag holds the count set when the row was
												// bound; for example tag 5 shows 6 and stores praise
												// 6, while a missing or non-numeric tag leaves val
												// at -1 and nothing changes.
												Object obj = view.getTag();
												int val = -1;
												if(obj!=null){
													try {
														val = Integer.parseInt(obj+"");
														val += 1;
													} catch (Exception e) {
													}
												}
												if(val>-1){
													holder.set("praise",val);
													holder.set_text(R.id.tv_good_count, MyApp.getResString(R.string.good, val));
													holder.set_image(R.id.iv_good, R.drawable.dianzan_pressed);
													MyApp.toast(MyApp.getResString(R.string.dianzan_success));
													//加个动画
													Animation mAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.shopcart_icon);
													view.startAnimation(mAnimation);
												}
											}else if(json.num("code")==1){
												MyApp.toast(json.str("msg",MyApp.getResString(R.string.dianzan_succeed)));
											}else{
												MyApp.toast(json.str("msg", MyApp.getResString(R.string.dianzan_fail)));
											}
											dialog_hide();
										}
									});
								}
							};
						}});
					
					holder.onclick(R.id.layout_share, new PclickListener(holder){
						@Override
						public void onclick() {
							start_activity(ShareHelperActivity.class, (Json)params[0]);
						}});
					
					holder.onclick(R.id.layout_feeling, new PclickListener(holder){
						@Override
						public void onclick() {
							// Changes the row's own Json in place, copying good_id to goods_id and
							// thumb_home to thumb_nail and setting prize_id -1 and count_else 1
							// before opening the prize page.
							Json j = (Json)params[0];
							j.set("prize_id",-1);
							j.set("goods_id", j.str("good_id"));
							j.set("thumb_nail", j.str("thumb_home"));
							j.set("count_else", 1);
							ConstData.page_to_prize(context, 0, j);
						}});
					
					holder.set_text(R.id.user_account, user.str("nickname"));
					holder.set_text(R.id.show_prize_time, holder.str("create_time"));
					holder.set_text(R.id.show_prize_body, holder.str("content"));
					holder.set_text(R.id.tv_good_count, MyApp.getResString(R.string.good, holder.num("praise")));
					View view = holder.find(R.id.tv_good_count);
					// Read back by the like handler to increase the count.
					view.setTag(holder.num("praise"));
					
					// Thumbnails are preferred; the full images are used when thumbs is null or
					// empty.
					String imgs[]=holder.sarr("thumbs");
					if(holder.sarr("thumbs")==null || holder.sarr("thumbs").length==0){
						imgs = holder.sarr("images");
					}
					if(imgs!=null && imgs.length>0){
						holder.show(R.id.show_prize_layout);
						//加载图片
						for(int i=0; i<imgs.length && i<3; i++){
							holder.show(img_ids[i]);
							showImage(R.drawable.loading_2, imgs[i], holder.image_view(img_ids[i]));
						}
						if(imgs.length<2){
							holder.invisible(img_ids[1]);
						}
						if(imgs.length<3){
							holder.invisible(img_ids[2]);
						}
					}else{
  						holder.hide(R.id.show_prize_layout);
					}
  				}
  			}

  			public void onclick(final BaseViewHolder holder){
				ConstData.page_to_show_prize(context, holder.str("id"));
  			}
  			public void onscroll_bottom(){
  				MyApp.log("-------------------onscroll_bottom---------------------");
				if(!ShowPrizeFragment.this.isLoading){
					ShowPrizeFragment.this.isLoading=true ;
					// With nothing more to load, the lock is released at once instead of waiting
					// for databand.
					if( !is_more ){
						hide(bar);
						isLoading=false ;
						exec_count++;
						if(exec_count>2){
							MyApp.toast(MyApp.getResString(R.string.no_more_data));
						}
					}else{
						// The page is advanced before the request; load_data_err steps it back if
						// that page fails.
						page++;
						get_data(true,page);
					}
				}//end if
  			}
  		};
  		
		if(goods_id > 0){
			set_text(R.id.title, MyApp.getResString(R.string.prize_shaidan));
			temp_cache_name = "show_prize_goods_"+goods_id;
			adaptor.view_text_tip_1 = R.layout.app_list_nodata_tip;
		}else if(show_prize_user_id > 0){
			set_text(R.id.title, MyApp.getResString(R.string.user_shaidan));
			// Own and other users' lists are cached under different keys.
			temp_cache_name = (is_me?"show_prize_my_user_":"show_prize_user_")+show_prize_user_id;
			adaptor.view_text_tip_1 = R.layout.app_list_nodata_tip_show_order;
		}else{
  			set_text(R.id.title, MyApp.getResString(R.string.share11));
  			adaptor.view_text_tip_1 = R.layout.app_list_nodata_tip;
		}
		
		adaptor.has_scroll_event=true;//设置有滚动事件，触发  onscroll_bottom()
		adaptor.scroll_down_num = 3;
		((ListAdapter) adaptor).no_default_tip=true;
		list_view.setDividerHeight(0);
		list_view.setSelector(R.drawable.app_blank);
		list_view.setAdapter(adaptor);
		// Set a listener to be invoked when the list should be refreshed.
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Do work to refresh the list here.
				get_data(true, 1);
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// With nothing more to load, the refresh is finished after 100 ms so the pull-up
				// indicator resets.
				if(!is_more){
					//暂无更多记录下拉
					hide(bar);
					refreshView.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							pullListView.onRefreshComplete();
						}
					}, 100);
					exec_count++;
					if(exec_count>2){
						MyApp.toast(MyApp.getResString(R.string.no_more_data));
					}
					
				}else{
					page++;
					get_data(true,page);
				}
			}
		});
        
		// isPrepared must be set before lazyLoad, or lazyLoad does nothing even if the fragment is
		// visible.
		isPrepared = true;
		lazyLoad();
		
		// With has_main_ico, the first page is fetched into cache_json in the background instead
		// of loading the cached copy.
		if( has_main_ico ){
			first_get_data();
		}else{
			load_cache_data(temp_cache_name);
		}
        return view;
    }

    /**
     * Each start requests page 1 without forcing a refresh.
     */
    public void onStart(){
    	super.onStart();
    	show(bar);
		get_data(false, 1);
    }
    /**
     * Nonzero once lazyLoad has started a load or a prefetch has succeeded, so lazyLoad does not
     * request page 1 again.
     */
    long get_data_time_val = 0;
    Json cache_json = null;
	@Override
	protected void lazyLoad() {
		if( isPrepared && isVisible ){
			// A prefetched reply is bound once and then dropped.
			if(cache_json != null){
				databand(cache_json);
				cache_json = null;
			}else if( get_data_time_val==0 ){
				get_data_time_val = System.currentTimeMillis();
				get_data(false,1);
			}
		}
	}
	
	public void first_get_data(){
		new Pthread(){
			public void run(){
				// Always the all-users endpoint, whatever the goods or user arguments are.
				String data = MyApp.http_get("/show_prize/show_prize_by_list?page_size="+page_size+"&page_no=1");
				Json json = Json.parse(data);
				if(json.num("code")==0){
					get_data_time_val = System.currentTimeMillis();
					cache_json = json;
					is_data_null = false;
				}
			}
		};
	}
	
	// Only the first page is cached
	private void get_data(boolean force_refresh,int page_no){
		// Resetting page here makes databand treat the reply as the first page, which clears the
		// list.
		if(page_no==1){
			cache_name = temp_cache_name;
			page = page_no;
		}else{
			cache_name = "";
		}
		if(goods_id > 0){
			get_server_data("/show_prize/show_prize_by_good?goods_id="+goods_id+"&page_size="+page_size+"&page_no="+page_no, new Json(), force_refresh);
		}else if(show_prize_user_id > 0){
			if( is_me ){
				// User lists send num instead of page_size; the is_me list sends status=0 and no
				// user_id.
				get_server_data("/show_prize/my_show_prize?status=0&num="+page_size+"&page_no="+page_no, new Json(), force_refresh);
			}else{
				get_server_data("/show_prize/my_show_prize?user_id="+show_prize_user_id+"&num="+page_size+"&page_no="+page_no, new Json(), force_refresh);
			}
		}else{
			get_server_data("/show_prize/show_prize_by_list?page_size="+page_size+"&page_no="+page_no, new Json(), force_refresh);
		}
	}

	@Override
	public void databand(Json json) {
		hide(bar);
		pullListView.onRefreshComplete();
		exec_count = 0;
		Json[] jsons = json.jarr("data");
		// This clears any earlier rows before the first non-empty page is added.
		if(is_data_null){
			is_data_null = jsons.length==0;
			if( !is_data_null ){
				adaptor.clear();
			}
		}
		// Page 1 replaces all rows and refreshes the shared author.
		if(page==1){
			adaptor.clear();
			if( show_prize_user_id>0 ){
				json_user.copy(json.json_ok("user"));
			}
		}
		// For example 20 rows sets is_more and adds the footer; 13 rows clears it and adds no
		// footer.
		is_more = jsons.length >= page_size;
		if(page>1){
			// The footer is removed before new rows are added so that it stays last.
			adaptor.remove(holder_loading);//底部加载更多
		}
		for(Json j:jsons){
			adaptor.add(new BaseViewHolder(R.layout.show_prize_item,j));
		}
		if(is_more){
			adaptor.add(holder_loading);//底部加载更多
		}
		// isLoading is cleared here, on a page>1 error, and in onscroll_bottom when there is
		// nothing more to load.
		isLoading = false;
		if(page==1){
			adaptor.refresh_pos((page==1)?0:60);
		}else{
			adaptor.notifyDataSetChanged();
		}
		
	}
	@Override
	public void load_data_err(String result) {
		hide(bar);
		// A failed page 1 falls back to the cached response if its code is 0; a failed later page
		// keeps the current rows and steps the page back.
		if(Json.parse(cache_data).num("code")==0){
			if(page==1){
				databand(Json.parse(cache_data));
			}else{
				isLoading=false ;
				page--;
				MyApp.toast(MyApp.getResString(R.string.load_error_please_network_ok));
			}
		}else{
			is_more=false;
			show(R.id.layout_refresh);
			hide(R.id.pull_refresh_list);
			onclick(R.id.layout_refresh, new PclickListener(){
				@Override
				public void onclick() {
					hide(R.id.layout_refresh);
					show(R.id.pull_refresh_list);
					get_data(true, 1);
				}});
		}
	}
	
}
