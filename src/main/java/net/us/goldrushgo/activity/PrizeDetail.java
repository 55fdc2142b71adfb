/*
 * Shows one lottery prize period: pictures, title, buy progress, countdown or winner, past winners
 * and a paged list of buyers. create() wires the views and reads the intent Json; a positive
 * prize_id selects announce mode, which fetches by prize id, while otherwise goods_id is used.
 * onstart() first binds any cached intent data, then calls get_data() once. A successful response
 * reaches databand(), which passes the data to data_show() and get_user_buy_logs(). data_show()
 * picks one of four states from remain_sec and count_else and fills the matching sections. Network
 * calls run inside Pthread bodies and post their results back through MyApp.ui_handler, where they
 * update views and the shared fields page, is_more, prize_id and curr_lucknum.
 */
package net.us.goldrushgo.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.rentenix.Json;
import com.rentenix.PclickListener;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.rentenix.Str;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.BaseActivity;
import net.us.goldrushgo.common.ConstData;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.common.OtherSDK;
import net.us.goldrushgo.common.Pfile;
import net.us.goldrushgo.common.Shopcart;
import net.us.goldrushgo.common.User;
import net.us.goldrushgo.widget.ChangeNumDialog;
import net.us.goldrushgo.widget.Pdialog;
import net.us.goldrushgo.widget.viewpager.AutoScrollViewPager;
import net.us.goldrushgo.widget.viewpager.CircleIndicator;
import net.us.goldrushgo.widget.viewpager.ImagePagerAdapter;

public class PrizeDetail extends BaseActivity {

    /**
     * Static, so every PrizeDetail instance shares it; create() sets it to the localized detail
     * title before showing it.
     */
    static String CURR_TITLE = "";
    static final int JDWY_RECHARGE_RESULT = 1;
    /**
     * Request code that onactivityresult() checks; a matching result whose ag_load extra is "true"
     * forces a reload.
     */
    private final int GO_BUY_RETURN = 3;
    /**
     * At most one countdown is live: data_show() cancels any previous timer before making a new
     * one, ondestroy() cancels it, and onFinish() nulls it.
     */
    private LotteryCount lottery_timer;
    private LinearLayout layout_buy_users;
    private AlertDialog mDialog;
    private ImageView shopCart;

    private AutoScrollViewPager viewPager;
    /**
     * The pager starts at a position far from zero, so its raw positions are folded back onto
     * banner indexes by modulo.
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            // With 3 banners, the start position 30000 gives index 0 and position 30001 gives
            // index 1.
            index = position % bannerList.size();
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    String goods_id = "";
    /**
     * Zero until set; in goods mode data_show() fills it from the response so that later requests
     * keyed by prize id can use it.
     */
    int prize_id = 0;
    String prize_title = "";
    boolean is_gallery = true;
    int buy_user_last_id = 0;
    
