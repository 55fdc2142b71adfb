/*
 * Shows a paged, pull-to-refresh list of past lottery winners for the goods item whose goods_id
 * arrives in the intent. create builds the adapter and listeners, then loads the cached first
 * page, and onstart sends the first page-1 request once. databand takes each response of up to 20
 * rows: page 1 replaces the list and later pages are appended. load_data_err handles failed
 * requests. The bottom-scroll callback, the pull-up listener and databand share the paging state
 * (page, is_more, isLoading, exec_count), so a further page is requested only while the last
 * response filled a whole page.
 */
package net.us.goldrushgo.activity;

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

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.BaseActivity;
import net.us.goldrushgo.common.ConstData;
import net.us.goldrushgo.common.ListAdapter;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.util.Utils;

public class PrizeLottery extends BaseActivity {

    static final int JDWY_RECHARGE_RESULT = 1;

    static String CURR_TITLE = "";

    ListView list_view;

    /**
     * A single footer row that databand adds after the items while more pages may exist, and
     * removes before appending the next page, so it always stays last.
     */
    private BaseViewHolder holder_loading;

    private String temp_cache_name = "prize_lottery_list";
    int goods_id = 0;

    private int page = 1;
    boolean is_more = false;
    /**
     * Stays true until a response with at least one row arrives; that first non-empty response
     * clears the adapter once more before adding rows.
     */
    boolean is_data_null = true;
    boolean first_call = true;
    int exec_count = 0;  //没有更多数据时触底的次数，超过2次后提示
    private boolean isLoading = false;

    @Override
    public void create() {
        layout(R.layout.app_list);

        CURR_TITLE = MyApp.getResString(R.string.wq_announce);
        set_text(R.id.title, CURR_TITLE);

        find(R.id.layout_main).setBackgroundColor(MyApp.color(R.color.bg_f5));

        bar = (ProgressBar) find(R.id.pro_header);
        bar.setIndeterminate(true);

        goods_id = intent.num("goods_id", 0);
        // The cache name is keyed by goods, so each goods item keeps its own cached first page;
        // goods_id 7 gives "prize_lottery_list_7".
        temp_cache_name = "prize_lottery_list_"+goods_id;

        holder_loading = new BaseViewHolder(R.layout.loading_bottom);
        pullListView = (PullToRefreshListView) find(R.id.pull_refresh_list);
        pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        list_view = pullListView.getRefreshableView();
        adaptor = new ListAdapter(list_view) {
            @Override
            public void update_view(BaseViewHolder holder) {
                if (holder.layout != R.layout.loading_bottom) {

                    // databand sets isFirst on the first row of every response, so the first row
                    // of each appended page also gets this 6dp top margin.
                    if(holder.boo("isFirst")) {
                        View view = holder.find(R.id.layout_prize_item_content);
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                        layoutParams.topMargin = MyApp.dip2pix(6.0F);
                        view.setLayoutParams(layoutParams);
                    }

                    PrizeLottery.this.showImage(R.drawable.loading_2, holder.json_ok("user").str("avatar"), holder.image_view(R.id.img_userhead), 128);
                    String title = MyApp.getResString(R.string.no_phase,holder.json_ok("prize_detail").str("peroid"));
                    String title_text = title + " " + MyApp.getResString(R.string.announce_time) + holder.str("time");
                    Utils.showTitleStyle((TextView) holder.getView(R.id.tv_lottery_time), title, title_text, R.color.text_86, R.color.text_a2);

                    holder.set_text(R.id.tv_nickname, holder.json_ok("user").str("nickname"));
                    holder.set_text(R.id.tv_lucynum, holder.str("luck_num"));
                    holder.set_text(R.id.tv_buy_count, MyApp.getResString(R.string.pepole_ci, holder.str("count")));

                }

            }

            @Override
            public void onclick(BaseViewHolder holder) {
               ConstData.page_to_prize(PrizeLottery.this.context,2, holder.json_ok("prize_detail"));
            }

            @Override
            public void onscroll_bottom() {
                MyApp.log("-------------------onscroll_bottom---------------------");
                MyApp.log("isLoading:"+isLoading+",is_more:"+is_more);
                // The isLoading flag makes one bottom reach issue at most one request; databand
                // clears it, and it is cleared at once when there are no more pages.
                if (!isLoading) {
                    isLoading = true;
                    if (!is_more) {
                        hide(bar);
                        isLoading = false;
                        // The no-more-data toast shows from the third bottom hit in a row; any
                        // successful response resets the counter to 0.
                        exec_count++;
                        if (exec_count > 2) {
                            MyApp.toast(MyApp.getResString(R.string.no_more_data));
                        }
                    } else {
                        page += 1;
                        get_data(true, page);
                    }
                }
            }

        };
        adaptor.view_text_tip_1 = R.layout.app_list_nodata_tip;
        adaptor.has_scroll_event = true;
        adaptor.scroll_down_num = 3;

        list_view.setSelector(R.drawable.app_blank);
        list_view.setDividerHeight(0);
        list_view.setAdapter(adaptor);

        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
               get_data(true, 1);
            }

