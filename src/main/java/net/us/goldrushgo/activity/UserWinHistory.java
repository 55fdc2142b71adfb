/*
 * Lists the signed-in user's prizes in a pull-to-refresh list, fetched 20 at a time from
 * /lottery/win_history_by_user. Page 1 is cached under a per-user name. Later pages are appended
 * below, with a loading footer row while more may exist. Bottom scrolls and pull-ups raise page
 * and call get_data, and each response is handled by databand or load_data_err. The fields page,
 * is_more, isLoading and exec_count carry the paging state between these callbacks.
 */
package net.us.goldrushgo.activity;

import android.graphics.drawable.GradientDrawable;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rentenix.BaseViewHolder;
import com.rentenix.Json;
import com.rentenix.PclickListener;
import com.rentenix.Str;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.BaseActivity;
import net.us.goldrushgo.common.ConstData;
import net.us.goldrushgo.common.ListAdapter;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.util.Utils;

/**
 * 中奖历史记录页面
 */
public class UserWinHistory extends BaseActivity {
    /**
     * Static, so it holds the title set by the latest instance.
     */
    static String CURR_TITLE = "";
    ListView list_view;
    private int page = 1;
    /**
     * Set by databand when the last response held a full 20 rows; while it is false, further load
     * requests only count exec_count.
     */
    boolean is_more = false;
    /**
     * True until a response with rows arrives; that first response clears the adapter once more
     * before adding its rows.
     */
    boolean is_data_null = true;
    /**
     * Counts load-more attempts made after the last page; every databand resets it. Example: three
     * bottom scrolls at the end give counts 1, 2 and 3, and only the third shows the no-more-data
     * toast.
     */
    int exec_count = 0;
    private boolean isLoading = false;
    /**
     * Replaced in create with a name that includes the user id, so the cached first pages of
     * different users stay apart.
     */
    private String temp_cache_name = "user_bingo";
    /**
     * One footer row reused for every page; databand removes it and adds it again so it stays
     * last.
     */
    private BaseViewHolder holder_loading;

