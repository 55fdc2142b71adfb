/*
 * Shows a user's purchase records as a pull-to-refresh list, fetched 20 rows per page, with page
 * one tied to a per-user cache key. create builds the adapter and loads the cached list, and
 * onStart issues the first request through get_data. databand binds each returned page, and
 * load_data_err falls back to the cached JSON or shows a retry layout. Each row picks one of three
 * layouts from its remain_sec, and live countdowns are LotteryCount timers held in lottery_times
 * until the next pull-down. activity_type picks whether UserBuyHistory or UserOther receives the
 * progress-bar and cart-animation calls.
 */
package net.us.goldrushgo.activity;

import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rentenix.BaseViewHolder;
import com.rentenix.Json;
import com.rentenix.PclickListener;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.rentenix.Str;

import java.util.ArrayList;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.AppConfig;
import net.us.goldrushgo.common.BaseFragment;
import net.us.goldrushgo.common.ConstData;
import net.us.goldrushgo.common.ListAdapter;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.util.Utils;

public class UserBuyFragment extends BaseFragment {
	/**
	 * Replaced in create by "user_buy" plus the uid, so each user's first page is cached under its
	 * own key.
	 */
	private String temp_cache_name = "user_buy";
	private int uid = 1;
	/**
	 * Current page. get_data(…, 1) resets it to 1, onscroll_bottom raises it before a request, and
	 * load_data_err lowers it again when a later page fails.
	 */
	private int page = 1;
	private boolean is_me = false;
	/**
	 * 1 routes host calls to UserBuyHistory and enables the live countdown, 2 routes them to
	 * UserOther; any other value makes those calls do nothing.
	 */
	private int activity_type = 0;
	private int status = 0;
	
	private String activity_title = "";
	
	
	/**
	 * True when the last page held at least 20 rows; it gates further scroll loads and the loading
	 * footer row.
	 */
	boolean is_more = false;
    /**
     * Stays true until a page with rows arrives; the adapter is cleared once more at that moment.
     */
    boolean is_data_null = true;
    boolean is_first_load = true;
    /**
     * Bottom scrolls seen with no further page; the "no more data" toast appears only from the
     * third on, and databand resets it to 0.
     */
    int exec_count = 0;
    
    /**
     * One footer row reused for every page: added after a full page, removed before the next
     * page's rows are appended.
     */
    private BaseViewHolder holder_loading;
 	
	ListView list_view;
	
	/**
	 * Running countdowns; pull-down cancels and clears them before reloading page 1.
	 */
	ArrayList<LotteryCount> lottery_times=new ArrayList<LotteryCount>();
	
	private boolean isLoading=false;