    @Override
    public void create() {
        layout(R.layout.prize_detail);
        CURR_TITLE = MyApp.getResString(R.string.prize_detail);
        set_text(R.id.title, CURR_TITLE);
        // Indeterminate header spinner; onstart shows it before the first fetch and databand()
        // hides it.
        bar = (ProgressBar) find(R.id.pro_header);
        bar.setIndeterminate(true);

        hide(R.id.action_title);

        /* 购物车 */
        shopCart = image_view(R.id.img_shopcart_ico);
        // The badge mirrors the size of MyApp.shopping_cart_prizes; it is refreshed again after
        // every cart change on this screen.
        show_shopcart_ico_num();
        onclick(R.id.btn_shopcart_show, new PclickListener() {
            @Override
            public void onclick() {
                // Index 3 asks the index screen for the cart tab; onstart() in any PrizeDetail
                // sees the value above -1 and finishes, so stacked detail screens close too.
                MyApp.goto_index_fragment_idx = 3;
                finish();
            }
        });

        // 获取pullrefreshscrollview控件
        pullScrollView = (PullToRefreshScrollView) find(R.id.pull_refresh_scrollview);
        // Pull-down reloads the whole detail with force_refresh; pull-up pages the buyer list.
        pullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                get_data(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // is_more is false until a buyer page returns 20 or more rows, so pull-up only
                // completes the refresh spinner.
                if (!is_more) {
                    hide(bar);
                    // 完成刷新
                    refreshView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pullScrollView.onRefreshComplete();
                        }
                    }, 100);
                    // exec_count counts pull-ups that had nothing more to load; the toast appears
                    // from the third one on (1, 2, then 3 > 2). Nothing in this class resets it.
                    exec_count++;
                    if (exec_count > 2) {
                        MyApp.toast(MyApp.getResString(R.string.no_more_data));
                    }
                } else {
                    // page is advanced before the request, and get_prize_buy_users() appends that
                    // page's rows; get_data() sets page back to 1.
                    page++;
                    get_prize_buy_users();
                }
            }
        });

        // 动态设置FrameLayout的高度
        FrameLayout layout_banner = (FrameLayout) find(R.id.layout_banner);
        // The cast requires the banner frame's parent to be a RelativeLayout; the height comes
        // from getBannerHeight() and the screen width.
        RelativeLayout.LayoutParams layout_banner_params = (RelativeLayout.LayoutParams) layout_banner.getLayoutParams();
        layout_banner_params.height = getBannerHeight(MyApp.screen_width);
        layout_banner.setLayoutParams(layout_banner_params);

        /* 首页轮播图初始化 */
        viewPager = (AutoScrollViewPager) find(R.id.viewpager_default);
        indicator = (CircleIndicator) find(R.id.indicator_default);
        layout_buy_users = linear_layout(R.id.layout_buy_users);

        // 获取缓存基础信息并检验
        json_intent = intent;
        // A value above -1 tells onstart() to bind json_intent right away using that status code.
        curr_status = intent.num("curr_status");
        prize_id = intent.num("prize_id");
        MyApp.log("cache:" + json_intent);

        /* 公告页面 */
         announcePage = prize_id > 0;

        if (announcePage) {
            Map<String, Object> map = new HashMap<>();
            map.put("announceDetail", "show");
            OtherSDK.event(context,"ANNOUNCED_DETAIL_SHOW", map);
        } else {
            Map<String, Object> map = new HashMap<>();
            map.put("goodsDetail", "show");
            OtherSDK.event(context,"GOODS_DETAIL_PAGE_SHOW", map);
            // Only goods mode reads goods_id from the intent; announce mode takes it from the
            // response in data_show().
            goods_id = intent.str("goods_id");
        }

        /* 清除页面跳转标记 */
        MyApp.clear_goto();
        
        /* 开始页面停留计时 */
        OtherSDK.TimeUtil.start();
    }
    
    /**
     * 底部购物车显示数量
     */
    private void show_shopcart_ico_num(){
        // Hides the badge completely when the cart is empty instead of showing 0.
        if (MyApp.shopping_cart_prizes.size() > 0) {
            show(R.id.layout_shopcart_num);
            set_text(R.id.tv_shopcart_num, "" + MyApp.shopping_cart_prizes.size());
        } else {
            hide(R.id.layout_shopcart_num);
        }
    }

    /**
     * is_first_load keeps the initial get_data() call to the first onstart(); later returns to the
     * screen do not refetch by themselves.
     */
    boolean is_data_null = true;
    boolean is_first_load = true;
    private int curr_status = -1;

    /**
     * 初始化数据
     */
    Json json_intent = null;
    
    @Override
    public void onstart() {
    	// Checked before any binding, so a pending jump to an index tab or a return from
    	// registration closes this screen without drawing it.
    	if (MyApp.goto_index_fragment_idx > -1) {
    		finish();
    	} else if (MyApp.is_from_register) {
            finish();
        }  else {

    		/* 如果第一次进入 或者 出现了异常处理 或 中奖信息 页面返回 */
    		if (curr_status > -1) {
        		
        		show(R.id.layout_body);
    			// The status comes from the intent; it is reset to -1 right after so the cached
    			// data is bound only once.
    			band_prize_detail_data(json_intent, curr_status);
    			curr_status = -1;
        	}
    		if (is_first_load) {
    			is_first_load = false;
    			show(bar);
    			get_data(false);
    		}
    	}
    }

    private boolean announcePage = false;
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void ondestroy() {
        super.ondestroy();
        // A CountDownTimer keeps ticking after the activity is gone, so it is stopped here before
        // it can write to dead views.
        if (lottery_timer != null) {
            lottery_timer.cancel();
        }

        // The elapsed time since create() is folded into the event name by calcDuration() with the
        // PRIZE_LEVEL key.
        long time = OtherSDK.TimeUtil.end();
        HashMap<String, Object> map = new HashMap<>();
        map.put("goods_detail","in");
        OtherSDK.event(context, OtherSDK.calcDuration(time,"PRIZE_LEVEL"), map);
    }

    /*******************************************************************
     * get and show user buy log list
     *******************************************************************/
    private void get_user_buy_logs(Json json) {

        // Logged-out users get no request, and the buy-log section keeps whatever visibility the
        // layout gives it.
        if (User.isLogin()) {

            new Pthread(json) {
                @Override
                public void run() {
                    Json prize = (Json) params[0];
                    // The query pairs the prize's own prize_id with the logged-in user's id, so
                    // only this user's numbers come back.
                    String url = "/buy/buy_history_by_luck_nums?prize_id=" + prize.str("prize_id") + "&user_id=" + MyApp.user.user_id();
                    Json json = Json.parse(MyApp.http_get(url));
                    // Prunnable params carry [response, url, prize]; the url at index 1 is reused
                    // later by the "show all numbers" button.
                    MyApp.ui_handler.post(new Prunnable(json, url, prize) {
                        public void run() {
                            Json json = (Json) params[0];
                            Json prize = (Json) params[2];
                            if (json.num("code") == 0) {
                                show(R.id.layout_user_buy_logs);
                                // A code 0 reply with an empty data array shows the tip view
                                // instead of the number slots.
                                Object[] objs = json.arr("data");
                                if (objs.length > 0) {
                                    hide(R.id.layout_user_buy_logs_tip);
                                    show(R.id.layout_user_buy_logs_data);
                                    
                                    // Only three number slots exist; the loop fills at most the
                                    // first three lucky numbers and stops there.
                                    int[] num_ids = new int[] { R.id.tv_user_buy_log_num_1, R.id.tv_user_buy_log_num_2, R.id.tv_user_buy_log_num_3 };
                                    for (int i = 0; i < objs.length; i++) {
                                        if (i < 3) {
                                            set_text(num_ids[i], "" + objs[i]);
                                        } else {
                                            break;
                                        }
                                    }
                                    // The count label uses the full array length, not the three
                                    // shown numbers; for example, 7 numbers show 3 slots and a
                                    // count of 7.
                                    String count = MyApp.getResString(R.string.pepole_ci, objs.length);
                                    set_text(R.id.tv_user_buy_count, count);

                                    // With more than 3 numbers, a button opens lookNums with the
                                    // request url, a "period + title" heading, the current lucky
                                    // number and the count label.
                                    if (objs.length > 3) {
                                        show(R.id.btn_show_user_buy_nums);
                                        String title = MyApp.getResString(R.string.no_phase, prize.str("peroid")) + " " + prize.str("title");
                                        onclick(R.id.btn_show_user_buy_nums, new PclickListener(params[1], title, count) {
                                            @Override
                                            public void onclick() {
                                                // curr_lucknum is read at click time, so it holds
                                                // whatever show_bingo_user() last stored for an
                                                // announced prize.
                                                lookNums("" + params[0], "" + params[1], curr_lucknum, MyApp.getResString(R.string.curr_qi_canyu_mh) + params[2]);
                                            }
                                        });
                                    }
                                } else {
                                    show(R.id.layout_user_buy_logs_tip);
                                    hide(R.id.layout_user_buy_logs_data);
                                }
                            }
                        }
                    });
                }
            };
        }
    }

    /**
     * 显示，晒单
     *
     * @param json
     */
    private void showPrizeShare(final Json json) {

        // The server's display_show_button flag alone decides whether the show-order entry is
        // visible.
        boolean share = json.boo("display_show_button");
        if (share) {

            show(R.id.btn_prize_layout);
            onclick(R.id.btn_show_prize, new PclickListener() {

                @Override
                public void onclick() {
                    ConstData.page_to_show_prize_by_goods(context, goods_id);
                }
            });

        } else {
            hide(R.id.btn_prize_layout);
        }
    }

    /**
     * 最近几期历史中奖信息
     *
     * @param prizeId
     *            商品期数ID
     */
    private void showPeriodWinning(String prizeId) {

        // Loads the honor list for one prize and draws three cells in a fixed order: top buyer,
        // first buyer, last buyer.
        new Pthread(prizeId) {

            @Override
            public void run() {

                Json json = Json.parse(MyApp.http_get("/buy/buy_honor_list?prize_id=" + params[0]));

                MyApp.ui_handler.post(new Prunnable(json) {

                    public void run() {
                        Json data = ((Json) params[0]).json("data");

                        // A missing data object becomes an empty Json, so the three cells still
                        // render with placeholder text.
                        if (data == null) {
                            data = new Json();
                        }

                        findViewById(R.id.layout_period).setVisibility(View.VISIBLE);
                        LinearLayout layoutPeriodWinning = (LinearLayout) findViewById(R.id.layout_period_winning);
                        // Cleared first because data_show() runs on every reload and would
                        // otherwise add the cells again.
                        layoutPeriodWinning.removeAllViews();
                        // The width is overridden below, and weight 1 spreads the cells evenly.
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.weight = 1.0f;

                        Json top_item = data.json("top_item");
                        View top = buildWinner(top_item, 0);
                        // Integer division happens first, then the float is truncated back; a
                        // 1080-pixel screen gives 360 per cell. The one params object is shared by
                        // all three cells.
                        int width = (int) (MyApp.screen_width / 3 + 0.5f);
                        layoutParams.width = width;
                        layoutPeriodWinning.addView(top, layoutParams);
                        // num() with default -1 means a click handler is attached only when the
                        // item carries a non-negative user_id.
                        if (top_item != null && top_item.num("user_id", -1) > -1) {
                            top.setOnClickListener(new PclickListener(top_item.str("user_id")) {

                                @Override
                                public void onclick() {
                                    goto_other_user_center("" + params[0]);
                                }
                            });
                        }

                        Json first_item = data.json("first_item");
                        View first = buildWinner(first_item, 1);
                        layoutPeriodWinning.addView(first, layoutParams);
                        if (first_item != null && first_item.num("user_id", -1) > -1) {
                            first.setOnClickListener(new PclickListener(first_item.str("user_id")) {

                                @Override
                                public void onclick() {
                                    goto_other_user_center("" + params[0]);
                                }
                            });
                        }

                        Json last_item = data.json("last_item");
                        View last = buildWinner(last_item, 2);
                        layoutPeriodWinning.addView(last, layoutParams);
                        if (last_item != null && last_item.num("user_id", -1) > -1) {
                            last.setOnClickListener(new PclickListener(last_item.str("user_id")) {

                                @Override
                                public void onclick() {
                                    goto_other_user_center("" + params[0]);
                                }
                            });
                        }
                    }
                });
            }
        };
    }

    /**
     * 创建中奖结果视图
     *
     * @param json
     * @param tag
     *            标记
     */
    private View buildWinner(Json json, int tag) {

        // 准备数据
        View view = View.inflate(context, R.layout.item_prize_detail_period_winning, null);
        view.setBackgroundResource(R.drawable.color_white_gray);

        ImageView ivPeriodUser = (ImageView) view.findViewById(R.id.iv_period_user);
        TextView tvPeriodLevel = (TextView) view.findViewById(R.id.tv_period_level);
        TextView tvPeriodUser = (TextView) view.findViewById(R.id.tv_period_user);
        TextView tvPeriodCount = (TextView) view.findViewById(R.id.tv_period_count);

        String url = "";
        int level = 0;
        String nickName = "";
        String sCount = "";
        int count = 0;

        // Null item or user objects are replaced with empty Json, so the fallbacks apply: nickname
        // "???" and count -1.
        if (json == null) {
            json = new Json();
        }

        Json user = json.json("user");
        if (user == null) {
            user = new Json();
        }

        if (tag == 0) {
            url = user.str("avatar");
            level = R.string.period_more;
            nickName = user.str("nickname", "???");
            // A count of -1 means the field was absent; it selects the placeholder text and,
            // below, the gray color.
            count = json.num("count", -1);

            if (count == -1) {
                sCount = MyApp.getResString(R.string.more);
            } else {
                sCount = MyApp.getResString(R.string.pepole_ci, count);
            }
        }

        if (tag == 1) {
            url = user.str("avatar");
            level = R.string.period_first;
            nickName = user.str("nickname", "???");
            count = json.num("count", -1);

            if (count == -1) {
                sCount = MyApp.getResString(R.string.first);
            } else {
                sCount = MyApp.getResString(R.string.pepole_ci, count);
            }
        }

        if (tag == 2) {
            url = user.str("avatar");
            level = R.string.period_last;
            nickName = user.str("nickname", "???");
            count = json.num("count", -1);

            if (count == -1) {
                sCount = MyApp.getResString(R.string.last);
            } else {
                sCount = MyApp.getResString(R.string.pepole_ci, count);
            }
        }

        showImage(R.drawable.icon_period_normal, url, ivPeriodUser, 128);
        tvPeriodLevel.setText(level);
        tvPeriodUser.setText(nickName);
        tvPeriodCount.setText(sCount);

        // 匿名用户
        if ("???".equals(nickName)) {
            tvPeriodUser.setTextColor(getResources().getColor(R.color.gray));
        } else {
            tvPeriodUser.setTextColor(getResources().getColor(R.color.text_56));
        }

        // 无限
        if (count == -1) {
            tvPeriodCount.setTextColor(getResources().getColor(R.color.gray));
        } else {
            tvPeriodCount.setTextColor(getResources().getColor(R.color.dialog_title));
        }

        return view;
    }

    /*******************************************************************
     * show prize_detail data
     *******************************************************************/
    public void data_show(final Json json) {
    	// Every fetch lands here and redraws all sections from scratch; into_data() hides them
    	// first, and the state branches below show only what applies.
    	is_data_null = false;
        buy_user_last_id = 0;
        goods_id = json.str("goods_id");
        // A positive prize_id from the intent is kept; otherwise the response supplies it for
        // showPeriodWinning(), the buyer list and the winner lookup.
        if (prize_id <= 0){
            prize_id = json.num("prize_id");
        }

        /* 显示，晒单 */
        showPrizeShare(json);

        /* 最近几期中奖结果 */
        showPeriodWinning(prize_id + "");

        /**
         * 图文详情
         */
        bindGraphicDetails(json);

        /* 跳转到中奖记录 */
        onclick(R.id.btn_prize_lottery, new PclickListener() {

            @Override
            public void onclick() {
                ConstData.page_to_win_history_by_prize(context, goods_id);
            }
        });

        show(R.id.layout_body);

        into_data();

        /* thumb_slide */
        banner_count = 0;
        bannerList.clear();
        // thumb_slide is a '|'-separated list, and empty pieces are skipped; "a.jpg||b.jpg" gives
        // two banners and banner_count 2.
        String[] banners = json.str("thumb_slide").split("\\|");
        for (int i = 0; i < banners.length; i++) {

        	if (!Str.isEmpty(banners[i])) {
        	    banner_count++;
                bannerList.add(banners[i]);
        	}
        }
        bandBannerAdapter();
        
        /* 绑定基本信息到视图 */
        band_prize_detail_data(json, -1);

        // 0 means drawn, a positive value is seconds left on the countdown, and anything else
        // falls through to the sold-out or in-progress checks.
        int remain_sec = json.num("remain_sec");
        
        if (remain_sec == 0) {

            int status = 2;
            showStatus(status);

            // 再次请求中奖用户接口数据
            new Pthread() {

                public void run() {
                    String result = MyApp.http_get("/lottery/win_history_by_prize?prize_id=" + prize_id);
                    MyApp.ui_handler.post(new Prunnable(result) {
                        public void run() {
                            Json json = Json.parse("" + params[0]);
                            if (json.num("code") == 0) {
                                show_bingo_user(json.json_ok("data"), 1);
                            } else {
                                show_bingo_user(new Json(), 1);
                            }
                        }
                    });
                }
            };

            bottomButtons(true);
            
            // When a newer period is running, the bottom button opens it as a new PrizeDetail
            // whose intent Json carries only prize_id, which starts it in announce mode.
            if(json.json_ok("current_prize").boo("showed")){
                set_text(R.id.tv_buy_btn_text,MyApp.getResString(R.string.no_phase,json.json_ok("current_prize").str("peroid"))+MyApp.getResString(R.string.hot_jxing));
                onclick(R.id.btn_new_prize,new PclickListener(Json.parse("prize_id:"+json.json_ok("current_prize").str("prize_id"))) {
                    @Override
                    public void onclick() {
                        /* 跳转到详情页面 */
                        Map<String, Object> map = new HashMap<>();
                        map.put("go", "click");
                        OtherSDK.event(context,"PRIZE_DETAIL_GOTO", map);
                        start_activity(PrizeDetail.class, (Json)params[0]);
                    }
                });
            }else{
                // No newer period: the button only shows the sold-out text and the app_btn_1_2
                // background, and no click listener is set here.
                set_text(R.id.tv_buy_btn_text,MyApp.getResString(R.string.product_already_sold_out));
                set_background(R.id.btn_new_prize, R.drawable.app_btn_1_2);
            }
        } else if (remain_sec > 0) { // countdowning

            int status = 1;
            showStatus(status);
            show(R.id.layout_loading_lottery);

            onclick(R.id.btn_loading_lottery_time, new PclickListener(json.str("prize_id")) {

                @Override
                public void onclick() {
                    ConstData.page_to_calculation_rules(context, "" + params[0]);
                }
            });
            
            if (lottery_timer != null) {
            	lottery_timer.cancel();
            }
            // Each new detail load starts a fresh timer from the server's remaining seconds; the
            // previous one was cancelled just above.
            lottery_timer = new LotteryCount(remain_sec);
            lottery_timer.start();
            bottomButtons(true);
            if(json.json_ok("current_prize").boo("showed")){
            	set_text(R.id.tv_buy_btn_text,MyApp.getResString(R.string.no_phase,json.json_ok("current_prize").str("peroid"))+MyApp.getResString(R.string.hot_jxing));
            	// Same target as the announced branch, but handed to onclick() as a class and
            	// Json, with no analytics event.
            	onclick(R.id.btn_new_prize,PrizeDetail.class,Json.parse("prize_id:"+json.json_ok("current_prize").str("prize_id")));
            }else{
            	set_text(R.id.tv_buy_btn_text,MyApp.getResString(R.string.product_already_sold_out));
                set_background(R.id.btn_new_prize, R.drawable.app_btn_1_2);
            }
        } else if (json.num("count_else") <= 0) {

        	show_bingo_user(new Json(), 1);
        	bottomButtons(true);
            set_text(R.id.tv_buy_btn_text,MyApp.getResString(R.string.announce_calcing));
	        set_background(R.id.btn_new_prize, R.drawable.app_btn_1_2);
            
        } else {

    		int status = 0;
            showStatus(status);

            show(R.id.layout_buy_progress);
            // The total and remaining labels both use the person-count format; price acts as the
            // total number of shares.
            set_text(R.id.tv_buy_all_count, MyApp.getResString(R.string.pepole_ci,json.str("price")));
            set_text(R.id.layout_buy_surplus_count, MyApp.getResString(R.string.pepole_ci,json.str("count_else")));
            ProgressBar pro_buy = (ProgressBar) find(R.id.pro_buy_count);
            int progress = 0;
            int znum = json.num("price");
            int cnum = json.num("count_buyed");
            // Percent is integer math: price 200 with 50 bought gives 50 * 100 / 200 = 25; bought
            // at or above price shows 100, and none shows 0.
            if (znum <= cnum) {
                pro_buy.setProgress(100);
            } else if (cnum <= 0) {
            	pro_buy.setProgress(0);
            } else {
                progress = (cnum * 100) / znum;
                pro_buy.setProgress(progress);
            }

            // From the second period on, the latest winner of this goods item is fetched (num=1)
            // and shown as a previous-period winner (status 0).
            if (json.num("peroid") > 1) {
                new Pthread() {

                    public void run() {
                        String result = MyApp.http_get("/lottery/win_history_by_goods?goods_id=" + goods_id + "&num=" + 1);
                        MyApp.ui_handler.post(new Prunnable(result) {
                            public void run() {
                                Json json = Json.parse("" + params[0]);
                                if (json.num("code") == 0) {
                                    Json[] jsons = json.jarr("data");
                                    if (jsons.length > 0) {
                                        show_bingo_user(jsons[0], 0);
                                    }
                                }
                            }
                        });
                    }
                };
            }

            bottomButtons(false);
            set_text(R.id.tv_buy_btn_text, "");
            // Logged-out users are sent to login; otherwise the whole prize Json goes into the
            // cart and the screen closes to the cart tab.
            onclick(R.id.btn_buy, new PclickListener(json) {
                @Override
                public void onclick() {
                    if (!User.isLogin()) {

                        /* 跳转到登录页面 */
                        Map<String, String> map = new HashMap<>();
                        map.put("buy", "goLogin");
                        OtherSDK.event(context, "PRIZE_TO_LOGIN", map);//跳转到登录
                        ConstData.login(context, PrizeDetail.class.getSimpleName(), "");//跳转到登录

                    } else {
                        Map<String, String> map = new HashMap<>();
                        map.put("buy", "click");
                        OtherSDK.event(context, "PRIZE_DETAIL_BUY_CLICK", map);
                        Shopcart.shopping_cart_add((Json)params[0], true);
                        show_shopcart_ico_num();
                        /**
                         * 跳转到购物车，立即购买
                         */
                        MyApp.goto_index_fragment_idx = 3;
                        finish();
                    }
                }
            });
            
            // 购物车事件
            onclick(R.id.btn_shopcart, new PclickListener(json) {
                @Override
                public void onclick() {
                    if (!User.isLogin()) {

                        /* 跳转到登录页面 */
                        Map<String, String> map = new HashMap<>();
                        map.put("addShopCar", "goLogin");
                        OtherSDK.event(context, "PRIZE_TO_LOGIN", map);
                        ConstData.login(context, PrizeDetail.class.getSimpleName(), MyApp.getResString(R.string.add_shopcart_fail_login_timeout_or_no_login));//跳转到登录
                    } else {

                        // 弹出选择数量弹窗
                        showSelectProductNumDialog(1, (Json)params[0], view);
                    }
                }
            });

            // 弹出对话框提示
            if (Str.isEmpty(MyApp.get_data("first_look_prize"))) {
                show_prize_mask(Pdialog.create_mask_prize(context,
                        R.drawable.radius_line_red_2,
                        MyApp.getResString(R.string.in_progress),
                        json.str("title"),
                        json.str("peroid"),
                        znum,
                        json.num("count_else"),
                        progress,
                        false));
            }
        }

        /* 设置显示 */
        show(R.id.layout_fun_items);
        // A missing show_prize_count prints as "(0)".
        set_text(R.id.tv_show_prize_count, "(" + json.str("show_prize_count", "0") + ")");
        set_text(R.id.tv_buy_start_time, "(" + json.str("created") + MyApp.getResString(R.string.start) + ")");
        show(layout_buy_users);

        // page is 1 after get_data(), and into_data() emptied the list, so this loads the first
        // buyer page onto a clean list.
        get_prize_buy_users();
    }

    /**
     * 图文详情
     *
     * @param json
     */
    private void bindGraphicDetails(Json json) {

        // Reads prize_id from the Json rather than the field, so the link always matches the data
        // just bound.
        String prize_id = json.str("prize_id");
        String url = "/graphic_details.html?prize_id=" + prize_id;
        View layout = findViewById(R.id.layout_graphic_details);
        layout.setOnClickListener(new PclickListener(url) {
            @Override
            public void onclick() {
                ConstData.page_to_graphic_details(context, "" + params[0]);
            }
        });
    }

    /**
     * 显示选择数量Dialog
     * 
     * @param from
     *            0:立即购买, 1:加入购物车
     * @param json
     *            商品
     */
    public void showSelectProductNumDialog(int from, Json json) {
        // Without a view there is nothing to animate from.
        showSelectProductNumDialog(from, json, null);
    }

    /**
     * 显示选择数量Dialog
     * 
     * @param from
     *            0:立即购买, 1:加入购物车
     * @param json
     *            商品
     * @param view
     *            被点击图片（用于执行动画）
     */
    public void showSelectProductNumDialog(final int from, final Json json, final View view) {

        ChangeNumDialog dialog = new ChangeNumDialog(mActivity);

        /* 查询剩余可购买数量 */
        dialog.setMaxNum(json.num("count_else"));
        dialog.setCurrentNum(json.num("price_tag", 1));
        dialog.setStep(json.num("price_tag", 1));

        if (from == 0) {
            dialog.setConfirmText(MyApp.getResString(R.string.immediately_buy));
        } else if (from == 1) {
            dialog.setConfirmText(MyApp.getResString(R.string.add_shopcart));
        }
        dialog.setOnActionListener(new ChangeNumDialog.OnActionListener() {
            @Override
            public void onChangedBefore(EditText etNumber, int max) {
                // The typed value only picks a direction: above max it is clamped down, otherwise
                // it goes toward the upper limit.
                int oNum = Integer.valueOf(etNumber.getText().toString());
                if (oNum > max) {
                    subNum(etNumber, max);
                } else {
                    addNum(etNumber, max);
                }
            }

            @Override
            public void onChangedAfter(EditText etNumber, int max) {
            }

            private void addNum(EditText etNumber, int max) {
                int max_buy_num = json.num("count_else");
                // At or beyond count_else the field becomes count_else; otherwise it becomes max
                // rounded by checkNum().
                changeText(etNumber, max, max >= max_buy_num, max_buy_num);
            }

            private void subNum(EditText etNumber, int max) {
                int min_buy_num = json.num("price_tag", 1);
                // At or below price_tag the field becomes price_tag; for example, text 50, max 40
                // and price_tag 10 give "40".
                changeText(etNumber, max, max <= min_buy_num, min_buy_num);
            }

            // atBoundary picks the boundary value (count_else or price_tag); otherwise the limit
            // rounded by checkNum is written. The cursor is moved to the end after each rewrite.
            private void changeText(EditText etNumber, int max, boolean atBoundary, int boundary) {

                int min_buy_num = json.num("price_tag", 1);
                /* 倍数购买，余数为1的情况 */
                int checkNum = checkNum(min_buy_num, max);

                if (atBoundary) {
                    etNumber.setText(String.valueOf(boundary));
                    etNumber.setSelection(etNumber.getText().length());
                } else {
                    etNumber.setText(String.valueOf(checkNum));
                    etNumber.setSelection(etNumber.getText().length());
                }
            }

            // Rounds down to a multiple of price_tag: with price_tag 10, max 37 gives 30, and max
            // 5 rounds to 0 and so becomes 10. With price_tag 1 the value is unchanged.
            private int checkNum(int min_buy_num, int max) {
                if (min_buy_num > 1) {

                    max = max / min_buy_num * min_buy_num;
                    if (max < 1) {
                        max = min_buy_num;
                    }
                }
                return max;
            }

            /**
             * 添加到购物车
             */
            private void addShoppingCart(int newNum, Json json) {
                // The badge and the event are updated only when setAnimShopping() reports success.
                if (Shopcart.setAnimShopping(newNum, PrizeDetail.this, shopCart, view, json, "detail")) {
                    show_shopcart_ico_num();
                    Map<String, String> map = new HashMap<>();
                    map.put("addShopCar", "addShopCar");
                    OtherSDK.event(context, "click_good", map);
                }
            }

            /**
             * 直接购买
             */
            private void buyRightAway(int newNum, Json json) {

                // Adds the chosen quantity, then sets tab index 3 and closes, the same jump the
                // Buy button uses.
                Shopcart.shopping_cart_add(json, newNum, true);
                show_shopcart_ico_num();
                /**
                 * 跳转到购物车，立即购买
                 */
                MyApp.goto_index_fragment_idx = 3;
                finish();
            }

            @Override
            public void onComplete(Dialog dia, int newNum) {
                if (from == 0) {
                    buyRightAway(newNum, json);
                } else if (from == 1) {
                    addShoppingCart(newNum, json);
                }
            }
        });

        dialog.show();
    }

    /**
     * 显示详情（页码、商品名称、进度）
     *
     * @param json
     * @param status
     */
    private void band_prize_detail_data(Json json, int status) {

        // Used two ways: with the intent Json and its status from onstart() for a fast first draw,
        // or with status -1 from data_show() for the header only.
        show(R.id.layout_title);

        TextView tvPrizeNo = (TextView) findViewById(R.id.tv_prize_no);
        TextView tvPrizeName = (TextView) findViewById(R.id.tv_prize_name);

        String noPhase = MyApp.getResString(R.string.no_phase, json.str("peroid"));
        tvPrizeNo.setText(noPhase);
        tvPrizeName.setText(json.str("title"));

        int price_tag = json.num("price_tag", 1);

        // A price_tag above 1 shows the badge; 10 keeps the layout's default look, and any other
        // value switches to ico_area.
        if (price_tag > 1) {
            show(R.id.ico_characteristic);
            if (price_tag != 10) {
                set_background(R.id.ico_characteristic, R.drawable.ico_area);
            }
        }

        // Only cached data reaches this part; it shows the thumbnail in the single-image slot
        // until the banner pager is bound.
        if (status > -1) {
            Pfile.showImage(context, R.drawable.loading_2, json.str("thumb_nail"), image_view(R.id.img_banner_image));

            if (status == 2) {

                showStatus(2);

            } else if (status == 1) {

                showStatus(1);

                // No timer is started here; a fixed "counting down" text stands in until
                // data_show() starts LotteryCount.
                show(R.id.layout_loading_lottery);
                set_text(R.id.tv_loading_lottery_time, MyApp.getResString(R.string.zz_count_downning));

            } else if (status == 0) {

                if (json.num("count_else") <= 0) {

                    show_bingo_user(new Json(), 1);
                    bottomButtons(true);
                    set_text(R.id.tv_buy_btn_text, MyApp.getResString(R.string.announce_calcing));
                    set_background(R.id.btn_new_prize, R.drawable.app_btn_1_2);

                } else {

                    showStatus(0);

                    show(R.id.layout_buy_progress);
                    set_text(R.id.tv_buy_all_count, MyApp.getResString(R.string.pepole_ci,json.str("price")));
                    // Unlike data_show(), the remaining count is written as the raw number,
                    // without the person-count format.
                    set_text(R.id.layout_buy_surplus_count, json.str("count_else"));

                    ProgressBar pro_buy = (ProgressBar) find(R.id.pro_buy_count);
                    int znum = json.num("price");
                    int cnum = json.num("count_buyed");
                    if (znum <= cnum) {
                        pro_buy.setProgress(100);

                    } else if (cnum <= 0) {
                        pro_buy.setProgress(0);
                    } else {
                        int progress = (cnum * 100) / znum;
                        pro_buy.setProgress(progress);
                    }

                    bottomButtons(false);
                    set_text(R.id.tv_buy_btn_text, "");
                }
            }
        }
    }

    /**
     * 显示状态
     *
     * @param status
     *            0：进行中 1： 倒计时 2： 已经开奖 3： 等待开奖
     */
    private void showStatus(int status) {

        TextView tvStatus = (TextView) findViewById(R.id.tv_prize_status);
        View layout = findViewById(R.id.layout_prize_status);

        // Codes outside 0..3 leave the status badge unchanged.
        switch (status) {
        case 0:
            showStatusProses(layout, tvStatus);
            break;
        case 1:
            showStatusCountdown(layout, tvStatus);
            break;
        case 2:
            showStatusAnnounced(layout, tvStatus);
            break;
        case 3:
            showStatusAnnouncing(layout, tvStatus);
            break;
        }
    }

    /**
     * 显示进行中
     *
     * @param layout
     * @param view
     */
    private void showStatusProses(View layout, TextView view) {

        layout.setBackgroundResource(R.drawable.icon_proses);
        view.setText(MyApp.getResString(R.string.in_progress));
        view.setTextColor(getResources().getColor(R.color.text_d7));
    }

    /**
     * 已开奖
     *
     * @param layout
     * @param view
     */
    private void showStatusAnnounced(View layout, TextView view) {

        layout.setBackgroundResource(R.drawable.icon_hasil);
        view.setText(MyApp.getResString(R.string.announced));
        view.setTextColor(getResources().getColor(R.color.text_5c));
    }

    /**
     * 显示倒计时
     *
     * @param layout
     * @param view
     */
    private void showStatusCountdown(View layout, TextView view) {

        layout.setBackgroundResource(R.drawable.icon_countdown);
        view.setText(MyApp.getResString(R.string.count_down));
        view.setTextColor(getResources().getColor(R.color.text_fe));
    }

    /**
     * 显示开奖中
     *
     * @param layout
     * @param view
     */
    private void showStatusAnnouncing(View layout, TextView view) {

        layout.setBackgroundResource(R.drawable.icon_proses);
        view.setText(MyApp.getResString(R.string.announcing));
        view.setTextColor(getResources().getColor(R.color.text_d7));
    }

    private void show_prize_mask(Pdialog mask) {
        // The keyboard is hidden first so the centered mask is not covered.
        if (mask != null) {
            hide_key();
            mask.show_center(mActivity);
        }
    }

    @Override
    public void databand(Json json) {
        hide(bar);
        show(R.id.layout_main);
        // Called on both paths, so a failed reload still stops the pull-to-refresh spinner.
        pullScrollView.onRefreshComplete();
        if (json.num("code") == 0) {
            Json data = json.json_ok("data");
            data_show(data);
            get_user_buy_logs(data);
        } else {
            MyApp.toast(MyApp.getResString(R.string.get_data_error));
        }
    }

    /*******************************************************************
     * handle result
     *******************************************************************/
    @Override
    public void onactivityresult(int requestCode, final Intent data) {
        if (requestCode == GO_BUY_RETURN) {
            String ag_load = data.getStringExtra("ag_load");
            // Only the exact string "true" triggers the forced reload.
            if (!Str.isEmpty(ag_load) && "true".equals(ag_load)) {
                get_data(true);
            }
        }
    }

    public void show_bingo_user(Json json, int status) {
        // A user_id below 1, which includes the empty Json passed on errors, means there is no
        // winner yet, so status 3 and the rules link are shown.
        if (json.num("user_id") < 1) {

            showStatus(3);
            set_text(R.id.tv_loading_lottery_time, MyApp.getResString(R.string.in_progressing_1));
            show(R.id.layout_loading_lottery);
            onclick(R.id.btn_loading_lottery_time, new PclickListener(json.str("prize_id")) {

                @Override
                public void onclick() {
                    ConstData.page_to_calculation_rules(context, "" + params[0]);
                }
            });

        } else {

            show(R.id.layout_bingo_user);

            // json_ok() is used for user, so a missing user object gives empty strings and the
            // "???" fallbacks rather than a null.
            showImage(R.drawable.icon_period_normal, json.json_ok("user").str("avatar"), image_view(R.id.img_bingo_user_head), 128);

            int level = json.json_ok("user").num("level");
            if (level > 0) {
                show(R.id.tv_bingo_user_level);
                set_text(R.id.tv_bingo_user_level, ConstData.user_level_title(level));
                set_background(R.id.tv_bingo_user_level, ConstData.user_level_background(level));
                text_view(R.id.tv_bingo_user_level).setTextColor(ConstData.user_level_color(level));
                onclick(R.id.tv_bingo_user_level, new PclickListener() {

                    @Override
                    public void onclick() {
                        ConstData.page_to_level(context);
                    }
                });
            }
            
            set_text(R.id.tv_bingo_user_account, json.json_ok("user").str("nickname", "???"));
            
            set_text(R.id.tv_bingo_user_buy_count, MyApp.getResString(R.string.pepole_ci, json.str("count", "???")));
            set_text(R.id.tv_bingo_lottery_time, MyApp.getResString(R.string.announce_time) + json.str("time", "???"));
            set_text(R.id.tv_bingo_lucy_num, json.str("luck_num", "???"));

            // The string names goto_other_user_center, which is public in this class, with the
            // winner's user_id as its argument.
            onclick(R.id.img_bingo_user_head, context, "goto_other_user_center", new Object[] { json.str("user_id") });
            onclick(R.id.tv_bingo_user_account, context, "goto_other_user_center", new Object[] { json.str("user_id") });

            // Status 0 is the previous period's winner shown on an in-progress page, with a rules
            // link for that old prize; status 1 is this prize's own result.
            if (status == 0) {
                showImage(R.drawable.icon_period_normal, json.json_ok("user").str("avatar"), image_view(R.id.img_bingo_user_head), 128);
                onclick(R.id.btn_bingo_calculation_rules, new PclickListener(json.str("prize_id")) {

                    @Override
                    public void onclick() {
                        ConstData.page_to_calculation_rules(context, "" + params[0]);
                    }
                });

            } else {

                // Kept for the lookNums button built in get_user_buy_logs().
                curr_lucknum = json.str("luck_num", "???");
                set_background(R.id.img_bingo_ico, R.drawable.ico_bingo_user);
                onclick(R.id.btn_bingo_calculation_rules, new PclickListener(prize_id) {

                    @Override
                    public void onclick() {
                        ConstData.page_to_calculation_rules(context, "" + params[0]);
                    }
                });
            }
        }
    }

    String curr_lucknum = "";

    /**
     * Resets every state section to hidden, and empties the buyer list, before data_show() reveals
     * what the current state needs.
     */
    private void into_data() {
        hide(R.id.layout_title);
        hide(R.id.layout_buy_progress);
        hide(R.id.layout_loading_lottery);
        hide(R.id.layout_bingo_user);
        hide(R.id.layout_fun_items);
        hide(layout_buy_users);
        hide(R.id.layout_new_prize_btn);
        hide(R.id.layout_buy_btn);
        // Restores the normal button background that the sold-out branches replace with
        // app_btn_1_2.
        set_background(R.id.btn_new_prize, R.drawable.btn_1);
        layout_buy_users.removeAllViews();
    }

    private void bottomButtons(boolean flag){
        // true shows the new-period button in place of the buy and cart buttons; false does the
        // reverse.
        if(flag){
            show(R.id.layout_new_prize_btn);
            hide(R.id.layout_buy_btn);
        } else {
            hide(R.id.layout_new_prize_btn);
            show(R.id.layout_buy_btn);
        }
    }

    int exec_count = 0;
    private void get_data(boolean force_refresh) {
        // Every reload restarts the buyer list at page 1.
        page = 1;
        if (announcePage) {
            get_server_data("/prize/prize_detail?prize_id=" + prize_id, new Json(), force_refresh);
        } else {
            get_server_data("/prize/prize_detail_by_goods_id?goods_id=" + goods_id, new Json(), force_refresh);
        }
    }

    @Override
    public void dialog_btn_onclick(int t, int item, Json json) {
        dialog_hide();
        // Item 0 returns a result carrying ag_load:true to the caller; item 1 opens the buy
        // history and closes this screen.
        if (item == 0) {
            start_activity_set_result(true, Json.parse("ag_load:true"));
        } else if (item == 1) {
            ConstData.page_to_buy_history(context);
            finish();
        }
    }

    /*******************************************************************
     * change imageviews position
     *******************************************************************/
    private CircleIndicator indicator;
    private int index;
    private ArrayList<String> bannerList = new ArrayList<>();

    private int banner_count = 0;
    Drawable[] pro_types = new Drawable[5];

    private void bandBannerAdapter() {
        // With no banners, the single-image layout stays as it is.
        if (banner_count > 0) {
            hide(R.id.layout_banner_image);
            show(R.id.layout_banner_page);

            viewPager.setAdapter(new ImagePagerAdapter(context, bannerList, new ImagePagerAdapter.EventClick() {

                @Override
                public void eventClick() {
                }
            }));
            viewPager.addOnPageChangeListener(new MyOnPageChangeListener());
            // One banner shows at position 1 with auto-scroll stopped; several rotate every 3000
            // ms, starting at size * 10000 so the modulo in MyOnPageChangeListener maps the start
            // to banner 0.
            if (bannerList.size() == 1) {
                viewPager.setCurrentItem(1);
                indicator.setViewPager(viewPager, bannerList.size());
                viewPager.stopAutoScroll();
            } else {
                viewPager.setInterval(3000);
                viewPager.startAutoScroll();
                viewPager.setCurrentItem(bannerList.size() * 10000);
                indicator.setViewPager(viewPager, bannerList.size());
            }
        }
    }

    /**
     * 根据宽度动态设置Banner的高度
     *
     * @param width
     *            屏宽
     */
    private int getBannerHeight(int width) {

        int height;

        // 1080 or wider scales to 52 percent (1080 gives 561); 720 to 1079 gets 380, and anything
        // narrower gets 280.
        if (width >= 1080) {
            height = width * 52 / 100;
        } else if (width >= 720) {
            height = 380;
        } else {
            height = 280;
        }

        return height;
    }

    private int page = 1;
    private boolean is_more = false;
    public void get_prize_buy_users() {
        new Pthread() {
            public void run() {
                String result = MyApp.http_get("/buy/buy_history_by_prize?prize_id=" + prize_id + "&page_no=" + page);
                MyApp.ui_handler.post(new Prunnable(result) {
                    public void run() {
                        pullScrollView.onRefreshComplete();
                        Json json = Json.parse("" + params[0]);
                        if (json.num("code") == 0) {
                            Json[] jsons = json.jarr("data");
                            // A page with 20 or more rows is taken to mean another page may
                            // follow; a failed reply stops further paging.
                            is_more = jsons.length >= 20 ? true : false;
                            
                            for (Json j : jsons) {
                                
                                View view = MyApp.inflate(R.layout.prize_detail_buy_user_item);
                                if (view == null) return;
                                
                                showImage(R.drawable.icon_period_normal, j.json_ok("user").str("avatar"), (ImageView) view.findViewById(R.id.user_head), 128);
                                set_text(view.findViewById(R.id.tv_user_account), j.json_ok("user").str("nickname"));

                                String city = j.str("city");
                                if (!Str.isEmpty(city)){
                                    String addr = city + " ";
                                }

                                set_text(view.findViewById(R.id.tv_buy_count), MyApp.getResString(R.string.pepole_ci,j.str("count")));
                                set_text(view.findViewById(R.id.tv_time), j.str("datetime"));

                                // Each row opens that buyer's user center through the public
                                // goto_other_user_center method.
                                onclick(view, context, "goto_other_user_center",new Object[] { j.str("user_id") });
                                layout_buy_users.addView(view);
                            }
                        } else {
                            is_more = false;
                        }
                    }
                });
            }
        };
    }

    public void goto_other_user_center(String user_id) {
        ConstData.page_to_other_user_center(context, user_id);
    }

    /** 开奖等待时间倒计时 */
    class LotteryCount extends CountDownTimer {
    	
        /**
         * Both fields are filled when the timer is built, so the view must already be inflated at
         * that point.
         */
        public String announcing_text = MyApp.getResString(R.string.announcing);
    	public TextView tv_time = text_view(R.id.tv_loading_lottery_time);
    	
    	public LotteryCount(int secs) {
    		// One extra second is added, and ticks come every 21 ms; 5 seconds runs 6000 ms.
    		super(secs * 1000 + 1000, 21);
    	}

        @Override
        public void onTick(long millisUntilFinished) {
        	// The last tick, under one interval, shows the "announcing" text instead of 00:00:000.
        	if (millisUntilFinished < 21) {
        	    set_text(tv_time, announcing_text);
            } else {
        	    // Remaining time is shown as minutes, seconds and milliseconds.
        	    set_text(tv_time, Str.get_date_str("mm:ss:SSS", millisUntilFinished));
            }
        }

        @Override
        public void onFinish() {
        	set_text(tv_time, announcing_text);
        	// Clears the field so data_show() and ondestroy() find no live timer.
        	if (lottery_timer != null) {
    			lottery_timer.cancel();
    			lottery_timer = null;
    		}
        	new Pthread(){
				public void run(){
					try {
						// Waits 1.5 s before the forced reload; the reload then runs on the UI
						// handler and redraws the page in its announced or waiting state.
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					 MyApp.ui_handler.post(new Prunnable(){
						public void run() {
							get_data(true);
						}
					});
				}
			};
        }
    }
}