    @Override
    public void create() {
        layout(R.layout.user_bingo_record);
        CURR_TITLE = MyApp.getResString(R.string.zj_list);
        set_text(R.id.title, CURR_TITLE);

        temp_cache_name = "user_bingo_" + MyApp.user.user_id();
        bar = (ProgressBar) findViewById(R.id.pro_header);
        bar.setIndeterminate(true);
        holder_loading = new BaseViewHolder(R.layout.loading_bottom);
        pullListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        // Only pulling from the top is enabled, so further pages normally load through
        // onscroll_bottom.
        pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        list_view = pullListView.getRefreshableView();
        adaptor = new ListAdapter(list_view) {
            int color_red = MyApp.color(R.color.menu_text);
            int color_gray = MyApp.color(R.color.hint);
            int color_green = MyApp.color(158, 182, 96);
            @Override
            public void update_view(final BaseViewHolder holder) {
                // The footer holder carries no prize data, so it is shown as its bare layout.
                if (holder.layout != R.layout.loading_bottom) {
                    // prize_detail holds the prize fields, while luck_num, time, prize_id and
                    // status come from the row's own JSON.
                    Json j = holder.json("prize_detail");
                    showImage(R.drawable.loading_2, j.str("thumb_nail"), holder.image_view(R.id.prize_img));
                    String noPhase = MyApp.getResString(R.string.no_phase, j.str("peroid"));
                    String prize_title = noPhase + " " + j.str("title");
                    Utils.showPrizeTitle(holder.text_view(R.id.tv_prize_title), noPhase, prize_title);
                    holder.set_text(R.id.tv_lucynum, MyApp.getResString(R.string.lucky_number_mh) + holder.str("luck_num"));
                    holder.set_text(R.id.tv_time, MyApp.getResString(R.string.announce_time) + holder.str("time"));


                    // prize_id reaches the listener through params[0]; appending "" turns it into
                    // a string.
                    holder.onclick(R.id.btn_logistics, new PclickListener(holder.str("prize_id")) {
                        @Override
                        public void onclick() {
                            // 获取物流
                            ConstData.page_to_logistics(context, params[0] + "");
                        }
                    });
                    GradientDrawable myGrad = (GradientDrawable) holder.find(R.id.btn_look_detail).getBackground();
                    int status = holder.num("status");
                    // Status picks the button colour and label: 6 is gray, 5 is green, 4 and 1 are
                    // red with their own labels, and any other value is red with the default
                    // detail label.
                    if (status == 6) {
                        myGrad.setColor(color_gray);
                        holder.set_text(R.id.btn_look_detail, MyApp.getResString(R.string.yi_shaidan));
                    } else if (status == 5) {
                        myGrad.setColor(color_green);
                        holder.set_text(R.id.btn_look_detail, MyApp.getResString(R.string.i_need_shaidan));
                    } else if (status == 4) {
                        myGrad.setColor(color_red);
                        holder.set_text(R.id.btn_look_detail, MyApp.getResString(R.string.look_wl));
                    } else if (status == 1) {
                        myGrad.setColor(color_red);
                        holder.set_text(R.id.btn_look_detail, MyApp.getResString(R.string.confirm_address));
                    } else {
                        myGrad.setColor(color_red);
                        holder.set_text(R.id.btn_look_detail, MyApp.getResString(R.string.look_detail));
                    }
                    // status and the holder travel in params. Status 5 opens ShowPrizePost; every
                    // other status opens PrizeBingoAddressConfirm with the row.
                    holder.onclick(R.id.btn_look_detail, new PclickListener(status, holder) {
                        @Override
                        public void onclick() {

                            if ((int) params[0] == 5) {
                                start_activity(ShowPrizePost.class, (BaseViewHolder) params[1]);
                            } else {
                                start_activity(PrizeBingoAddressConfirm.class, (BaseViewHolder) params[1]);
                            }
                        }
                    });
                    // A tap on the row itself always opens PrizeBingoAddressConfirm, whatever the
                    // status.
                    holder.onclick(R.id.prize_item, new PclickListener(holder) {
                        @Override
                        public void onclick() {
                            start_activity(PrizeBingoAddressConfirm.class, (BaseViewHolder) params[0]);
                        }
                    });
                }


            }

            @Override
            public void onclick(BaseViewHolder holder) {
                start_activity(PrizeBingoAddressConfirm.class, holder);
            }

            @Override
            public void onscroll_bottom() {
                MyApp.log("-------------------onscroll_bottom---------------------");
                // isLoading blocks repeated bottom-scroll requests until databand or load_data_err
                // clears it, or at once when there is no next page.
                if (!isLoading) {
                    isLoading = true;
                    if (!is_more) {
                        hide(bar);
                        isLoading = false;
                        exec_count++;
                        if (exec_count > 2) {
                            MyApp.toast(MyApp.getResString(R.string.no_more_data));
                        }
                    } else {
                        // page is raised before the request, so get_data gets the new number and
                        // load_data_err can step it back on failure.
                        page++;
                        get_data(true, page);
                    }
                }
            }
        };
        // Layout shown as the empty-list tip.
        adaptor.view_text_tip_1 = R.layout.app_list_nodata_tip_userwinhistory;
        adaptor.has_scroll_event = true;
        // scroll_down_num and no_default_tip are read by ListAdapter. has_scroll_event is needed for
        // onscroll_bottom to be called.
        adaptor.scroll_down_num = 3;
        ListAdapter listAdapter = (ListAdapter) adaptor;
        listAdapter.no_default_tip = true;
        list_view.setDividerHeight(0);
        list_view.setSelector(R.drawable.app_blank);
        list_view.setAdapter(adaptor);

        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-down always forces a fresh page 1, which resets page in get_data and
                // clears the list in databand.
                get_data(true, 1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Mirrors onscroll_bottom, but with nothing left to load it must also end the
                // refresh indicator itself.
                if (!is_more) {
                    hide(bar);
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
                    page++;
                    get_data(true, page);
                }
            }
        });

        // Runs before onstart, which then requests page 1 without forcing a refresh.
        load_cache_data(temp_cache_name);
    }

    @Override
    public void onstart() {
        // Any value above -1 in goto_index_fragment_idx closes this screen instead of reloading
        // it.
        if (MyApp.goto_index_fragment_idx > -1) {
            finish();
        } else {
            show(bar);
            get_data(false, 1);
        }
    }

    /**
     * For page 1 it sets cache_name to the per-user key and resets page, dropping any earlier
     * paging; other pages clear cache_name. num=20 must match the threshold in databand that sets
     * is_more.
     */
    private void get_data(boolean force_refresh, int p) {

        if (p == 1) {
            cache_name = temp_cache_name;
            page = p;
        } else {
            cache_name = "";
        }
        String url = "/lottery/win_history_by_user?num=20&page_no=" + p;
        get_server_data(url, new Json(), force_refresh);

    }

    @Override
    public void databand(Json json) {
        hide(bar);
        pullListView.onRefreshComplete();
        if (page == 1) {
            adaptor.clear();
        }
        exec_count = 0;
        Json[] jsons = json.jarr("data");
        set_text(R.id.tv_bingo_count, json.str("total"));
        // A full page means more may follow. Example: 20 rows give is_more true and a footer row;
        // 7 rows give false and no footer.
        is_more = jsons.length >= 20;
        if (is_data_null) {
            is_data_null = jsons.length == 0;
            if (!is_data_null) {
                adaptor.clear();
            }
        }
        // The old footer is removed before appending so that it lands after the new rows again.
        if (page > 1) {
            adaptor.remove(holder_loading);
        }
        for (Json j : jsons) {
            adaptor.add(new BaseViewHolder(R.layout.user_bingo_record_item, j));
        }
        if (is_more) {
            adaptor.add(holder_loading);
        }
        // Releases the bottom-scroll guard only once the rows are in place.
        isLoading = false;
        if (page == 1) {
            // page is 1 inside this branch, so the position passed is always 0; later pages only
            // notify the adapter and keep the current scroll.
            adaptor.refresh_pos(page == 1 ? 0 : 60);
        } else {
            adaptor.notifyDataSetChanged();
        }
    }

    @Override
    public void load_data_err(String result) {
        hide(bar);
        // On failure, fall back to the cached first page if its code is 0. A later page steps the
        // page back, re-enables loading and shows a network toast. Without usable cache, show the
        // refresh layout, whose tap hides it again and forces page 1.
        Json json = Json.parse(cache_data);
        if (json.num("code") == 0) {
            if (page == 1) {
                databand(Json.parse(cache_data));
            } else {
                isLoading = false;
                page--;
                MyApp.toast(MyApp.getResString(R.string.load_error_please_network_ok));
            }
        } else {
            // Clearing is_more stops bottom scrolls and pull-ups from requesting more pages until
            // a successful response sets it again.
            is_more = false;
            show(R.id.layout_refresh);
            hide(R.id.pull_refresh_list);
            hide(R.id.layout_data_stat);
            onclick(R.id.layout_refresh, new PclickListener() {
                @Override
                public void onclick() {
                    hide(R.id.layout_refresh);
                    show(R.id.pull_refresh_list);
                    show(R.id.layout_data_stat);
                    get_data(true, 1);
                }
            });
        }
    }

    /**
     * Opens the logistics page only when the data status is 3 and a track number is present. A
     * blank value, or the text "null" in any letter case, gets the no-record toast; any other
     * status gets the other toast.
     */
    private void get_logistics(Json j) {
        Json logistics = j.json("data");
        if (logistics != null && logistics.num("status") == 3) {
            if (Str.isEmpty(logistics.str("track_num")) || logistics.str("track_num").toLowerCase().equals("null")) {
                MyApp.toast(MyApp.getResString(R.string.yfh_wldh_no_record));
            } else {
                ConstData.page_to_logistics(context, logistics.str("track_num"));
            }
        } else {
            MyApp.toast(MyApp.getResString(R.string.your_prize_zz_bhz));
        }
    }

}
