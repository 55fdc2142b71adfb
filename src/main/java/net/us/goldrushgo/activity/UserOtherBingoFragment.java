/*
 * Shows a paged list of the winning records of the user whose id arrives in the fragment
 * arguments, inside the UserOther tabs. create() sets up a pull-to-refresh list whose adapter
 * binds each record and asks for the next page when scrolled to the bottom; onStart() loads page 1
 * once, and pull-down refresh reloads it. get_data() sends the request and shows UserOther's
 * static progress bar, databand() adds up to 20 rows per page with a loading footer while more may
 * follow, and load_data_err() falls back to cache or shows a retry panel. page, is_more and
 * isLoading carry state between these steps.
 */
package net.us.goldrushgo.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rentenix.BaseViewHolder;
import com.rentenix.Json;
import com.rentenix.PclickListener;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.BaseFragment;
import net.us.goldrushgo.common.ConstData;
import net.us.goldrushgo.common.ListAdapter;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.util.Utils;

public class UserOtherBingoFragment extends BaseFragment {

    private BaseViewHolder holder_loading;
    private String temp_cache_name = "user_other_bingo";
    private int uid = 1;
    private int page = 1;
    boolean is_more = false;
    boolean is_data_null = true;


    boolean is_first_load = true;
    /**
     * Counts bottom scrolls with no more data since the last response; the third one shows a
     * no-more-data toast.
     */
    int exec_count = 0;
    int color_text = MyApp.color(R.color.text);
    ListView list_view;

    /**
     * Set when a next page is requested and cleared in databand() or on a later-page error, so
     * repeated bottom scrolls cannot request the same page twice.
     */
    private boolean isLoading=false;