    public View create(LayoutInflater inflater) { 
        view = inflater.inflate(R.layout.app_list_fragment, null);
        activity_title = MyApp.getResString(R.string.duobao_list);
        
        // The arguments bundle must hold user_id, activity_type and status, since getArguments()
        // is dereferenced directly.
        uid = getArguments().getInt("user_id");
        activity_type = getArguments().getInt("activity_type");
        status = getArguments().getInt("status");
        temp_cache_name = "user_buy"+uid;
    	is_me = uid == MyApp.user.num("user_id");
        
        if (activity_type == 2) {
        	activity_title = MyApp.getResString(R.string.ta_user_center_duobao_list);
        }
        set_stat_name(activity_title); 
        
        String nodata_tip = is_me && status == 0 ? MyApp.getResString(R.string.haizaidengsm_ganjingduobao) : MyApp.getResString(R.string.no_list);
        
        holder_loading = new BaseViewHolder(R.layout.loading_bottom);
        pullListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
        // Only pulling from the top refreshes; later pages come from onscroll_bottom instead.
        pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        
        list_view = pullListView.getRefreshableView();
        list_view.setDividerHeight(5);
        
       
        adaptor = new ListAdapter(list_view, nodata_tip) {
            public void update_view(BaseViewHolder holder) {
            	if (holder.layout == R.layout.loading_bottom) {
            		
            	} else if (holder.layout == R.layout.app_list_nodata_tip) {
            		holder.show(R.id.btn);
                	holder.onclick(R.id.btn, new PclickListener() { 
        				@Override
        				public void onclick() {
        					MyApp.goto_index_fragment_idx = 0;
        					mActivity.finish();
        				} 
                	});
            	} else {
            		// databand marks the first row of each page with isFirst, which gets a 6dp top
            		// margin here.
            		if (holder.boo("isFirst")) {
            			View prizeContent = holder.getView(R.id.layout_prize_content);
            			LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)prizeContent.getLayoutParams();
        				p.topMargin = MyApp.dip2pix(6);
        				prizeContent.setLayoutParams(p);
            		}
            		
            		// Texts for all three row layouts are filled on every bind, and the remain_sec
            		// branch below then shows one of them.
            		Json prize_detail = holder.json("prize_detail");
            		showImage(R.drawable.loading_2, prize_detail.str("thumb_nail"), 
            				holder.image_view(R.id.prize_img));
            		
            		String qi_str = MyApp.getResString(R.string.no_phase, prize_detail.str("peroid"));
            		String prize_title = qi_str+" "+prize_detail.str("title");
                	Utils.showPrizeTitle(holder.text_view(R.id.tv_prize_title_3), qi_str, prize_title);
            		holder.set_text(R.id.tv_prize_price_3, prize_detail.str("price"));//总需人次
            		holder.set_text(R.id.tv_buy_count_3_1, MyApp.getResString(R.string.pepole_ci, holder.str("count")));
            		// Only the drawn layout's button passes the user's luck_num; the other two
            		// pass an empty string.
            		Json myprize = holder.json_ok("lottery");
        			holder.onclick(R.id.btn_look_num_3, new PclickListener(holder.str("order_id"), prize_title, myprize.str("luck_num"), holder.str("count")) { 
        				@Override
        				public void onclick() {
        					lookNums("/buy/buy_history_by_luck_nums?order_id="+params[0]+"&user_id="+uid, ""+params[1], ""+params[2], MyApp.getResString(R.string.curr_qi_canyu_mh)+MyApp.getResString(R.string.pepole_ci, params[3]));
        				} 
                	});
                	 
                	Utils.showPrizeTitle(holder.text_view(R.id.tv_prize_title_2), qi_str, prize_title);
                	holder.set_text(R.id.tv_prize_price_2, prize_detail.str("price"));
            		holder.set_text(R.id.tv_buy_count_2, MyApp.getResString(R.string.pepole_ci, holder.str("count")));
        			holder.onclick(R.id.btn_look_num_2, new PclickListener(holder.str("order_id"), prize_title, "", holder.str("count")) { 
        				@Override
        				public void onclick() {
        					lookNums("/buy/buy_history_by_luck_nums?order_id="+params[0]+"&user_id="+uid, ""+params[1], ""+params[2], MyApp.getResString(R.string.curr_qi_canyu_mh)+MyApp.getResString(R.string.pepole_ci, params[3]));
        				} 
                	});
        			
        			// remain_sec picks the layout: 0 means drawn (layout 3), above 0 means
        			// counting down (layout 2), below 0 means still on sale (layout 1).
        			int remain_sec = holder.num("remain_sec");
        			if (remain_sec == 0) {
        				holder.hide(R.id.layout_type_1);
                		holder.hide(R.id.layout_type_2);
                		holder.show(R.id.layout_type_3);
                		// get_bingo_user switches back to layout 2 when the lottery JSON has no
                		// user_id of at least 1.
                		get_bingo_user(holder, myprize);
        			} else if (remain_sec > 0) {
                		holder.hide(R.id.layout_type_1);
                		holder.show(R.id.layout_type_2);
                		holder.hide(R.id.layout_type_3);
                		holder.hide(R.id.layout_bingo_user);
                		// Only activity_type 1 shows a ticking countdown; other types show the
                		// static waiting layout.
                		if (activity_type == 1) {
                			holder.show(R.id.layout_lottery_time_2_2);
                			showPublishTime(holder);
                		} else {
                			holder.show(R.id.layout_lottery_time_2_1);
                		}
                	} else {
                		holder.show(R.id.layout_type_1);
                		holder.hide(R.id.layout_type_2);
                		holder.hide(R.id.layout_type_3);
                		holder.hide(R.id.layout_bingo_user);
            			Utils.showPrizeTitle(holder.text_view(R.id.tv_prize_title), qi_str, prize_title);
                		ProgressBar pro_buy = (ProgressBar) holder.find(R.id.pro_buy_count);
                		// Example: price 200 and count_buyed 50 give 50*100/200 = 25. The first
                		// two branches keep division to cases where znum exceeds cnum and cnum is
                		// positive, so a price of 0 never reaches it.
                		int znum = prize_detail.num("price");
                		int cnum = prize_detail.num("count_buyed");
                		if (znum <= cnum) {
                			pro_buy.setProgress(100);
                		} else if (cnum <= 0) {
                			pro_buy.setProgress(0);
                		} else {
                			int progress = cnum*100/znum;
                			pro_buy.setProgress(progress);
                		}
                		 
                		holder.set_text(R.id.tv_prize_price, prize_detail.str("price"));//总需人次
                		holder.set_text(R.id.tv_prize_count_else, prize_detail.str("count_else"));//剩余人次
                		holder.set_text(R.id.tv_buy_count, MyApp.getResString(R.string.pepole_ci, holder.str("count")));
                		// On the user's own list the buy button reads "append".
                		if (is_me) {
                			holder.set_text(R.id.btn_buy_txt, MyApp.getResString(R.string.append));
                		}
            			// Passes this row's prize JSON and the fragment's root view to the host
            			// activity's cart animation.
            			holder.onclick(R.id.btn_buy, new PclickListener(prize_detail) { 
            				@Override
            				public void onclick() {
            					start_shopcart_anim(view, (Json) params[0]);
            				} 
                    	});
            			
            			holder.onclick(R.id.btn_look_num, new PclickListener(holder.str("order_id"), prize_title, "", holder.str("count")) { 
            				@Override
            				public void onclick() {
            					lookNums("/buy/buy_history_by_luck_nums?order_id="+params[0]+"&user_id="+uid, ""+params[1], ""+params[2], MyApp.getResString(R.string.curr_qi_canyu_mh)+MyApp.getResString(R.string.pepole_ci, params[3]));
            				} 
                    	});
                	}
        		}
            
        	}

	            // A row tap opens the prize page chosen by the row's prize_status.
	            public void onclick(BaseViewHolder holder) {
	            	ConstData.page_to_prize(context, holder.num("prize_status"), holder.json_ok("prize_detail"));
	            }
	
	            @Override
	            public void onscroll_bottom() {
	                MyApp.log("-------------------onscroll_bottom---------------------");
	                
	                
	                // isLoading blocks repeated bottom-scroll loads. It is cleared at once when
	                // there is no next page, else in databand, or in load_data_err for pages after
	                // the first.
	                if(!isLoading){
	                	isLoading=true;	                	
		                // No next page: the lock is released at once, since no request will come
		                // back to clear it.
		                if (!is_more) {
		                	hide_bar();
		                	isLoading=false;
		        			++exec_count;
		        			if (exec_count > 2)
		        				MyApp.toast(MyApp.getResString(R.string.no_more_data));
		        		} else {
		                	// The page number is raised before the request; load_data_err rolls it
		                	// back if the request fails.
		                	++page;
		    				get_data(true, page); 
		                }
	                }
	                
	                
	            } 
        };
        adaptor.view_text_tip_1=R.layout.app_list_nodata_tip;
        adaptor.has_scroll_event = true;
        adaptor.scroll_down_num = 3;
        
