/*
 * Shows a two-column, paged list of recently announced prizes fetched from
 * /lottery/win_history_by_recent, ten per page. create wires the pull-to-refresh list and adapter,
 * lazyLoad binds any page-1 data preloaded by first_get_data or else requests page 1, and databand
 * turns each response into rows holding a left and right prize, skipping prize_ids already in
 * prize_all. Reaching the list bottom requests the next page while is_more is set and no request
 * is in flight (isLoading). Each cell with remaining seconds starts a LotteryCount timer that
 * ticks its countdown and, when done, fetches that prize's winner and switches the cell to the
 * winner layout. Timers are kept in lottery_times and cancelled on pull-down refresh.
 */
package net.us.goldrushgo.activity;

import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rentenix.BaseViewHolder;
import com.rentenix.Json;
import com.rentenix.JsonArray;
import com.rentenix.PclickListener;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.rentenix.Str;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.AppConfig;
import net.us.goldrushgo.common.BaseFragment;
import net.us.goldrushgo.common.ConstData;
import net.us.goldrushgo.common.ListAdapter;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.common.OtherSDK;
import net.us.goldrushgo.util.Utils;

/**
 * Page 1 is cached by the base class under temp_cache_name, and load_data_err falls back to that
 * cache when a request fails.
 */
public class BingoFragment extends BaseFragment {

    /**
     * Footer row appended after the last prize row while is_more holds; databand removes it before
     * appending the next page.
     */
    private BaseViewHolder holder_loading;
    private final String temp_cache_name = "fragment_bingo";
    /**
     * page_size sets both the num query parameter and the is_more threshold; e.g. page 3 requests
     * "...num=10&page_no=3".
     */
    private final int page_size = 10;
    private int page = 1;
    private final String url = "/lottery/win_history_by_recent?num="+page_size+"&page_no=";
    /**
     * is_more is true when the last response held at least page_size items; is_data_null stays
     * true until the first non-empty response.
     */
    boolean is_more = false, is_data_null = true,is_first_load = true;
    /**
     * Reset to 0 by every databand, so the "no more data" toast first appears on the third
     * bottom-reach after the last bound page.
     */
    int exec_count = 0;//统计数据没有更多记录的计数
    int cache_time_diff = 0;//缓存加载后,延迟统计表格时间
    ListView list_view;
    /**
     * Cleared when page 1 is bound, so deduplication spans only the pages loaded since the last
     * refresh.
     */
    JsonArray prize_all = new JsonArray();//保存已近获取的奖品
    ArrayList<LotteryCount> lottery_times = new ArrayList<>();
    private boolean isPrepared;
    private boolean isLoading = false;
    /**
     * Consumed once: lazyLoad sets it back to null after binding it.
     */
    Json cache_json = null;//首先加载的缓存Json数据
    long get_data_time_val = 0;//请求缓存数据的时间
    /**
     * Indexed by each item's bg_pos (position % 2): left cells (even positions) get the right
     * border, right cells none.
     */
    int[] hot_prize_bg = {R.drawable.index_hot_prize_border_right, R.drawable.index_hot_prize_border_null};

    @Override
    public View create(LayoutInflater inflater) {
        view = inflater.inflate(R.layout.app_list, null);
        set_text(R.id.title, MyApp.getResString(R.string.title_newest_announce));
        // Tapping the title scrolls the list back to the first row.
        onclick(find(R.id.title), new PclickListener() {
            @Override
            public void onclick() {
                if (adaptor != null)adaptor.scroll2(0);
            }
        });
        hide(R.id.back);
        bar = (ProgressBar) view.findViewById(R.id.pro_header);
        bar.setIndeterminate(true);
        holder_loading = new BaseViewHolder(R.layout.loading_bottom);
        pullListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
        pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        list_view = pullListView.getRefreshableView();
        adaptor = new ListAdapter(list_view) {
            @Override
            public void update_view(final BaseViewHolder holder) {
                // The loading footer has no data to bind; every other row is a prize line.
                if (holder.layout != R.layout.loading_bottom) {
                    bindBingoView((ViewGroup) holder.view(), holder);
                }
            }

            @Override
            public void onscroll_bottom() {
                MyApp.log("-------------------onscroll_bottom---------------------");
                // The flag blocks a second page request while one is pending; databand or
                // load_data_err clears it.
                if (!isLoading) {
                    isLoading = true;
                    if (!is_more) {
                        hide(bar);
                        isLoading = false;
                        if (++exec_count > 2)
                            MyApp.toast(MyApp.getResString(R.string.no_more_data));
                    } else {
                        // page advances before the request; load_data_err steps it back if the
                        // request fails.
                        page++;
                        get_data(true, page);
                    }
                }
            }
        };
        adaptor.view_text_tip_1 = R.layout.app_list_nodata_tip;
        adaptor.has_scroll_event = true;
        adaptor.scroll_down_num = 3;
        list_view.setDividerHeight(1);
        list_view.setAdapter(adaptor);

        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Timers hold references to the cell views being discarded, so each is cancelled
                // before page 1 is rebound.
                for (LotteryCount t : lottery_times) {
                    if (t != null) t.cancel();
                }
                lottery_times.clear();
                get_data(true, 1);
            }