    @Override
    public View create(LayoutInflater inflater) {
        view = inflater.inflate(R.layout.app_list_fragment, null);
        set_stat_name(MyApp.getResString(R.string.taren_user_center_zj_list));
        uid = getArguments().getInt("user_id");
        // Page 1 is cached under this per-user key.
        temp_cache_name = "user_other_show_prize_" + uid;

        holder_loading = new BaseViewHolder(R.layout.loading_bottom);

        //init list
        pullListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
        pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        list_view = pullListView.getRefreshableView();

        adaptor = new ListAdapter(list_view) {
            @Override
            public void update_view(BaseViewHolder holder) {

                // The loading footer row has no record to bind.
                if (holder.layout != R.layout.loading_bottom) {
                    // databand() flags the first record of each response, which gets an extra 6dip
                    // top margin.
                    if (holder.boo("isFirst")) {
                        View view = holder.getView(R.id.layout_prize_content);
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                        params.topMargin = MyApp.dip2pix(6);
                        view.setLayoutParams(params);
                    }

                    Json j = holder.json_ok("prize_detail");
                    showImage(R.drawable.loading_2, j.str("thumb_nail"), holder.image_view(R.id.prize_img));

                    // noPhase is the period label built from the record's peroid value; it is
                    // passed alone and as the prefix of prize_title.
                    String noPhase = MyApp.getResString(R.string.no_phase, j.str("peroid"));
                    String prize_title = noPhase + " " + j.str("title");

                    Utils.showPrizeTitle(holder.text_view(R.id.tv_prize_title), noPhase, prize_title);
                    holder.set_text(R.id.tv_prize_price, MyApp.getResString(R.string.pepole_ci, j.str("price")));
                    holder.set_text(R.id.tv_buy_count, MyApp.getResString(R.string.pepole_ci, holder.str("count")));
                    holder.set_text(R.id.tv_lucynum, holder.str("luck_num"));
                    holder.set_text(R.id.tv_lottery_time, MyApp.getResString(R.string.announce_time) + holder.str("time"));
                }

            }

            @Override
            public void onclick(BaseViewHolder holder) {
                ConstData.page_to_prize(context, 2, holder.json_ok("prize_detail"));
            }

            @Override
            public void onscroll_bottom() {
                MyApp.log("-------------------onscroll_bottom---------------------");
                if(!isLoading){
                    isLoading=true;
                    // With no more pages, a bottom scroll only hides the bar and counts;
                    // exec_count above 2 means at least the third such scroll since the last
                    // response.
                    if (!is_more) {
                        UserOther.hide_bar();
                        isLoading=false;
                        exec_count++;
                        if (exec_count > 2) {
                            MyApp.toast(MyApp.getResString(R.string.no_more_data));
                        }
                    } else {
                        // page is advanced before the request so databand() and load_data_err()
                        // see the page being loaded.
                        page++;
                        get_data(true, page);
                    }
                }
            }
        };


        adaptor.view_text_tip_1 = R.layout.app_list_nodata_tip;

        adaptor.has_scroll_event = true;
        adaptor.scroll_down_num = 3;

        list_view.setDividerHeight(0);

        list_view.setSelector(R.drawable.app_blank);
        list_view.setAdapter(adaptor);

        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                get_data(true, 1);
            }

            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });

        load_cache_data(temp_cache_name);


        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The first start loads page 1 without forcing a refresh, after create() has already
        // loaded the cache.
        if (is_first_load) {
            is_first_load = false;
            get_data(false, 1);
        }
    }

    private void get_data(boolean force_refresh, int p) {
        UserOther.show_bar();
        // Only page 1 resets page and uses the per-user cache key; later pages set cache_name to
        // empty and use the page already advanced by onscroll_bottom.
        if (p == 1) {
            cache_name = temp_cache_name;
            page = p;
        } else {
            cache_name = "";
        }
        // num=20 matches the size databand() compares against for is_more.
        get_server_data("/lottery/win_history_by_user?user_id=" + uid + "&num=20&page_no=" + p, new Json(), force_refresh);
    }

    @Override
    public void databand(Json json) {
        UserOther.hide_bar();
        pullListView.onRefreshComplete();
        // A page-1 response replaces the list; later pages append to it.
        if (page == 1) {
            adaptor.clear();
        }
        exec_count = 0;
        Json[] jsons = json.jarr("data");
        // A full page of 20 means more may follow; exactly 20 records in total cost one extra
        // request that returns none.
        is_more = jsons.length >= 20;
        // Until data first arrives, the first non-empty response clears the adapter before rows
        // are added; after that is_data_null stays false.
        if (is_data_null) {
            is_data_null = jsons.length == 0;
            if (!is_data_null) {
                adaptor.clear();
            }
        }
        // The previous page's footer is removed before new rows go in, and re-added at the end
        // only while is_more holds.
        if (page > 1) {
            adaptor.remove(holder_loading);
        }
        boolean isFirst = true;
        for (Json j : jsons) {
            if (isFirst) {
                j.set("isFirst", true);
                isFirst = false;
            }
            adaptor.add(new BaseViewHolder(R.layout.user_other_bingo_prize_item, j));
        }
        if (is_more) {
            adaptor.add(holder_loading);
        }
        isLoading=false;
        if (page == 1) {
            // Inside this branch page is 1, so the list is positioned at 0.
            adaptor.refresh_pos(page == 1 ? 0 : 60);
        } else {
            adaptor.notifyDataSetChanged();
        }
    }

    @Override
    public void load_data_err(String result) {
        UserOther.hide_bar();
        // When the cached data has code 0, page 1 falls back to showing the cache. For a later
        // page, the list is kept, the page stepped back and isLoading reset so a scroll retries it.
        if (Json.parse(cache_data).num("code") == 0) {
            if (page == 1) {
                databand(Json.parse(cache_data));
            } else {
                isLoading=false;
                page--;
                MyApp.toast(MyApp.getResString(R.string.load_error_please_network_ok));
            }
        } else {
            // With no usable cache, paging stops, the list is swapped for a retry panel, and
            // tapping it restores the list and force-loads page 1.
            is_more = false;
            show(R.id.layout_refresh);
            hide(R.id.pull_refresh_list);
            onclick(R.id.layout_refresh, new PclickListener() {
                public void onclick() {
                    hide(R.id.layout_refresh);
                    show(R.id.pull_refresh_list);
                    get_data(true, 1);
                }
            });
        }
    }
}
