/*
 * Shows the shipping progress of a won prize and lets the user confirm a delivery address or
 * confirm receipt. Prize details come from the launching intent. Shipping info is fetched per
 * prize_id, and databand renders it as the top address block, an optional logistics block and a
 * vertical stage timeline. The address chosen in UserAddressList comes back through
 * onactivityresult into address_id and address_selected, which the submit button sends. Each
 * successful submit forces a reload that rebuilds the timeline.
 */
package net.us.goldrushgo.activity;

import android.content.Intent;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.rentenix.Json;
import com.rentenix.PclickListener;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.rentenix.Str;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.AppConfig;
import net.us.goldrushgo.common.BaseActivity;
import net.us.goldrushgo.common.ConstData;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.common.Pfile;
import net.us.goldrushgo.util.Utils;
import net.us.goldrushgo.widget.DashedLine;

public class PrizeBingoAddressConfirm extends BaseActivity {
    /**
     * Static, so it is shared by every instance of this screen; it is set to the localized
     * confirm-address title in create.
     */
    static String CURR_TITLE = "";

    LinearLayout layout_prize_stats;

    /**
     * Request code passed to start_activity_for_result and matched again in onactivityresult.
     */
    final int SELECT_USER_ADDRESS = 1;
    private int prize_id = 0;
    /**
     * address holds the server's saved address from the latest response. address_selected is
     * filled only by onactivityresult from the picker's extras.
     */
    private Json address = null, address_selected = new Json();
    /**
     * -1 means not known yet. address_id becomes 0 for a phone-only pick and the real id for a
     * postal pick, and it is the id the submit button sends.
     */
    private int address_virtual = -1, address_id = -1;

