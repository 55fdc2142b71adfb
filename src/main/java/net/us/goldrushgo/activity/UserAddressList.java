/*
 * Lists the user's delivery addresses: postal addresses from /ship/address/list and at most one
 * recharge number from /ship/vddress, either or both according to show_data. get_data clears the
 * list and starts one request per shown kind. The handlers entity_address and virtual_address,
 * whose names are given to those tasks, pass each reply's rows to band_address. The empty-state
 * tip is only settled once curr_get_data_count reaches get_data_count. When selected_type is above
 * 0, rows of that kind become selectable and the submit button returns select_json to the caller;
 * adding and editing open UserAddressEdit or UserAddressNumber, and any returning result reloads
 * everything.
 */
package net.us.goldrushgo.activity;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.rentenix.Json;
import com.rentenix.PclickListener;
import com.rentenix.Str;
import com.rentenix.StringArray;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.BaseActivity;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.common.Pfile;
import net.us.goldrushgo.util.DisplayUtil;

public class UserAddressList extends BaseActivity {
    static String CURR_TITLE = "";
    /**
     * Request codes for the two editors; onactivityresult reloads whichever one returns.
     */
    static final int USER_ADDRESS_EDIT = 1;
    static final int USER_ADDRESS_NUMBER = 2;
    LinearLayout layout_main;
    final int ENTITY_ADDRESS_MAX_COUNT = 3;//实体地址最多3个
    final int VIRTUAL_ADDRESS_MAX_COUNT = 1;//虚拟地址最多一个
    /**
     * Counted while rows are built; dialog_item_onclick checks these against the maximums before
     * opening an editor.
     */
    private int entity_address_count = 0;//实体收货地址
    private int virtual_address_count = 0;//虚拟地址

    // 参数
    private int show_data = 0;  // 0全部显示，1只显示实体地址，2只显示虚拟地址
    private int selected_type = 0;  // 0不能选择，1能选择实体地址，2能选择虚拟地址
    /**
     * Replies expected for the current load: 2 when show_data is 0, otherwise 1.
     */
    private int get_data_count = 0;//两种收货地址，总共是两个服务
    private int curr_get_data_count = 0;// 每个服务后都会执行curr_get_data_count++;这样就表示所有服务执行后
    /**
     * The row to return: null until a default address, the recharge number or a tapped row sets
     * it, and reset by every load.
     */
    private Json select_json; //记录用户选择的