            @Override
            public void onPullUpToRefresh(final PullToRefreshBase<ListView> refreshView) {
                if (!is_more) {
                    hide(bar);
                    // No request is sent here, so databand will not close the pull-up indicator;
                    // it is closed explicitly after 100 ms.
                    refreshView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pullListView.onRefreshComplete();
                        }
                    }, 100);
                    exec_count++;
                    if (exec_count > 2) {
                        MyApp.toast(MyApp.getResString(R.string.no_more_data));
                    }
                } else {
                    page += 1;
                    get_data(true, page);
                }
            }

        });

        MyApp.clear_goto();

        load_cache_data(temp_cache_name);
    }




    @Override
    public void onstart() {
        // When MyApp.goto_index_fragment_idx holds 0 or more, the activity finishes instead of
        // loading.
        if (MyApp.goto_index_fragment_idx > -1){
            finish();
        }else {
            // Only the first onstart sends a request; later starts keep the list already shown.
            if (first_call) {
                first_call = false;
                //数据返回后，才隐藏掉
                show(bar);
                get_data(false, 1);
            }
        }
    }

    private void get_data(boolean force_refresh, int page_no){
        // Only page 1 writes to the named cache, and it resets page so a pull-down refresh
        // restarts paging; later pages clear cache_name so they are not cached.
        if(page_no == 1){
            cache_name = temp_cache_name;
            page = page_no;
        }else{
            cache_name="";
        }
        // The page size of 20 must match the is_more check in databand.
        String url="/lottery/win_history_by_goods?goods_id="+goods_id+"&page_size=20&page_no="+page_no;
        get_server_data(url, new Json(), force_refresh);
    }


    @Override
    public void databand(final Json json) {
        hide(bar);
        pullListView.onRefreshComplete();
        if(page==1){
            adaptor.clear();
        }
        exec_count = 0;
        Json[] json_arr = json.jarr("data");
        // A full page signals that more may follow: 20 rows set is_more and add the footer, while
        // 13 rows end paging. If the total is an exact multiple of 20, one extra request returns 0
        // rows.
        is_more = json_arr.length >= 20;
        if(is_data_null) {
            is_data_null = json_arr.length == 0;
            if (!is_data_null) {
                adaptor.clear();
            }
        }
        // Drops the footer left by the previous page before the new rows are appended.
        if(page>1){
            adaptor.remove(holder_loading);
        }
        boolean isFirst = true;
        for(Json data:json_arr){
            if (isFirst) {
                isFirst = false;
                data.set("isFirst", true);
            }
            adaptor.add(new BaseViewHolder(R.layout.prize_lottery_item, data));
        }
        if(is_more) {
            adaptor.add(holder_loading);
        }

        isLoading = false;
        // Page 1 is redrawn through refresh_pos; later pages only notify the adapter that rows
        // were appended.
        if(page==1){
            adaptor.refresh_pos(page==1?0:60);
        }else{
            adaptor.notifyDataSetChanged();
        }
    }

    @Override
    public void load_data_err(String content) {
        hide(bar);
        // Stops further paging after an error until a successful response sets is_more again.
        is_more = false;
        pullListView.onRefreshComplete();
        // A positive code means the server sent an error message: it is shown (no_list when msg is
        // absent) and the list is emptied. Otherwise a retry layout replaces the list, and tapping
        // it reloads page 1.
        if( Json.parse(content).num("code") > 0 ){
            MyApp.toast(Json.parse(content).str("msg",MyApp.getResString(R.string.no_list)));
            adaptor.clear();
            adaptor.refresh_pos();
        }else {
            show(R.id.layout_refresh);
            hide(R.id.pull_refresh_list);
            onclick(R.id.layout_refresh,new PclickListener(){
                @Override
                public void onclick() {
                    hide(R.id.layout_refresh);
                    show(R.id.pull_refresh_list);
                    get_data(true,1);
                }
            });
        }

    }



}