    @Override
    public void create() {
        layout(R.layout.prize_bingo_address_confirm);
        CURR_TITLE = MyApp.getResString(R.string.confirm_address);
        this.set_text(R.id.title, CURR_TITLE);
        bar = (ProgressBar) find(R.id.pro_header);
        show(R.id.action);
        hide(R.id.action_title);
        layout_prize_stats = linear_layout(R.id.layout_prize_stats);

        pullScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
        // Pull-down forces a fresh fetch; the pull-up callback is left empty, so there is no
        // paging.
        pullScrollView.setFooterLoadingEmpty();
        pullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                PrizeBingoAddressConfirm.this.get_data(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
            }
        });
        // Tapping the title logs the stats layout heights, then pins that layout's height to its
        // current measured height.
        onclick(R.id.title, new PclickListener() {
            @Override
            public void onclick() {
                log("=============================");
                log("height_1:" + find(R.id.layout_prize_stats).getMeasuredHeight());
                log("height_2:" + layout_prize_stats.getMeasuredHeight());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, layout_prize_stats.getMeasuredHeight());//这个layout是LinearLayout的layout
                layout_prize_stats.setLayoutParams(params);
            }
        });
        // prize_id must be read here because every request URL in this screen is built from it.
        prize_id = intent.num("prize_id");
        set_prize(intent);
    }

    @Override
    public void onstart() {
        // If MyApp.goto_index_fragment_idx holds a non-negative index, this screen closes instead
        // of loading.
        if (MyApp.goto_index_fragment_idx > -1) {
            finish();
        } else {
            show(bar);
            get_data(false);
            onstart_no_call = true;
        }
    }

    private void get_data(boolean force_refresh) {
        // force_refresh is passed straight through; the request sends an empty Json of parameters.
        this.get_server_data("/ship/shipinfo?prize_id=" + prize_id, new Json(), force_refresh);
    }

    @Override
    public void onWindowFocusChanged(boolean has_focus) {
        log("hasFocus:" + has_focus);
        log("height:" + find(R.id.layout_prize_stats).getMeasuredHeight());
    }

    @Override
    public void databand(Json data) {
        hide(bar);
        pullScrollView.onRefreshComplete();

        // virtual selects the address kind: 0 is a postal address with name, mobile and
        // full_address, and 1 is phone-only. It is also used later to compute the picker's
        // selected_type.
        this.address_virtual = data.num("virtual");
        this.address = data.json("address");
        // The top address block is filled only when the server returned an address with address_id
        // of 0 or more.
        if (address != null && address.num("address_id") > -1) {
            this.set_address(address);
        }

        // The logistics block and its button appear only when a tracking number is present.
        if (!Str.isEmpty(data.str("track_num"))) {
            this.set_logistics(data.str("company"), data.str("track_num"));
        }

        // The timeline is rebuilt first, and only then is its height pinned, so the measurement
        // sees the new rows.
        set_prize_stats(data.jarr("data"));
        set_prize_status_height();
    }

    /**
     * Waits 100 ms so a layout pass can measure the rebuilt rows, then fixes layout_prize_stats to
     * that measured height. set_prize_stats and onactivityresult reset it to WRAP_CONTENT
     * beforehand so it can grow.
     */
    private void set_prize_status_height() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, layout_prize_stats.getMeasuredHeight());//这个layout是LinearLayout的layout
                layout_prize_stats.setLayoutParams(params);
            }
        }, 100);
    }

    // 设置中奖进度
    private View view_address = null;

    /**
     * Turns each entry into one timeline row. Status above 0 is a passed stage (gray dot, second
     * set_line argument 0), 0 is the current stage (red dot, gapped bottom connector) and below 0
     * is a later stage (white dot, both connectors gapped, gray title, time hidden). For example,
     * statuses [1, 0, -1] give a gray first row without a top connector, a red middle row, and a
     * white last row with no bottom connector and no body background.
     */
    private void set_prize_stats(Json[] data) {
        layout_prize_stats.removeAllViews();
        LinearLayout.LayoutParams first_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);//这个layout是LinearLayout的layout
        layout_prize_stats.setLayoutParams(first_params);

        final int line_len = MyApp.dip2pix(3);
        final int line_space = MyApp.dip2pix(2);

        final int color_status_1 = MyApp.color(R.color.menu_text);
        final int color_status_2 = MyApp.color(198, 198, 198);
        final int color_status_3 = MyApp.color(17, 194, 42);

        for (int i = 0; i < data.length; i++) {
            View view = MyApp.inflate(R.layout.prize_bingo_address_confirm_item);
            DashedLine line_top = (DashedLine) view.findViewById(R.id.line_top);
            DashedLine line_bottom = (DashedLine) view.findViewById(R.id.line_bottom);

            // The first row has nothing above it, so its top connector is made invisible, and its
            // address block starts hidden.
            if (i == 0) {
                invisible(line_top);
                hide(view.findViewById(R.id.layout_item_address));
            }
            // The last row drops its bottom connector and its body background.
            if ((i + 1) == data.length) {
                invisible(line_bottom);
                view.findViewById(R.id.layout_item_body).setBackgroundDrawable(null);
            }
            TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
            TextView tv_time = (TextView) view.findViewById(R.id.tv_time);
            Json j = data[i];
            int status = j.num("status");

            if (status > 0) {
                view.findViewById(R.id.ico_status).setBackgroundResource(R.drawable.radius_line_gray_7);
                line_top.set_line(line_len, 0);
                line_bottom.set_line(line_len, 0);
            } else if (status == 0) { // 当前阶段
                view.findViewById(R.id.ico_status).setBackgroundResource(R.drawable.radius_line_red_3);
                line_top.set_line(line_len, 0);
                line_bottom.set_line(line_len, line_space);
                // An empty time is hidden. A time with no "-" in it is drawn in the green
                // color_status_3.
                if (Str.isEmpty(j.str("time"))) {
                    hide(tv_time);
                } else if (!j.str("time").contains("-")) {
                    tv_time.setTextColor(color_status_3);
                }
                // The current stage's title is green only when it is also the last stage.
                if ((i + 1) == data.length) {
                    tv_title.setTextColor(color_status_3);
                } else {
                    tv_title.setTextColor(color_status_1);
                }

                if (j.str("action").equals("ADDRESS_CONFIRM")) { // 收货地址状态操作
                    show(view.findViewById(R.id.layout_item_address));
                    view_address = view;

                    // Only a non-null server address updates address_id. Otherwise a previous pick
                    // from the picker is kept and shown from address_selected.
                    if (address != null) {
                        address_id = address.num("address_id");
                    }
                    if (address_id > -1) {
                        show_prize_status_address(address != null ? address : address_selected);
                    } else {
                        set_text(view.findViewById(R.id.tv_name), "");
                        set_text(view.findViewById(R.id.tv_mobile), "");
                        set_text(view.findViewById(R.id.tv_address), "");
                        // Submit stays invisible until an address id is known; onactivityresult or
                        // show_prize_status_address reveals it.
                        invisible(view.findViewById(R.id.btn_address_submit));
                    }
                    onclick(view.findViewById(R.id.btn_address_submit), new PclickListener() {
                        @Override
                        public void onclick() {
                            // Re-checked at click time, because address_id can change after the
                            // row was built.
                            if (address_id < 0) {
                                MyApp.toast(MyApp.getResString(R.string.please_select_address));
                            } else {
                                dialog_loading(MyApp.getResString(R.string.submiting_now));
                                // The HTTP call runs on a Pthread and its result is posted back to
                                // ui_handler. A code of 0 reloads the timeline, and anything else
                                // hides the loading dialog and shows a toast.
                                new Pthread() {
                                    @Override
                                    public void run() {
                                        String result = MyApp.http_get("/ship/address_confirm?prize_id=" + prize_id + "&address_id=" + address_id);
                                        MyApp.ui_handler.post(new Prunnable(result) {
                                            @Override
                                            public void run() {
                                                // Concatenating with "" hands Json.parse a String
                                                // even when the response is null.
                                                if (Json.parse("" + this.params[0]).num("code") == 0) {
                                                    PrizeBingoAddressConfirm.this.get_data(true);
                                                } else {
                                                    PrizeBingoAddressConfirm.this.dialog_hide();
                                                    MyApp.toast(MyApp.getResString(R.string.submit_error));
                                                }
                                            }
                                        });
                                    }
                                };
                            }
                        }
                    });
                    onclick(view.findViewById(R.id.btn_address_others), new PclickListener() {
                        @Override
                        public void onclick() {
                            // selected_type is address_virtual + 1: virtual 0 sends 1, virtual 1
                            // sends 2, and the initial -1 sends 0.
                            start_activity_for_result(UserAddressList.class, SELECT_USER_ADDRESS, Json.parse("selected_type:" + (address_virtual + 1)));
                        }
                    });
                } else if (j.str("action").equals("SHIPINFO_CONFIRM")) { // 物流状态操作
                    // The receipt stage swaps the time text for the confirm-receive button.
                    hide(view.findViewById(R.id.tv_time));
                    show(view.findViewById(R.id.btn_confirm_receive));
                    onclick(view.findViewById(R.id.btn_confirm_receive), new PclickListener() {
                        @Override
                        public void onclick() {
                            dialog_loading(MyApp.getResString(R.string.submiting_now));
                            new Pthread() {
                                @Override
                                public void run() {
                                    // The same background-request and post-back pattern as the
                                    // address submit, but it sends only prize_id.
                                    String result = MyApp.http_get("/ship/shipinfo_confirm?prize_id=" + prize_id);
                                    MyApp.ui_handler.post(new Prunnable(result) {
                                        @Override
                                        public void run() {
                                            if (Json.parse("" + this.params[0]).num("code") == 0) {
                                                PrizeBingoAddressConfirm.this.get_data(true);
                                            } else {
                                                PrizeBingoAddressConfirm.this.dialog_hide();
                                                MyApp.toast(MyApp.getResString(R.string.submit_error));
                                            }
                                        }
                                    });
                                }
                            };
                        }
                    });
                }
            } else {
                view.findViewById(R.id.ico_status).setBackgroundResource(R.drawable.radius_line_white_5);
                line_top.set_line(line_len, line_space);
                line_bottom.set_line(line_len, line_space);
                tv_title.setTextColor(color_status_2);
                hide(tv_time);
            }
            // Title and time are set on every row after styling; a hidden tv_time still receives
            // its text.
            set_text(tv_title, j.str("title"));
            set_text(tv_time, j.str("time"));
            layout_prize_stats.addView(view);
        }

    }

    /**
     * Fills the top address block. Virtual 0 shows name, mobile and full address, virtual 1 shows
     * only a labeled phone number, and any other value hides the block.
     */
    private void set_address(Json user_info) {
        if (user_info != null) {
            show(R.id.layout_address);
            if (user_info.num("virtual") == 0) {
                set_text(R.id.tv_address_name, user_info.str("name"));
                set_text(R.id.tv_address_mobile, user_info.str("mobile"));
                set_text(R.id.tv_address_info, user_info.str("full_address"));
            } else if (user_info.num("virtual") == 1) {
                hide(R.id.tv_address_mobile);
                set_text(R.id.tv_address_name, MyApp.getResString(R.string.phone_number) + user_info.str("phone"));
            } else {
                hide(R.id.layout_address);
            }
        }
    }

    /**
     * The logistics button opens the logistics page for this screen's prize_id.
     */
    private void set_logistics(String company, String track_num) {
        show(R.id.layout_logistics);
        set_text(R.id.tv_logistics_co, company);
        set_text(R.id.tv_logistics_num, track_num);
        onclick(R.id.btn_look_logistics, new PclickListener() {
            @Override
            public void onclick() {
                ConstData.page_to_logistics(context, "" + prize_id);
            }
        });
    }

    /**
     * Fills the prize card from the launching intent: the thumbnail, the period plus title, and a
     * lucky-number line, price, join count and announce time.
     */
    private void set_prize(Json j) {
        if (j != null) {
            show(R.id.layout_prize);
            Json prize_j = j.json_ok("prize_detail");
            Pfile.showImage(context, R.drawable.loading_2, prize_j.str("thumb_nail"), this.image_view(R.id.img_prize));
            TextView tv_prize_title = (TextView) findViewById(R.id.tv_prize_title);
            String title_per = MyApp.getResString(R.string.no_phase, prize_j.str("peroid"));
            String title = title_per + " " + prize_j.str("title");
            Utils.showPrizeTitle(tv_prize_title, title_per, title);

            // The label and the number are colored separately. For a label of length n, [0, n)
            // gets text_96 and [n, end] gets menu_text.
            String title_1 = MyApp.getResString(R.string.lucky_number_mh);
            String title_2 = title_1 + j.str("luck_num");
            SpannableStringBuilder builder_2 = new SpannableStringBuilder(title_2);
            final ForegroundColorSpan text_3 = new ForegroundColorSpan(MyApp.color(R.color.text_96));
            final ForegroundColorSpan text_4 = new ForegroundColorSpan(MyApp.color(R.color.menu_text));
            builder_2.setSpan(text_3, 0, title_1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder_2.setSpan(text_4, title_1.length(), title_2.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            text_view(R.id.tv_prize_lucynum).setText(builder_2);

            set_text(R.id.tv_prize_price, MyApp.getResString(R.string.zongxu_mh) + prize_j.str("price"));
            set_text(R.id.tv_prize_buy_count, MyApp.getResString(R.string.curr_qi_canyu_mh) + j.str("count"));
            // The announce time is formatted with the pattern from AppConfig.getDateFormatStr().
            set_text(R.id.tv_prize_lettoy_time, MyApp.getResString(R.string.announce_time) + Utils.get_date_char(AppConfig.getDateFormatStr(), j.str("time")));
            // prize_j travels in the listener's params and is handed to the prize page when the
            // image is tapped.
            this.onclick(R.id.img_prize, new PclickListener(prize_j) {
                @Override
                public void onclick() {
                    ConstData.page_to_prize(context, 2, (Json) this.params[0]);
                }
            });
        }
    }

    /**
     * Handles the address picker's result. It only acts once an ADDRESS_CONFIRM row exists.
     */
    @Override
    public void onactivityresult(int req, Intent data) {
        if (req == SELECT_USER_ADDRESS) {
            if (view_address != null) {
                // The height is released to WRAP_CONTENT before new text is shown, so the row can
                // grow before set_prize_status_height pins it again.
                LinearLayout.LayoutParams first_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);//这个layout是LinearLayout的layout
                layout_prize_stats.setLayoutParams(first_params);
                String aid = data.getStringExtra("address_id");
                // An empty or "0" address_id means a phone-only pick. It is stored as virtual 1
                // with phone and qq, and address_id becomes 0, which still passes the submit
                // guard.
                if (!Str.isEmpty(aid) && !"0".equals(aid)) {
                    address_id = Str.to_i(aid, 0);
                    address_selected.set("virtual", 0);
                    address_selected.set("name", data.getStringExtra("name"));
                    address_selected.set("mobile", data.getStringExtra("mobile"));
                    // full_address joins province, city, area, street and address with single
                    // spaces, for example "P C A S 12".
                    address_selected.set("full_address", (data.getStringExtra("province") + " " + data.getStringExtra("city") + " " + data.getStringExtra("area") + " " + data.getStringExtra("street") + " " + data.getStringExtra("address")));
                } else {
                    address_id = 0;
                    address_selected.set("virtual", 1);
                    address_selected.set("phone", data.getStringExtra("phone"));
                    address_selected.set("qq", data.getStringExtra("qq"));
                }
                show_prize_status_address(address_selected);
                set_prize_status_height();
            }
        }
    }

    /**
     * Fills the address block inside the timeline row and reveals its submit button. For virtual 1
     * the name field shows the phone and the address field shows qq, with mobile hidden; any other
     * virtual value hides the block.
     */
    private void show_prize_status_address(Json user_info) {
        if (view_address != null && user_info != null) {
            show(view_address.findViewById(R.id.btn_address_submit));
            if (user_info.num("virtual") == 0) {
                set_text(view_address.findViewById(R.id.tv_name), user_info.str("name"));
                show(view_address.findViewById(R.id.tv_mobile));
                set_text(view_address.findViewById(R.id.tv_mobile), user_info.str("mobile"));
                set_text(view_address.findViewById(R.id.tv_address), user_info.str("full_address"));
            } else if (user_info.num("virtual") == 1) {
                hide(view_address.findViewById(R.id.tv_mobile));
                set_text(view_address.findViewById(R.id.tv_name), user_info.str("phone"));
                set_text(view_address.findViewById(R.id.tv_address), user_info.str("qq"));
            } else {
                hide(view_address.findViewById(R.id.layout_item_address));
            }
        }
    }

}