        if (is_me && status == 0) adaptor.has_tip_update_view = true;
        list_view.setDividerHeight(0);
        list_view.setSelector(R.drawable.app_blank);
        list_view.setAdapter(adaptor);
        
        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            	for (LotteryCount t : lottery_times) {
            		if (t !=null)
            			t.cancel();
            	}
        		lottery_times.clear();

                get_data(true, 1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });
        
        load_cache_data(temp_cache_name);
        return view;
    }
    
    
    public void onStart() {
    	super.onStart();
    	
    	if (is_first_load) {
    		is_first_load = false;
    		
            get_data(false, 1);
    	}
    }
    
    
    /**
     * Shows the host's bar (status 0 only) and requests page p. Page 1 uses the user's cache key
     * and resets page; other pages get an empty cache_name.
     */
    private void get_data(boolean force_refresh, int p) {
    	show_bar();
    	if (p == 1) {
    		cache_name = temp_cache_name;
    		page = p;
    	} else {
    		cache_name = "";
    	}
    	// num=20 matches the 20-row threshold databand uses for is_more.
    	get_server_data("/buy/buy_history_by_user?user_id="+uid+"&status="+status+"&num=20&page_no="+p, new Json(), force_refresh);
    }
    
    
	public void databand(Json json) {
		hide_bar();
	    pullListView.onRefreshComplete();
	    // Page 1 replaces the list; later pages append.
	    if (page == 1) adaptor.clear();
	    exec_count=0;
	    Json jsons[] = json.jarr("data");
	    // Example: 20 rows sets is_more and keeps the footer, while 13 rows ends paging. A final
	    // page of exactly 20 rows therefore costs one extra request that returns none.
	    is_more = jsons.length >= 20;
	    if (is_data_null) {
	        is_data_null = jsons.length == 0;
	        if (!is_data_null) adaptor.clear();
	    }
	    if (page > 1) adaptor.remove(holder_loading);
	    boolean isFirst = true;
	    for (Json j : jsons) {
	    	if (isFirst) {
	    		j.set("isFirst", true);
	    		isFirst = false;
	    	}
	    	
	        adaptor.add(new BaseViewHolder(R.layout.user_buy_prize_item, j));
	    }
	    if (is_more) adaptor.add(holder_loading);
	    isLoading=false;
	    // Page 1 resets to position 0 through refresh_pos; later pages only notify the adapter so
	    // the scroll position stays.
	    if (page == 1) adaptor.refresh_pos(page == 1 ? 0 : 60);
	    else adaptor.notifyDataSetChanged();
	}
	
	
    public void load_data_err(String result) {
    	hide_bar();
        // When the cached JSON parses with code 0, page 1 is rebuilt from it. A later page instead
        // releases the lock, undoes the page increment and shows a network toast.
        if (Json.parse(cache_data).num("code") == 0) {
        	if (page == 1) databand(Json.parse(cache_data));
        	else {
        		isLoading=false;
        		--page;
	        	MyApp.toast(MyApp.getResString(R.string.load_error_please_network_ok));
        	}
        } else {
        	// Otherwise the list is replaced by a refresh layout whose tap restores the list and
        	// retries page 1.
        	is_more = false;
        	show(R.id.layout_refresh);
    		hide(R.id.pull_refresh_list);
    		onclick(R.id.layout_refresh, new PclickListener() { 
				@Override
				public void onclick() {
					hide(R.id.layout_refresh);
					show(R.id.pull_refresh_list);
					get_data(true, 1);
				} 
        	});
        }
    }

    
    public void showPublishTime(BaseViewHolder holder) {
    	// Example: 125 seconds gives m=2 and s=5, displayed as "02:05:00" until the timer's first
    	// tick.
    	long seconds= holder.optLong("remain_sec");    	
    	if(seconds>0){
    		long m=seconds/60;
    		long s=seconds%60;
    		String ms=m+"";
	        String ss=s+""; 
        	if(m<10){
    			ms="0"+ms;
    		}
    		if(s<10){
    			ss="0"+ss;
    		}
    		set_text(holder.text_view(R.id.tv_lottery_time_2_2), ms+":"+ss+":"+"00" );
   	        // The has_text_time flag stored on the holder lets each row start only one
   	        // LotteryCount across repeated binds.
   	        if (!holder.boo("has_text_time")) {
   	        	holder.set("has_text_time", true);
	   	        LotteryCount t_1 = new LotteryCount(holder);
	   	        t_1.start();
	   	        lottery_times.add(t_1);
   	        }

    	}else{
    		set_text(holder.text_view(R.id.tv_lottery_time_2_2),  MyApp.getResString(R.string.in_progressing));
    	}
    }
    
    private void get_bingo_user(BaseViewHolder holder, Json bingo_user) {
    	if (bingo_user.num("user_id") < 1) {
    		holder.show(R.id.layout_type_2);
    		holder.hide(R.id.layout_type_3);
    		holder.show(R.id.layout_lottery_time_2_1);
    		holder.hide(R.id.layout_bingo_user);
    	} else {
    		MyApp.log("bingo_user:"+bingo_user);
			holder.show(R.id.layout_bingo_user);
			showImage(R.drawable.loading_2, bingo_user.json_ok("user").str("avatar"), holder.image_view(R.id.user_head), 128);
			holder.set_text(R.id.tv_bingo_user, bingo_user.json_ok("user").str("nickname"));//恭喜获得用户名
			holder.set_text(R.id.buy_count_3_2, MyApp.getResString(R.string.pepole_ci, bingo_user.str("count", "0")));
			holder.set_text(R.id.tv_lucynum, bingo_user.str("luck_num"));
			holder.set_text(R.id.tv_lottery_time_3, Utils.get_date_char(AppConfig.getDateFormatStr(), bingo_user.str("time")));
			holder.onclick(R.id.user_head, new PclickListener(bingo_user.str("user_id")) { 
				@Override
				public void onclick() {
					ConstData.page_to_other_user_center(context, ""+params[0]);
				} 
        	});
			holder.onclick(R.id.tv_bingo_user, new PclickListener(bingo_user.str("user_id")) { 
				@Override
				public void onclick() {
					ConstData.page_to_other_user_center(context, ""+params[0]);
				} 
        	});
    	}
    }
	
	
	class LotteryCount extends CountDownTimer {
	    String lotterying= MyApp.getResString(R.string.in_progressing);
	    private TextView tv_lottery_time;
	    public BaseViewHolder holder;
	    int prize_id;
	
	    public LotteryCount(BaseViewHolder holder) {
	        // Runs for the stored lottery_time when positive, else remain_sec*1000+1000 ms,
	        // ticking every 21 ms; remain_sec 30 gives 31000 ms.
	        super(holder.optLong("lottery_time") > 0 ? holder.optLong("lottery_time") : holder.optLong("remain_sec") * 1000 + 1000, 21);
	        // lottery_time is then overwritten with remain_sec*1000+1000, whichever duration was
	        // used.
	        holder.set("lottery_time", holder.optLong("remain_sec") * 1000 + 1000);
	        this.holder = holder;
	        // The TextView is captured once, so ticks keep writing to this view even if the row is
	        // rebound.
	        this.tv_lottery_time = holder.text_view(R.id.tv_lottery_time_2_2);
	        this.prize_id = holder.num("prize_id");
	    }
	
	    public void onTick(long millisUntilFinished) {
	    	// Keeps the holder's lottery_time counting down alongside the timer, 21 ms per tick.
	    	holder.set("lottery_time", holder.optLong("lottery_time") - 21);
	        // Under one tick left, the in-progress text is shown instead of a time.
	        if (millisUntilFinished < 21) {
	            set_text(tv_lottery_time, lotterying);
	        } else {
	            String str = Str.get_date_str("mm:ss.SSS", millisUntilFinished);
	            // show only two digits of the milliseconds
	            set_text(tv_lottery_time, str.substring(0, str.length() - 1));
	        }
	
	    }
	
	    /**
	     * Zeroing lottery_time and remain_sec makes a later bind choose the drawn layout.
	     */
	    public void onFinish() {
	        set_text(tv_lottery_time, lotterying);
	        holder.set("lottery_time", 0);
	        holder.set("remain_sec", 0);
	        cancel();
	
	        // A background thread waits 1.5 s, fetches the prize's win history, then posts the
	        // result to the UI thread.
	        new Pthread(holder, prize_id) {
	            public void run() {
	                try {
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	            	String result = MyApp.http_get("/lottery/win_history_by_prize?prize_id="+params[1]);
	            	MyApp.ui_handler.post(new Prunnable(params[0], result) { 

	                    public void run() {
	                    	LotteryCount.this.holder.hide(R.id.layout_type_1);
	                    	LotteryCount.this.holder.hide(R.id.layout_type_2);
	                    	LotteryCount.this.holder.show(R.id.layout_type_3);
	            			BaseViewHolder holder = (BaseViewHolder) params[0];
	            			// The winner data is stored on the holder as "lottery", so later binds
	            			// read it through json_ok("lottery") and rebuild the drawn layout.
	            			Json j = Json.parse(""+params[1]).json_ok("data");
	            			holder.set("lottery", j);
	                		get_bingo_user(holder, j);
	                		Json prize_detail = holder.json_ok("prize_detail");
	            			String prize_title = MyApp.getResString(R.string.no_phase, prize_detail.str("peroid"))+" "+prize_detail.str("title");
	                    	// Rebinds the drawn layout's button with the newly fetched luck_num.
	                    	holder.onclick(R.id.btn_look_num_3, new PclickListener(holder.str("order_id"), prize_title, j.str("luck_num"), holder.str("count")) { 
		        				@Override
		        				public void onclick() { 
		        					lookNums("/buy/buy_history_by_luck_nums?order_id="+params[0]+"&user_id="+uid, ""+params[1], ""+params[2], MyApp.getResString(R.string.curr_qi_canyu_mh)+MyApp.getResString(R.string.pepole_ci, params[3]));
		        				} 
		                	});
	                    } 
	                });
	            } 
	        };
	    }
	}
	
	
	/**
	 * Forwards the cart animation to the static mAct of the host activity chosen by activity_type;
	 * other types do nothing.
	 */
	private void start_shopcart_anim(View click_view, Json json) {
		if (activity_type == 1) {
			UserBuyHistory.mAct.setAnim(click_view, json);
		} else if (activity_type == 2) {
			UserOther.mAct.setAnim(click_view, json);
		}
	}
	
	
	private void show_bar() {
		// The bar is shown only for status 0 lists, but hide_bar below runs for any status.
		if (status == 0) {
			if (activity_type == 1) {
				UserBuyHistory.show_bar();
			} else if (activity_type == 2) {
				UserOther.show_bar();
			}
		}
	}
	
	
	private void hide_bar() {
		if (activity_type == 1) {
			UserBuyHistory.hide_bar();
		} else if (activity_type == 2) {
			UserOther.hide_bar();
		}
	}

}
