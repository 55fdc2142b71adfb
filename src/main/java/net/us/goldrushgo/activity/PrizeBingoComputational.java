/*
 * Shows how a prize's lucky number was computed. Cached data keyed by prize_id is loaded first,
 * then the server is asked for the same info on start and on pull-down. databand rebuilds two
 * parallel columns, time with accord on the left and phone on the right, from three record groups.
 * It shows the sum, the record total and the lucky number 10000001 + mod once mod is non-negative,
 * and a waiting text otherwise. A toggle button expands or collapses the detail area.
 */
package net.us.goldrushgo.activity;

import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.rentenix.Json;
import com.rentenix.PclickListener;
import com.rentenix.StringArray;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.BaseActivity;
import net.us.goldrushgo.common.MyApp;

public class PrizeBingoComputational extends BaseActivity {
    final static int JDWY_RECHARGE_RESULT = 1;
    static String CURR_TITLE = "";

    LinearLayout layout_nums, layout_users;

    String[] str_show_nums = null;

    int prize_id = 0;

    @Override
    public void create() {
        layout(R.layout.prize_bingo_computational);
        CURR_TITLE = MyApp.getResString(R.string.calc_result);
        // The two labels double as the toggle's state, because the click handler compares the
        // button's current text against them.
        str_show_nums = new String[2];
        str_show_nums[0] = MyApp.getResString(R.string.open);
        str_show_nums[1] = MyApp.getResString(R.string.close);

        this.set_text(R.id.title, CURR_TITLE);
        bar = (ProgressBar) find(R.id.pro_header);
        bar.setIndeterminate(true);
        layout_nums = this.linear_layout(R.id.layout_nums);
        layout_users = this.linear_layout(R.id.layout_users);

        show(R.id.action);
        show(R.id.action_title);
        this.set_text(R.id.action_title, MyApp.getResString(R.string.calc_rule));
        this.onclick(R.id.action, new PclickListener() {
            @Override
            public void onclick() {
                dialog_tip(MyApp.getResString(R.string.lucky_number_calc_fs), MyApp.getResString(R.string.calc_rule_content), StringArray.from_str(MyApp.getResString(R.string.i_know)));
            }
        });
        prize_id = intent.num("prize_id", 0);

        pullScrollView = (PullToRefreshScrollView) find(R.id.pull_refresh_scrollview);
        pullScrollView.setFooterLoadingEmpty();
        pullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                PrizeBingoComputational.this.get_data(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
            }
        });

        this.set_text(R.id.btn_show_detail, str_show_nums[0]);
        this.onclick(R.id.btn_show_detail, new PclickListener() {
            @Override
            public void onclick() {
                // If the button shows the open label, switch it to the close label and show the
                // detail; otherwise revert both.
                if (get_text(R.id.btn_show_detail).equals(str_show_nums[0])) {
                    set_text(R.id.btn_show_detail, str_show_nums[1]);
                    show(R.id.layout_main_nums);
                } else {
                    set_text(R.id.btn_show_detail, str_show_nums[0]);
                    hide(R.id.layout_main_nums);
                }
            }
        });
        // The cache key includes prize_id, so each prize keeps its own cached result.
        this.load_cache_data("prize_bingo_computational_" + prize_id);
    }

    @Override
    public void onstart() {
        show(bar);
        get_data(false);
        onstart_no_call = true;
    }

    private void get_data(boolean force_refresh) {
        this.get_server_data("/lottery/get_generate_prize_info?prize_id=" + prize_id, new Json(), force_refresh);
    }

    @Override
    public void databand(Json data) {
        hide(bar);
        pullScrollView.onRefreshComplete();
        // Both columns are cleared on every response, so their header TextViews are re-created
        // just below.
        this.layout_nums.removeAllViews();
        this.layout_users.removeAllViews();

        TextView tv_time_title = new TextView(this);
        tv_time_title.setTextColor(MyApp.color(R.color.text_2));
        tv_time_title.setTextSize(14);
        tv_time_title.setText(R.string.duobao_time);
        this.layout_nums.addView(tv_time_title);

        TextView tv_user_title = new TextView(this);
        tv_user_title.setTextColor(MyApp.color(R.color.text_2));
        tv_user_title.setTextSize(14);
        tv_user_title.setText(R.string.cy_account_number);
        this.layout_users.addView(tv_user_title);

        final int color_1 = MyApp.color(R.color.menu_text);
        final int color_2 = MyApp.color(R.color.text_86);
        final int color_3 = MyApp.color(187, 187, 187);
        Json info = data.json("data");
        // Without a data object the method stops after the headers, leaving the lucky-number area
        // unchanged.
        if (info == null) return;
        Json[] first_five_record = info.jarr("first_five_record");
        // The first five and last five records use color_3 for both texts, which sets them apart
        // from the fifty middle ones.
        for (Json j : first_five_record) {
            this.set_data_item(j, color_3, color_3);
        }

        Json[] fifty_record = info.jarr("fifty_record");
        for (Json j : fifty_record) {
            this.set_data_item(j, color_1, color_2);
        }

        Json[] last_five_record = info.jarr("last_five_record");
        for (Json j : last_five_record) {
            this.set_data_item(j, color_3, color_3);
        }

        int mod = info.num("mod");
        // A non-negative mod means a result exists; for example, mod 37 shows 10000038.
        if (mod >= 0) {
            show(R.id.layout_num_a);
            show(R.id.layout_num_b);
            this.set_text(R.id.tv_num_a, info.str("sum"));
            this.set_text(R.id.tv_num_b, "" + info.str("total_record"));

            this.show(R.id.tv_lucknum_tip);
            this.set_text(R.id.tv_lucknum, "" + (10000001 + mod));
        } else {
            invisible(R.id.layout_num_a);
            hide(R.id.layout_num_b);
            this.hide(R.id.tv_lucknum_tip);
            this.set_text(R.id.tv_lucknum, MyApp.getResString(R.string.waiting_announce));
        }
    }

    /**
     * Adds one row to each column per record, so the time and phone columns stay aligned by order.
     * color_2 goes on the date and time and on the phone, color_1 on the arrow and accord, and the
     * phone is kept to a single line with an ellipsis.
     */
    private void set_data_item(Json j, int color_1, int color_2) {
        LinearLayout layout_time = this.createLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);

        TextView time_1 = new TextView(this);
        time_1.setTextColor(color_2);
        time_1.setTextSize(11);
        time_1.setText(j.str("date") + " " + j.str("time"));
        layout_time.addView(time_1);

        TextView time_2 = new TextView(this);
        time_2.setTextColor(color_1);
        time_2.setTextSize(11);
        time_2.setText("→" + j.str("accord"));
        layout_time.addView(time_2);
        layout_nums.addView(layout_time);


        TextView tv_user = new TextView(this);
        tv_user.setTextColor(color_2);
        tv_user.setTextSize(11);
        tv_user.setSingleLine(true);
        tv_user.setEllipsize(TextUtils.TruncateAt.END);
        tv_user.setText(j.str("phone"));
        layout_users.addView(tv_user);
    }


}