            @Override
            public void onPullUpToRefresh(final PullToRefreshBase<ListView> refreshView) {
                if (!is_more) {
                    hide(bar);
                    // No request is made here, so the pull indicator is closed after 100 ms.
                    refreshView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pullListView.onRefreshComplete();
                        }
                    }, 100);
                    if (++exec_count > 2)
                        MyApp.toast(MyApp.getResString(R.string.no_more_data));
                } else {
                    page++;
                    get_data(true, page);
                }
            }
        });
        // Set before calling lazyLoad so its first check can pass if the fragment is already
        // visible.
        isPrepared = true;
        lazyLoad();
        return view;
    }

    @Override
    protected void onVisible() {
        super.onVisible();
        Map<String, Object> map = new HashMap<>();
        map.put("bingo", "visible");
        OtherSDK.event(context, "ANNOUNCED_PAGE_SHOW", map);
    }

    @Override
    protected void lazyLoad() {
        if (!isPrepared || !isVisible) return;
        if (cache_json != null) {
            long curr_time = System.currentTimeMillis();
            // Age of the preloaded data in milliseconds; e.g. fetched 12 s ago gives t = 12000,
            // which is bound without a new request and sets cache_time_diff to 12.
            int t = (int) (curr_time - get_data_time_val);
            if (t <= 30000){
                if (t > 3000){//加载首页缓存数据超过3秒则,表格的超过的时间进行时间刷新
                    this.cache_time_diff = t / 1000;
                }
                databand(cache_json);
                cache_json = null;
                return;
            } else {
                databand(cache_json);
                cache_json = null;
                get_data_time_val = 0;
            }
        }
        // Limits requests from this path to one per 30 s; e.g. a fetch at time T is repeated only
        // when the fragment becomes visible again at T + 30000 ms or later.
        if (get_data_time_val <= 0 || get_data_time_val + 30000 <= System.currentTimeMillis()) {
            get_data_time_val = System.currentTimeMillis();
            get_data(false, 1);
        }
    }

    public void first_get_data() {//首次加载,也就是程序打开的时候预先加载数据
        new Pthread() {
            @Override
            public void run() {
                // Only a response with code 0 is kept, stamped with its fetch time so lazyLoad can
                // judge its age.
                String result = MyApp.http_get(url + "1");
                Json json = Json.parse(result);
                if (json.num("code") == 0) {
                    get_data_time_val = System.currentTimeMillis();
                    cache_json = json;
                }
            }
        };
    }

    private void get_data(boolean force_refresh, int page_num) {
        // Only page 1 gets a cache name, so only it is cached; requesting page 1 also resets page,
        // which makes databand replace the list.
        if (page_num == 1) {
            cache_name = temp_cache_name;
            page = page_num;
        } else {
            cache_name = "";
        }
        isLoading = true;
        get_server_data(url + page_num, new Json(), force_refresh);
    }

    @Override
    public void databand(Json json) {
        hide(bar);
        pullListView.onRefreshComplete();
        if (page == 1) {
            prize_all.clear();
            adaptor.clear();
        }
        // Later pages append, so the footer must leave the end before new rows are added after it.
        if (page > 1) adaptor.remove(holder_loading);
        Json[] jarr = json.jarr("data");
        exec_count = 0;
        // E.g. 10 items sets is_more to true and 7 sets it to false, which stops further page
        // requests.
        is_more = jarr.length >= page_size;
        if (is_data_null) {
            is_data_null = jarr.length == 0;
            // Clears the no-data tip once the first real data arrives.
            if (!is_data_null) adaptor.clear();
        }
        List<Json> list = new ArrayList<>();
        for (Json j : jarr) {
            // Prizes already shown on an earlier page are skipped, so a shifting server list does
            // not duplicate cells.
            if (!check_prize(j.num("prize_id"))) {
                prize_all.add(j);
                list.add(j);
            }
        }

        Json[] jsons = list.toArray(new Json[]{});
        if (page > 1 && adaptor.items != null){//判断最后一个子项,如果没有排列,则进行左右排列
            // The footer was removed above, so the last item is a prize row; if its right slot is
            // empty the first new prize fills it, e.g. rows (a,b),(c,null) plus d,e become
            // (a,b),(c,d),(e,null).
            BaseViewHolder holder = adaptor.items.get(adaptor.items.size() - 1);
            if (holder.json("right") == null && jsons.length > 0){
                Json inflate = new Json();
                jsons = resetSort(jsons, 0, inflate);
                holder.set("right",inflate);
            }
        }
        for (int k = 0; k < jsons.length; k++) {//此过程为生成列表时,进行奖品左右排列显示列表
            Json j = jsons[k];
            j.set("pos", k);
            j.set("bg_pos", k % 2);
            Json item = new Json();
            item.set("left", j);
            Json j2;
            // k is advanced a second time inside the loop, so each pass consumes two prizes; 5
            // prizes give rows (0,1),(2,3),(4,null).
            k++;
            if (k < jsons.length) {
                j2 = jsons[k];
                j2.set("pos", k);
                j2.set("bg_pos", k % 2);
                item.set("right", j2);
            }else {
                item.set("right",null);
            }
            adaptor.add(new BaseViewHolder(R.layout.bingo_fragment_prize_line, item));
        }
        if (is_more)adaptor.add(holder_loading);
        isLoading = false;
        if (page == 1) {
            // Inside this branch the ternary always yields 0, scrolling page 1 to the top.
            adaptor.refresh_pos(page == 1 ? 0 : 60);
        } else {
            adaptor.notifyDataSetChanged();
        }
    }

    private Json[] resetSort(Json[] arr, int index, Json inflate){//从数组中移除index位置的元素,并复制到inflate
        if (arr == null || arr.length == 0)return null;
        int length = arr.length;
        // Result is one shorter than the input; e.g. [a,b,c] with index 0 returns [b,c] and copies
        // a into inflate.
        Json[] tmp = new Json[length - 1];
        for (int i=0,k=0; i<length; i++) {
            if (index == i) {
                inflate.copy(arr[i]);
            } else {
                tmp[k++] = arr[i];
            }
        }
        return tmp;
    }

    @Override
    public void load_data_err(String result) {
        hide(bar);
        // On a failed request, cache_data with code 0 is rebound on page 1. On later pages it steps
        // the page back, clears isLoading and shows a toast.
        if (Json.parse(cache_data).num("code") == 0) {
            if (page == 1) {
                databand(Json.parse(cache_data));
            } else {
                isLoading = false;
                page--;
                MyApp.toast(MyApp.getResString(R.string.load_error_please_network_ok));
            }
        } else {
            // With no usable cached page, the list is swapped for a retry layout whose tap
            // restores the list and forces a fresh page 1.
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

    /**
     * Toggles between two exclusive states: countdown (second price, lottery layout, icon) and
     * winner (account line, bingo layout).
     */
    private static void show_lottery_layout(ViewGroup parent,boolean is_show_lottery){
        View userAccount = parent.findViewById(R.id.user_account);
        View prizePrice2 = parent.findViewById(R.id.tv_prize_price_2);
        View layoutBingo = parent.findViewById(R.id.layout_bingo);
        View layoutLottery = parent.findViewById(R.id.layout_lottery);
        View iconBingoLottery = parent.findViewById(R.id.ico_bingo_lottery);
        if (is_show_lottery){
            userAccount.setVisibility(View.GONE);
            prizePrice2.setVisibility(View.VISIBLE);
            layoutBingo.setVisibility(View.GONE);
            layoutLottery.setVisibility(View.VISIBLE);
            iconBingoLottery.setVisibility(View.VISIBLE);
        }else {
            userAccount.setVisibility(View.VISIBLE);
            prizePrice2.setVisibility(View.GONE);
            layoutBingo.setVisibility(View.VISIBLE);
            layoutLottery.setVisibility(View.GONE);
            iconBingoLottery.setVisibility(View.GONE);
        }
    }

    private void bindBingoView(ViewGroup parent, BaseViewHolder holder) {
        if (parent == null || holder == null)return;

        ViewGroup line = (ViewGroup) parent.findViewById(R.id.item_bingo_line);
        // A prize line holds exactly two cell groups; each is bound under its holder key so a
        // timer can write its state back to that slot.
        if (line.getChildCount() == 2){
            ViewGroup left = (ViewGroup) line.getChildAt(0);
            ViewGroup right = (ViewGroup) line.getChildAt(1);
            String key = "left";
            showPublishTime(left, holder, key, holder.json(key));
            key = "right";
            showPublishTime(right, holder, key, holder.json(key));
        }

    }

    public void showPublishTime(ViewGroup parent, BaseViewHolder holder,String key, Json json) {

        View empty = parent.findViewById(R.id.empty_item_view);
        // An empty right slot (odd item count) shows a bordered placeholder instead of prize
        // content.
        if(json == null){
            empty.setVisibility(View.VISIBLE);
            empty.setBackgroundResource(R.drawable.index_hot_prize_border_right);
            return;
        }else {
            empty.setVisibility(View.GONE);
        }

        Json j = json.json("prize_detail");
        ImageView prizeImg = (ImageView) parent.findViewById(R.id.prize_img);
        TextView prizeTitle = (TextView) parent.findViewById(R.id.tv_prize_title);
        TextView prizePrice = (TextView) parent.findViewById(R.id.tv_prize_price);
        TextView prizePrice2 = (TextView) parent.findViewById(R.id.tv_prize_price_2);
        TextView time1 = (TextView) parent.findViewById(R.id.tv_time_1);
        View item = parent.findViewById(R.id.prize_item);
        item.setOnClickListener(new PclickListener(json) {
            @Override
            public void onclick() {
                Json json = (Json) params[0];
                Map<String, Object> map = new HashMap<>();
                map.put("announce_goods", json.str("prize_id"));
                OtherSDK.event(context, "ANNOUNCED_PRIZE_CLICK", map);
                // Prizes still counting down open the prize page in mode 1, finished ones in mode
                // 2.
                if (json.num("remain_sec") > 0)//进入倒计时页面 , 否则直接进入详情页面;
                    ConstData.page_to_prize(context, 1, json);
                else
                    ConstData.page_to_prize(context, 2, json);
            }
        });

        // Missing bg_pos defaults to 0, giving the right-border background.
        item.setBackgroundResource(hot_prize_bg[json.num("bg_pos",0)]);
        showImage(R.drawable.loading_2, j.str("thumb_nail"), prizeImg);
        prizeTitle.setText(j.str("title"));
        prizePrice.setText(MyApp.getResString(R.string.price_number, j.str("price")));
        prizePrice2.setText(MyApp.getResString(R.string.price_number, j.str("price")));
        // Cells start in countdown layout; showBingo switches to winner layout only when count is
        // positive.
        show_lottery_layout(parent,true);

        long seconds = json.optLong("remain_sec");
        if (seconds > 0) {
            // E.g. 125 seconds gives mm = 2, ss = 5, shown as "02:05:00" until the timer's first
            // tick.
            long mm = seconds / 60;
            long ss = seconds % 60;
            String m = mm + "";
            String s = ss + "";
            if (mm < 10) m = "0" + m;
            if (ss < 10) s = "0" + s;
            time1.setText(m + ":" + s + ":" + "00");
            // The flag, written back to the holder, ensures rebinding the same prize on scroll
            // does not start a second timer.
            if (!json.boo("has_text_time")){
                json.set("has_text_time",true);
                holder.set(key,json);
                LotteryCount t_1 = new LotteryCount(parent, json);
                t_1.start();
                lottery_times.add(t_1);
            }
        } else {
            // Cells that are neither counting down nor have a winner count of -1 or a loading flag
            // reach showBingo.
            if (json.boo("bingo_loading")){//正在请求中
                time1.setText(MyApp.getResString(R.string.in_progressing));
            } else if (json.num("count") == -1){//获取数据错误, 有time字段,没有获取正确数据
                time1.setText(MyApp.getResString(R.string.in_progressing));
            } else {//正确的显示中奖信息
                showBingo(parent, json);
            }

        }

    }

    /**
     * Does nothing unless count is positive, leaving the cell in countdown layout showing its last
     * text.
     */
    private static void showBingo(ViewGroup parent, Json json) {
        int ci = json.num("count");
        if (ci > 0) {

            show_lottery_layout(parent,false);
            TextView userAccount = (TextView) parent.findViewById(R.id.user_account);
            TextView buyCount = (TextView) parent.findViewById(R.id.buy_count);
            TextView time2 = (TextView) parent.findViewById(R.id.tv_time_2);
            String bingo_name = MyApp.getResString(R.string.announce_prize_winner);
            String str = bingo_name + json.json("user").str("nickname");
            SpannableStringBuilder builder = new SpannableStringBuilder(str);
            ForegroundColorSpan text_1 = new ForegroundColorSpan(MyApp.color(R.color.text));//获中奖前面提示语
            ForegroundColorSpan text_2 = new ForegroundColorSpan(MyApp.color(R.color.text_2a));//获中奖人名
            // The prefix keeps the text color and the nickname after it gets text_2a; e.g. a
            // 7-character prefix colors 0-7 and 7-end respectively.
            int len = bingo_name.length();
            builder.setSpan(text_1, 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(text_2, len, str.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            userAccount.setText(builder);
            buyCount.setText(MyApp.getResString(R.string.pepole_ci, json.str("count")));
            time2.setText(MyApp.getResString(R.string.announce_time) + Utils.get_date_char(AppConfig.getDateFormatStr(), json.str("time")));
        }
    }

    /**
     * Linear scan over every loaded prize, so each new item costs one pass over prize_all.
     */
    private boolean check_prize(int prize_id) {
        for (Json j : prize_all) {
            if ((j.num("prize_id") == prize_id)) return true;
            if (j.num("prize_id") < 1) continue;
        }
        return false;
    }

    /**
     * Countdown for one cell, ticking every 21 ms, that updates tv_time_1 and on finish fetches
     * that prize's winner.
     */
    static class LotteryCount extends CountDownTimer {

        public ViewGroup parent;
        public Json json;
        private TextView tv_lottery_time;
        int prize_id;
        String lotterying = MyApp.getResString(R.string.in_progressing);

        public LotteryCount(ViewGroup parent, Json json) {
            // Resumes from a saved lottery_time if positive, else runs remain_sec seconds plus 1
            // s; e.g. remain_sec 5 gives 6000 ms.
            super(json.optLong("lottery_time") > 0 ? json.optLong("lottery_time") : json.optLong("remain_sec") * 1000 + 1000, 21);
            // lottery_time is then reset to the full remain_sec-based length, overwriting any
            // saved value.
            json.set("lottery_time", json.optLong("remain_sec") * 1000 + 1000);
            this.parent = parent;
            this.json = json;
            tv_lottery_time = (TextView) parent.findViewById(R.id.tv_time_1);
            prize_id = json.num("prize_id");
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Mirrors the elapsed tick into the shared json, 21 ms per tick.
            json.set("lottery_time", json.optLong("lottery_time") - 21);
            if (millisUntilFinished < 21) {
                tv_lottery_time.setText(lotterying);
            } else {
                // The pattern yields a three-digit milliseconds field; dropping the last character
                // shows two digits, e.g. "01:05:432" becomes "01:05:43".
                String str = Str.get_date_str("mm:ss:SSS", millisUntilFinished);
                tv_lottery_time.setText(str.substring(0, str.length() - 1));
            }
        }

        @Override
        public void onFinish() {
            tv_lottery_time.setText(lotterying);
            // Zeroing remain_sec makes a later rebind skip the countdown branch in
            // showPublishTime.
            json.set("lottery_time", 0);
            json.set("remain_sec", 0);
            this.cancel();
            new Pthread(parent, prize_id, json) {
                @Override
                public void run() {
                    try {
                        // Waits 1.5 s before asking the server for the winner of this prize.
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    String result = MyApp.http_get("/lottery/win_history_by_prize?prize_id=" + params[1]);
                    // The result is handled through ui_handler; params are result, cell view and
                    // prize json, matching the Pthread's parent, prize_id, json order.
                    MyApp.ui_handler.post(new Prunnable(result, params[0], params[2]) {
                        @Override
                        public void run() {
                            Json json = Json.parse(params[0] + "");
                            if (json.num("code") == 0) {
                                Json prize_info = json.json("data");
                                int remain_sec = prize_info.num("remain_sec");
                                // Winner fields are copied into the prize json, so a later rebind
                                // of this cell also shows the winner.
                                if (remain_sec == 0) {
                                    ViewGroup parent = (ViewGroup) params[1];
                                    Json j = (Json) params[2];
                                    j.set("user",prize_info.json_ok("user"));
                                    j.set("count",prize_info.str("count"));
                                    j.set("time",prize_info.str("time"));
                                    showBingo(parent, j);
                                }

                            }

                        }
                    });

                }
            };
        }
    }

}