    @Override
    public void create() {
        layout(R.layout.user_address_list);
        CURR_TITLE = MyApp.getResString(R.string.my_sh_address);// 我的收货地址
        set_text(R.id.title, CURR_TITLE);
        bar = (ProgressBar) findViewById(R.id.pro_header);

        show_data = intent.num("show_data", 0);//0默认显示
        selected_type = intent.num("selected_type", 0);//0不能选择
        if (selected_type > 0) {//提交事件跳转
            show(R.id.btn_submit);//确定按钮
            onclick(R.id.btn_submit, new PclickListener() {
                @Override
                public void onclick() {
                    if (select_json == null) {//没有点击item进行选中时，弹窗进行提示
                        // With no rows at all, the toast asks to add one of the selectable kind;
                        // otherwise it asks to pick a row.
                        if (layout_main.getChildCount() == 0)
                            MyApp.toast(selected_type == 1 ? MyApp.getResString(R.string.please_add_entity_sh_address) : MyApp.getResString(R.string.please_add_recharge_number));
                        else
                            MyApp.toast(MyApp.getResString(R.string.please_select_address));
                    } else {
                        start_activity_set_result(true, select_json);//将select_json值返回给上一页面
                    }
                }
            });
        }

        show(R.id.action);//右上角+号按钮
        hide(R.id.action_title);//右上角+号旁边文字
        show(R.id.action_image);//右上角+号图片
        Pfile.image_show(image_view(R.id.action_image), R.drawable.ico_add);//设置+号图标
        onclick(R.id.action, new PclickListener() {
            @Override
            public void onclick() {
                //点击+号后，弹窗item展示(添加实体收货&虚拟收货)
                dialog_item(StringArray.from_str(MyApp.getResString(R.string.add_entity_sh_address_or_recharge)));
            }
        });

        // Must be set before onstart runs get_data, which clears and fills it.
        layout_main = linear_layout(R.id.layout_main);

        pullScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
        pullScrollView.setFooterLoadingEmpty();
        // Pulling down reloads with force_refresh true; pulling up does nothing.
        pullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ScrollView> refreshView) {
                get_data(true);
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ScrollView> refreshView) {
            }
        });

        onclick(R.id.btn_add_address, new PclickListener() {// 添加收货地址
            @Override
            public void onclick() {
                // Opens the editor without an address_id, so it runs in add mode.
                start_activity_for_result(UserAddressEdit.class,
                        USER_ADDRESS_EDIT);
            }
        });
    }

    // 我的收货地址的入口：进入很快就执行
    @Override
    public void onstart() {
        show(bar);//显示进度条
        // The first load passes force_refresh false; pull to refresh and returning results pass
        // true.
        get_data(false);
        onstart_no_call = true;
    }

    /**
     * For example, show_data 1 gives get_data_count 1, so the entity reply alone settles the
     * empty-state view, while show_data 0 gives 2 and waits for both replies.
     */
    private void get_data(boolean force_refresh) {
        // Both replies append to layout_main, so it must be cleared, the selection dropped and the
        // counters reset before any request is issued.
        layout_main.removeAllViews();//取消所有添加的View
        select_json = null;
        curr_get_data_count = 0;
        get_data_count = 0;
        //0默认显示 或者 1只显示实体地址
        if (show_data == 0 || show_data == 1) {
            get_data_count++;
        }
        if (show_data == 0 || show_data == 2) {
            get_data_count++;
        }// 加载两个服务一个执行完之后count++;。方便在两个服务都执行完之后，然后显示提示框文字

        if (show_data == 0 || show_data == 1) {
            get_server_data_task task = new get_server_data_task("entity_address", force_refresh, new Json());
            task.execute("/ship/address/list");//获取收货地址的列表
        }
        if (show_data == 0 || show_data == 2) {
            get_server_data_task task = new get_server_data_task("virtual_address", force_refresh, new Json());
            task.execute("/ship/vddress");// 获取用户的虚拟收货地址
        }

        if (selected_type > 0) {
            show(R.id.btn_submit);
        }
    }

    /**
     * Restarts the entity count for each reply, so the limit check reflects the latest list.
     */
    public void entity_address(Json json) {// 里面返回一个Json数据
        entity_address_count = 0;// 把实体收货地址的计数初始化
        Json[] jsons = json.jarr("data");// 获得了 Json[]
        band_address(true, jsons);// 绑定收货地址列表
    }

    public void virtual_address(Json json) {
        virtual_address_count = 0;
        Json j = json.json("data");
        // The reply holds a single object; an empty phone means no number is stored and gives zero
        // rows.
        Json[] jsons = Str.isEmpty(j.str("phone")) ? new Json[0]
                : new Json[]{j};

        band_address(false, jsons);
    }

    private void band_address(boolean is_entity, Json[] jsons) {// true:实体地址 false虚拟地址
        // Counted even when jsons is empty, so an empty reply still completes the load.
        curr_get_data_count++;// 有张数据返回，计数就+1
        into_loading();
        for (Json j : jsons) {
            // layout_main 是 linear_layout
            View view = MyApp.inflate(R.layout.user_address_list_item);
            if (is_entity) {// 实体存储地址
                entity_address_count++;
                // The label width follows the display length of the phone label, measured by
                // length and applied by setTextViewWidth.
                int length = length(MyApp.getResString(R.string.phone_number));// 得到多少字长
                setTextViewWidth(view, length, true); // 实体地址
                // Titles are numbered 1, 2, 3 in reply order.
                set_text(view.findViewById(R.id.tv_title), MyApp.getResString(R.string.entity_sh_address) + entity_address_count);
                set_text(view.findViewById(R.id.tv_text_1), j.str("name"));// 收货人姓名
                set_text(view.findViewById(R.id.tv_text_2), j.str("mobile"));// 手机号码

                show(view.findViewById(R.id.layout_address));
                show(view.findViewById(R.id.layout_phone));
                // Province, city, area, street and the trimmed detail joined by spaces.
                set_text(view.findViewById(R.id.tv_address), j.str("province") + " " + j.str("city") + " "
                        + j.str("area") + " " + j.str("street") + " " + j.str("address").trim());
                if (j.num("default") == 1) {// 默认
                    // In select mode the default address starts selected; if several come back
                    // marked default, the last one wins.
                    if (selected_type == 1) {//默认地址作为已选中
                        select_json = null;
                        select_json = j;
                        view.findViewById(R.id.ico_selected).setBackgroundResource(R.drawable.checkbox_pressed_on);
                    }
                    show(view.findViewById(R.id.tv_defalut));//默认 图标
                }
                // The row's own Json is passed to the editor, which reads address_id, name,
                // mobile, address, default and the four region names from it.
                onclick(view.findViewById(R.id.btn_change), new PclickListener(j) {
                    @Override
                    public void onclick() {
                        start_activity_for_result(UserAddressEdit.class, USER_ADDRESS_EDIT, (Json) params[0]);//从j上面获取
                    }
                });
            } else {
                virtual_address_count++;
                int length = length(MyApp.getResString(R.string.phone_number));// 得到多少字长
                setTextViewWidth(view, length, false);//非实体地址
                view.findViewById(R.id.ico).setBackgroundResource(R.drawable.ico_address_mobile);// 虚拟收货地址
                set_text(view.findViewById(R.id.tv_text_name_hint),MyApp.getResString(R.string.phone_number));
                set_text(view.findViewById(R.id.tv_title), MyApp.getResString(R.string.recharge_number));// 充值号码

                set_text(view.findViewById(R.id.tv_text_1), j.str("phone"));

                // With at most one recharge row, it is preselected whenever numbers are
                // selectable.
                if (selected_type == 2) {
                    select_json = null;
                    select_json = j;
                    view.findViewById(R.id.ico_selected).setBackgroundResource(R.drawable.checkbox_pressed_on);
                }
                onclick(view.findViewById(R.id.btn_change), new PclickListener(j) {
                    @Override
                    public void onclick() {
                        start_activity_for_result(UserAddressNumber.class, USER_ADDRESS_NUMBER, (Json) params[0]);
                    }
                });
            }

            // Only rows of the selectable kind get a checkbox and a tap handler.
            if (is_entity && selected_type == 1 || !is_entity && selected_type == 2) {
                show(view.findViewById(R.id.ico_selected));// 显示选择框
                onclick(view, new PclickListener(view, j) {
                    @Override
                    public void onclick() {
                        // Resets the checkbox of every row in the list, then marks the tapped one,
                        // so only one row shows as chosen.
                        for (int i = 0; i < layout_main.getChildCount(); i++) {
                            set_background(layout_main.getChildAt(i)
                                    .findViewById(R.id.ico_selected), R.drawable.checkbox_normal_2);
                        }
                        set_background(((View) params[0]).findViewById(R.id.ico_selected), R.drawable.checkbox_pressed_on);
                        select_json = null;
                        select_json = (Json) params[1];
                    }
                });
            }

            layout_main.addView(view);
        }

        // Runs only after the last expected reply, so an empty first reply does not show the
        // no-data tip while the second is pending.
        if (curr_get_data_count >= get_data_count) {// 两个服务都加载完之后才执行
            if (entity_address_count + virtual_address_count > 0) {
                show(R.id.layout_main);
                hide(R.id.layout_no_data_tip);
            } else {
                hide(R.id.layout_main);
                show(R.id.layout_no_data_tip);
            }
        }
    }

    @Override
    public void dialog_item_onclick(int t, int item, Json json) {
        dialog_hide();

        // Item 0 of the + menu adds a postal address and any other item adds a recharge number;
        // for example, with 3 postal rows, item 0 only shows the limit toast.
        if (item == 0) {// 添加收货地址
            if (entity_address_count >= ENTITY_ADDRESS_MAX_COUNT) {// 实体地址已达上限
                MyApp.toast(MyApp.getResString(R.string.entity_address_max_count, ENTITY_ADDRESS_MAX_COUNT));
            } else {
                start_activity_for_result(UserAddressEdit.class,
                        USER_ADDRESS_EDIT);// 没超过就可以跳转到编辑界面
            }
        } else {
            if (virtual_address_count >= VIRTUAL_ADDRESS_MAX_COUNT) {
                MyApp.toast(MyApp.getResString(R.string.virtual_address_max_count, VIRTUAL_ADDRESS_MAX_COUNT));
            } else {
                start_activity_for_result(UserAddressNumber.class,
                        USER_ADDRESS_NUMBER);
            }
        }
    }

    @Override
    public void onactivityresult(int requestCode, Intent data) {
        // Reloads for either request code without checking the result.
        get_data(true);
    }

    /**
     * Display length of a string: each character in the regex range counts as two and any other as
     * one, so four characters from the range plus one ASCII letter give 9.
     */
    public int length(String value) {
        int valueLength = 0;
        String chinese = "[\u0391-\uffe5]";
        for (int i = 0; i < value.length(); i++) {
            String temp = value.substring(i, i + 1);
            if (temp.matches(chinese)) {
                valueLength += 2;
            } else {
                valueLength += 1;
            }
        }
        return valueLength;
    }

    private void setTextViewWidth(View view, int length, boolean isAddress) {
        // Labels longer than 12 get wider columns, 95 dp on number rows and 85 dp on address rows;
        // all others get 60 dp.
        if (length > 12) {
            if (!isAddress) {
                ((TextView)view.findViewById(R.id.tv_text_name_hint)).setWidth(DisplayUtil.dip2px(this, 95));
                ((TextView)view.findViewById(R.id.tv_text_phone_hint)).setWidth(DisplayUtil.dip2px(this, 95));
                ((TextView)view.findViewById(R.id.tv_text_address_hint)).setWidth(DisplayUtil.dip2px(this, 95));
            }else{
                ((TextView)view.findViewById(R.id.tv_text_name_hint)).setWidth(DisplayUtil.dip2px(this, 85));
                ((TextView)view.findViewById(R.id.tv_text_phone_hint)).setWidth(DisplayUtil.dip2px(this, 85));
                ((TextView)view.findViewById(R.id.tv_text_address_hint)).setWidth(DisplayUtil.dip2px(this, 85));
            }
        } else {
            ((TextView)view.findViewById(R.id.tv_text_name_hint)).setWidth(DisplayUtil.dip2px(this, 60));
            ((TextView)view.findViewById(R.id.tv_text_phone_hint)).setWidth(DisplayUtil.dip2px(this, 60));
            ((TextView)view.findViewById(R.id.tv_text_address_hint)).setWidth(DisplayUtil.dip2px(this, 60));
        }
    }
}
