/*
 * Shows the shopping cart as a pull-to-refresh list of rows built from MyApp.shopping_cart_prizes,
 * plus a "guess you like" strip of prizes fetched once and then cached. Each row's selection is
 * kept in the sign of its view tag (positive goods id means selected, negative means unselected)
 * and mirrored in selectedIdList and selectedViewList. The counters all_count and all_money are
 * recomputed from the rows and shown by show_stat_num. Quantity edits go through set_buy_num and
 * are copied back into the shared cart list by shopping_cart_data, and a handler task that runs
 * every 10 seconds pushes them with Shopcart.shopping_cart_modify. Checkout turns the selected
 * rows into one request and opens ShoppingCartSubmit; deletes go through a yes/no dialog whose
 * confirm handler removes rows and calls Shopcart.shopping_cart_del.
 */
package net.us.goldrushgo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.rentenix.BaseViewHolder;
import com.rentenix.Json;
import com.rentenix.PclickListener;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.rentenix.Str;
import com.rentenix.StringArray;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.BaseFragment;
import net.us.goldrushgo.common.ConstData;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.common.OtherSDK;
import net.us.goldrushgo.common.Pfile;
import net.us.goldrushgo.common.Shopcart;
import net.us.goldrushgo.common.User;
import net.us.goldrushgo.widget.AddAndSubView;

/**
 * 购物车
 */
public class ShoppingCartFragment extends BaseFragment {

    /**
     * Latest instance, set in create; the static helpers sync_shopcart_data, get_stat_num_other
     * and refresh_data reach the UI through it.
     */
    public static ShoppingCartFragment mAct;
    /**
     * Goods ids of the rows selected at the last checkout click; cleared and refilled each time
     * checkout is pressed.
     */
    public static List<Integer> buyIdList = new ArrayList<Integer>();
    /**
     * Static so that get_stat_num_other can reset them without an instance. all_count drives the
     * empty-cart layout and the tab badge; all_money is the sum of the quantities in the rows'
     * input boxes, not a price sum.
     */
    static int all_count = 0, all_money = 0;
    /**
     * Row picked by its own delete button; when it is non-null, the confirm handler deletes only
     * this row instead of the batch selection.
     */
    View curr_del_view;
    /**
     * layout_shopcarts holds one child per cart entry, in the same order as
     * MyApp.shopping_cart_prizes, so child i matches list entry i.
     */
    LinearLayout layout_shopcarts, layout_loves;

    /**
     * Pull-down triggers a forced reload of the cart list; pull-up does nothing.
     */
    PullToRefreshScrollView pull_refresh_shopcart;

    /**
     * Cart-wide select toggle; its tag string "selected" or "unselected" is the state that its
     * click handler reads.
     */
    private ImageView select_all;
    /**
     * 提交之后的返回
     */
    private final int SHOPCART_GO_BUY_RETURN = 1;

    //删除提示框Tag
    private final int DIALOG_DELETE_PRIZE_TIP = 2;

    //删除动画时长（毫秒）
    private final int ANIMATION_DURATION = 100;

    //layout flag
    private boolean isEditStatus = false;

    /**
     * Selected rows keyed by positive goods id; kept in step with selectedIdList, which holds the
     * same ids as strings.
     */
    private Map<Integer, View> selectedViewList = new HashMap<Integer, View>();
    /**
     * String form of the selected goods ids; the delete dialog handler reads its size to choose
     * between a single animated delete and a batch delete.
     */
    private List<String> selectedIdList = new ArrayList<String>();


    /**
     * 同步购物车数据（必要时先创建实例）
     */
    public static void sync_shopcart_data() {
        // Lets a sync run before the fragment has ever been shown; the new instance has no views
        // yet, so the UI calls inside sync_data depend on BaseFragment coping with that.
        if (mAct == null) {
            mAct = new ShoppingCartFragment();
        }
        // Clears the local cart list and reloads it from the server when the user is logged in.
        mAct.sync_data();
    }


    /**
     * Inflates the layout, wires every button, shows the totals, starts lazy loading and starts
     * the 10-second write-back loop.
     */
    @Override
    public View create(final LayoutInflater inflater) {
        // view is the BaseFragment field that the helpers such as set_text, show and hide look up
        // ids in, so it must be set before any of them run.
        view = inflater.inflate(R.layout.shopping_cart, null);
        // Registers this instance for the static helpers before any data arrives.
        mAct = this;
        set_text(R.id.title, MyApp.getResString(R.string.shopcart));
        hide(R.id.back);
        // Header spinner; shown by sync_data and hidden again in databand.
        bar = (ProgressBar) view.findViewById(R.id.pro_header);
        bar.setIndeterminate(true);

        pull_refresh_shopcart = (PullToRefreshScrollView) view.findViewById(R.id.pull_refresh_shopcart);
        // No paging is used here, so the footer is left in its empty-loading state.
        pull_refresh_shopcart.setFooterLoadingEmpty();
        pull_refresh_shopcart.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // A pull always passes force_refresh=true, so get_data asks the server even when
                // User.isLogin() is false.
                get_data(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
            }
        });

        // Rows container for cart entries; band_layout_shopcart clears and refills it.
        layout_shopcarts = linear_layout(R.id.layout_shopcarts);
        layout_loves = linear_layout(R.id.layout_prize_loves);

        // 全选
        select_all = (ImageView) view.findViewById(R.id.iv_select_all);
        // Starts as "selected" because band_layout_shopcart tags every new row with a positive id,
        // that is, selected.
        select_all.setTag("selected");
        // The action slot in the top bar acts as the Edit/Done toggle; show_stat_num hides it
        // again when the cart is empty.
        show(R.id.action);
        set_text(R.id.action_title, MyApp.getResString(R.string.edit));

        // Only the text title of the action slot is used, so its image is hidden.
        hide(R.id.action_image);

        // Tapping the loading label forces the "guess you like" list to be shown, using the cached
        // data if there is any.
        onclick(R.id.tv_prize_loves_loading, new PclickListener() {
            @Override
            public void onclick() {
                get_guess_love(true);
            }
        });

        onclick(R.id.app_top_bar, new PclickListener() {
            @Override
            public void onclick() {
                // A tap on the top bar closes the soft keyboard, which also ends focus on a
                // quantity box.
                hide_key();
            }
        });
        // 继续购买
        onclick(R.id.btn_go_to_buy, new PclickListener() {
            @Override
            public void onclick() {
                // "Continue shopping" switches the bottom menu to its first tab.
                Main.foot_menus.select_item(0);

            }
        });

        // 结算
        onclick(R.id.btn_sumbit, new PclickListener() {
            @Override
            public void onclick() {
                // Rebuilt from scratch on each click, so ids from an earlier attempt never carry
                // over.
                buyIdList.clear();
                // Rows and MyApp.shopping_cart_prizes are walked together by index; the loop stops
                // as soon as the list is shorter than the row count.
                int count = layout_shopcarts.getChildCount();

                // 购物车有商品就进行下一步
                if (count >= 1) {
                    // Collects ",goods|prize|count" per selected row; e.g. goods 5, prize 9, count
                    // 20 and goods 7, prize 3, count 1 give ",5|9|20,7|3|1".
                    String str = "";
                    for (int i = 0; i < count; i++) {
                        if (MyApp.shopping_cart_prizes.size() <= i)
                            break;
                        View itemView = layout_shopcarts.getChildAt(i);
                        // A missing child means the rows no longer match the data; the user is
                        // told, the counter is zeroed and checkout stops.
                        if (itemView == null) {
                            MyApp.toast(MyApp.getResString(R.string.shopcart_data_execption_));
                            all_count = 0;
                            show_stat_num();
                            return;
                        }
                        // Tag sign encodes selection: only rows with a positive tag are sent.
                        int goodsId = (Integer) itemView.getTag();
                        if (goodsId > 0) {
                            buyIdList.add(goodsId);
                            // A row without its quantity widget is treated the same way as a
                            // missing row.
                            View holder_view = itemView.findViewById(R.id.aasv_submit);
                            if (holder_view == null) {
                                MyApp.toast(MyApp.getResString(R.string.shopcart_data_execption_));
                                all_count = 0;
                                show_stat_num();
                                return;
                            }
                            Json j = MyApp.shopping_cart_prizes.get(i);

                            AddAndSubView sub_view = (AddAndSubView) holder_view;
                            // A box that does not parse becomes 0, which the next check rejects.
                            int buy_count = Str.to_i(sub_view.editText.getText().toString(), 0); // 数量

                            // 验证购买次数
                            if (buy_count < 1) {
                                MyApp.toast(MyApp.getResString(R.string.please_input_xx_count, j.str("title")));
                                return;
                            }
                            if (buy_count > j.num("count_else")) {
                                MyApp.toast(MyApp.getResString(R.string.xx_order_out_count, j.str("title")));
                                return;
                            }
                            // price_tag is the purchase step; the count is rounded down to a
                            // multiple of it, e.g. 25 with step 10 gives 20, and 7 with step 10
                            // gives 0 and is raised to 10.
                            int price_tag = j.num("price_tag",1);
                            if( price_tag > 1 ){
                                buy_count = buy_count/price_tag * price_tag ;
                                if( buy_count < 1 )
                                    buy_count = price_tag;
                            }
                            // The rounded count is written back into the shared cart entry, so the
                            // submit screen and later syncs see the same value.
                            MyApp.shopping_cart_prizes.get(i).set("count", "" + buy_count);

                            str += "," + j.num("goods_id") + "|" + j.num("prize_id") + "|" + buy_count;
                        }
                    }
                    // Rows existed but none was selected.
                    if (buyIdList.size() == 0) {
                        MyApp.toast(MyApp.getResString(R.string.nothing_buy_choosed));
                        return;
                    }
                    // Drops the leading comma, so "5|9|20,7|3|1" is what gets URL-encoded.
                    str = str.substring(1);
                    dialog_loading(MyApp.getResString(R.string.submiting_now));
                    // The HTTP call runs on a Pthread, and the result is handed to
                    // MyApp.ui_handler so that dialog and activity calls happen on the main
                    // thread.
                    new Pthread(URLEncoder.encode(str)) {
                        @Override
                        public void run() {
                            // The encoded string is params[0] of the Pthread and is appended to
                            // the query as the string parameter.
                            final String result = MyApp.http_get("/activity/bonus_list?q=200&string=" + params[0]);
                            MyApp.ui_handler.post(new Prunnable(result) {
                                @Override
                                public void run() {
                                    dialog_hide();
                                    // Prepending "" turns a null result into the text "null"
                                    // before parsing.
                                    Json json = Json.parse("" + params[0]);
                                    // -100 is the default when the reply has no code; in that case
                                    // the submit screen is opened with an empty Json.
                                    int code = json.num("code", -100);
                                    if (code == -100) {
                                        start_activity_for_result(ShoppingCartSubmit.class, SHOPCART_GO_BUY_RETURN, new Json());
                                        return;
                                    } else if (code == 0) {
                                        // code 0 passes the server reply to the submit screen; its
                                        // result comes back in onActivityResult under
                                        // SHOPCART_GO_BUY_RETURN.
                                        start_activity_for_result(ShoppingCartSubmit.class, SHOPCART_GO_BUY_RETURN, json);
                                        return;
                                    } else {
                                        // Any other code shows the server's msg and stays on the
                                        // cart.
                                        MyApp.toast(json.str("msg"));
                                    }
                                }
                            });

                        }
                    };
                } else {
                    // No rows at all.
                    MyApp.toast(MyApp.getResString(R.string.shop_no_data));
                }
            }
        });

        //全选删除
        onclick(R.id.layout_disdelete, new PclickListener() {

            @Override
            public void onclick() {
                // Batch delete: an empty cart gives a toast and no dialog.
                if (layout_shopcarts.getChildCount() == 0) {
                    MyApp.toast(MyApp.getResString(R.string.nothing_buy_choosed));
                } else {
                    // Clears any single-row delete target, so the confirm handler uses the batch
                    // selection instead.
                    curr_del_view = null;
                    selectedIdList.clear();
                    selectedViewList.clear();
                    // Selection is rebuilt from the row tags: positive ids are added once,
                    // negative ones are dropped.
                    for (int i = 0; i < layout_shopcarts.getChildCount(); i++) {

                        View view = layout_shopcarts.getChildAt(i);
                        // getTag returns the signed goods id that band_layout_shopcart or the
                        // selection handlers stored.
                        int delId = (Integer) view.getTag();
                        //已选中加入删除列表
                        if (delId > 0) {
                            if (!selectedIdList.contains(String.valueOf(delId))) {
                                selectedIdList.add(String.valueOf(delId));
                                selectedViewList.put(delId, view);
                            }
                        } else {//取消选中，就清除所有与之相关
                            selectedViewList.remove(Integer.valueOf(delId));
                            selectedIdList.remove(String.valueOf(delId));
                        }
                    }
                    // Only opens the confirm dialog when at least one row is selected; the Json
                    // passed along is not read by the batch path, which uses selectedIdList.
                    if (selectedIdList.size() == 0) {
                        MyApp.toast(MyApp.getResString(R.string.nothing_delete_choosed));
                    } else {
                        dialog_yes_no(DIALOG_DELETE_PRIZE_TIP, MyApp.getResString(R.string.warm_prompt), MyApp.getResString(R.string.confirm_delete), StringArray.from_str(MyApp.getResString(R.string.cancel_confirm)), Json.parse("goods_id:123"));
                    }
                }
            }
        });

        // Toggles every row between selected and unselected and swaps the icon; in edit mode the
        // delete bar stays visible, otherwise the submit control does.
        select_all.setOnClickListener(new PclickListener(select_all) {

            @Override
            public void onclick() {
                // The tag string, not the image, is the state being read; any other tag leaves
                // everything unchanged.
                Object state = select_all.getTag();
                if ("unselected".equals(state)) {
                    select_all.setImageResource(R.drawable.option_determine);
                    select_all.setTag("selected");
                    selectAll(true);
                    if (isEditStatus) {
                        show(R.id.layout_disdelete);
                        invisible(R.id.btn_submit);
                    } else {
                        hide(R.id.layout_disdelete);
                        show(R.id.btn_submit);
                    }
                } else if ("selected".equals(state)) {
                    select_all.setImageResource(R.drawable.option_cancel);
                    select_all.setTag("unselected");
                    selectAll(false);
                    if (isEditStatus) {
                        invisible(R.id.btn_submit);
                        show(R.id.layout_disdelete);
                    } else {
                        hide(R.id.layout_disdelete);
                        show(R.id.btn_submit);
                    }
                }
            }
        });

        // Edit/Done toggle: edit mode hides the totals and submit button and shows the
        // batch-delete bar; per-row delete buttons only act while isEditStatus is true.
        onclick(R.id.action_title, new PclickListener() {

            @Override
            public void onclick() {
                if (!isEditStatus) {
                    isEditStatus = true;
                    set_text(R.id.action_title, MyApp.getResString(R.string.edit_finish));
                    hide(R.id.buy_info);
                    invisible(R.id.btn_sumbit);
                    show(R.id.layout_disdelete);
                } else {
                    isEditStatus = false;
                    set_text(R.id.action_title, MyApp.getResString(R.string.edit));
                    hide(R.id.layout_disdelete);
                    show(R.id.btn_sumbit);
                    show(R.id.buy_info);
                }
            }
        });

        show_stat_num();
        isPrepared = true;
        lazyLoad();

        get_guess_love(false);

        handler.postDelayed(runnable, 10000);
        return view;
    }

    //判断是否有条目被选中
    private boolean isItemSelect() {
        // Returns true as soon as one row has a positive tag; false for an empty container.
        boolean selected = false;
        for (int i = 0; i < layout_shopcarts.getChildCount(); i++) {
            View view = layout_shopcarts.getChildAt(i);
            int goodId = (Integer) view.getTag();
            if (goodId > 0) {
                selected = true;
                break;
            }
        }
        return selected;
    }

    /**
     * 所有选择状态。
     *
     * @param isSelectAll
     */
    private void selectAll(boolean isSelectAll) {
        // With no rows there is nothing to tag, so only the count is zeroed.
        if (layout_shopcarts == null || layout_shopcarts.getChildCount() == 0) {
            all_count = 0;
            return;
        }
        // Both lists are rebuilt below, so any stale entries are dropped first.
        selectedViewList.clear();
        selectedIdList.clear();

        if (isSelectAll) {
            for (int i = 0; i < layout_shopcarts.getChildCount(); i++) {
                // Selecting takes the absolute value of each tag, so rows that are already
                // selected stay positive and no id is added twice.
                View view = layout_shopcarts.getChildAt(i);
                ((ImageView) view.findViewById(R.id.iv_shopcart_select_item)).setImageResource(R.drawable.option_determine);
                view.setTag(Math.abs((Integer) view.getTag()));

                selectedViewList.put(Math.abs((Integer) view.getTag()), view);
                selectedIdList.add(String.valueOf(Math.abs((Integer) view.getTag())));
            }
        } else {
            for (int i = 0; i < layout_shopcarts.getChildCount(); i++) {
                View view = layout_shopcarts.getChildAt(i);
                ((ImageView) view.findViewById(R.id.iv_shopcart_select_item)).setImageResource(R.drawable.option_cancel);
                // Unselecting forces the tag negative; the lists were already cleared above, so
                // nothing is removed from them.
                view.setTag(-Math.abs((Integer) view.getTag()));
            }
        }
    }

    /**
     * Runs the first load once, only after create has set isPrepared and while the fragment is
     * visible.
     */
    @Override
    protected void lazyLoad() {
        if (isPrepared && isVisible && is_first_call) {
            // Cleared before loading, so later visibility changes do not reload.
            is_first_call = false;
            get_data(false);
            get_guess_love(true);
        }
    }

    @Override
    public void onStart() {
        // The is_first_call check below does nothing.
        super.onStart();
        if (is_first_call) {
        }
    }

    /**
     * Reports a page-show analytics event through OtherSDK each time the fragment becomes visible.
     */
    @Override
    protected void onVisible() {
        super.onVisible();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("shopcar", "visible");
        OtherSDK.event(context, "SHOPCAR_PAGE_SHOW", map);
    }

    /**
     * Drives the periodic write-back; create posts runnable with a 10-second delay and ondestroy
     * removes it.
     */
    public Handler handler = new Handler();
    /**
     * Every 10 seconds, if a quantity changed since the last run, copies the input boxes into the
     * cart list and calls Shopcart.shopping_cart_modify; it always re-posts itself.
     */
    public Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (has_update_buy_num) {
                // Reset before saving, so an edit made during the save is picked up on the next
                // run.
                has_update_buy_num = false;
                shopping_cart_data();
                Shopcart.shopping_cart_modify();
            }
            handler.postDelayed(this, 10000);
        }
    };

    /**
     * 把输入框中的购买次数写回购物车数据
     */
    private void shopping_cart_data() {
        // Walks rows and cart entries by index, as the checkout handler does.
        int count = layout_shopcarts.getChildCount();
        if (count <= 0) return;

        for (int i = 0; i < count; i++) {
            if (MyApp.shopping_cart_prizes.size() <= i)
                break;
            // getChildAt(i) is not null-checked here, unlike in checkout; the loop relies on the
            // earlier size check.
            View holder_view = layout_shopcarts.getChildAt(i).findViewById(R.id.aasv_submit);
            if (holder_view == null) {
                all_count = 0;
                show_stat_num();
                return;
            }
            AddAndSubView sub_view = (AddAndSubView) holder_view;
            // Empty or non-numeric input becomes 0 and is then lifted to 1 both in the box and in
            // the data, so every stored count is at least 1.
            int buy_count = Str.to_i(sub_view.editText.getText().toString(), 0); // 数量
            if (buy_count < 1) {
                buy_count = 1;
                sub_view.editText.setText("1");
            }
            MyApp.shopping_cart_prizes.get(i).set("count", "" + buy_count);
        }
    }


    /**
     * Handles the return from ShoppingCartSubmit; a RESULT_OK with ag_load "true" switches to the
     * first bottom tab.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                //购物车操作返回界面
                case SHOPCART_GO_BUY_RETURN:
                    // data is read without a null check, so a RESULT_OK return must carry an
                    // Intent.
                    String ag_load = data.getStringExtra("ag_load");
                    if (Str.isEmpty(ag_load))
                        break;
                    if ("true".equals(ag_load)) {
                        Main.foot_menus.select_item(0);
                    }
                    break;
            }
        }
    }


    /**
     * 设置购买次数
     *
     * @param is_input        false需SET to UI
     * @param is_update_stat: 是否需要更新总次数显示
     */
    private void set_buy_num(View view, AddAndSubView aasv, int count, int max_count, boolean is_input, boolean is_update_stat) {

        // is_input=true means the text already came from the box, so it is not written again; this
        // keeps OnTextChangeListener from looping on its own edits.
        if (!is_input) {
            // setText fires the row's TextWatcher; e.g. typing 50 with max 35 sets "35", the
            // watcher sees 35, which is not above 35, and finishes with is_input=true.
            aasv.editText.setText(count + "");
        }

        // Tells the widget's own listener about the new count, if it has one.
        if (aasv.onNumChangeListener != null) {
            aasv.onNumChangeListener.onNumChange(aasv, count);
        }

        // Only callers that change a live row recompute totals; binding passes false because
        // band_layout_shopcart sums the counts itself.
        if (is_update_stat) {
            get_stat_num();
        }
    }

    /**
     * 获取购买数据
     */
    private void get_stat_num() {

        // all_count becomes the number of rows, while all_money sums only the quantities of
        // selected rows.
        all_count = layout_shopcarts.getChildCount();
        all_money = 0;
        if (all_count > 0) {
            for (int i = 0; i < all_count; i++) {
                // A positive tag marks a selected row.
                if ((Integer) layout_shopcarts.getChildAt(i).getTag() > 0) {
                    View holder_view = layout_shopcarts.getChildAt(i).findViewById(R.id.aasv_submit);
                    if (holder_view == null) {
                        // A selected row without a quantity widget zeroes all_count only when it
                        // is the sole row.
                        if (all_count == 1)
                            all_count = 0;
                    } else {
                        AddAndSubView sub_view = (AddAndSubView) holder_view;
                        all_money += Str.to_i(sub_view.editText.getText().toString(), 0);
                    }
                }
            }
        }
        show_stat_num();
    }

    /**
     * 统计已选商品的件数与次数并显示
     */
    private void get_goods_info() {

        // Unlike get_stat_num, all_count here counts only selected rows, and the main layout is
        // shown even when that count is 0.
        int childCount = layout_shopcarts.getChildCount();
        if (childCount > 0) {
            all_money = 0;
            all_count = 0;
            for (int i = 0; i < childCount; i++) {
                if ((Integer) layout_shopcarts.getChildAt(i).getTag() > 0) {
                    // Increments before the widget check, so a single selected row with no widget
                    // brings the count back to 0.
                    all_count++;
                    View holder_view = layout_shopcarts.getChildAt(i).findViewById(R.id.aasv_submit);
                    if(holder_view==null){
                        if (all_count == 1)
                            all_count = 0;
                    }else{
                        AddAndSubView sub_view = (AddAndSubView) holder_view;
                        all_money += Str.to_i(sub_view.editText.getText().toString(), 0);
                    }

                }
            }

        }
        hide(R.id.layout_shopcart_null);
        show(R.id.layout_shopcart_main);
        show(R.id.action);
        // Writes the texts directly and skips show_stat_num, so the tab badge is not updated here.
        set_text(R.id.tv_prize_count, MyApp.getResString(R.string.item, all_count));
        set_text(R.id.tv_money_count, MyApp.getResString(R.string.total_price, all_money));
    }

    /**
     * 更新购买数据
     */
    public static void get_stat_num_other() {
        // Static entry that resets counters and rebuilds the rows on the main thread through
        // MyApp.ui_handler; nothing happens if no instance exists yet.
        if (mAct != null) {
            // Count comes from the shared cart list, and all_money is then recomputed by
            // band_layout_shopcart during the rebind.
            all_count = MyApp.shopping_cart_prizes.size();
            all_money = 0;
            new Pthread() {
                @Override
                public void run() {
                    // The Pthread only posts the work back to the UI handler, so the rebuild
                    // itself runs on the main thread.
                    MyApp.ui_handler.post(new Prunnable() {
                        public void run() {
                            mAct.band_layout_shopcart();
                            mAct.show_stat_num();
                        }
                    });
                }
            };
        }
    }

    /**
     * 显示购买数据
     */
    private void show_stat_num() {
        // Badge on the cart tab follows all_count, so it shows row count or selected count
        // depending on which method set it last.
        Main.shopcart_tip(all_count);
        // A count of 0 or below switches to the empty-cart layout and hides the Edit action.
        if (all_count > 0) {
            hide(R.id.layout_shopcart_null);
            show(R.id.layout_shopcart_main);
            show(R.id.action);
            set_text(R.id.tv_prize_count, MyApp.getResString(R.string.item, all_count));
            set_text(R.id.tv_money_count, MyApp.getResString(R.string.total_price, all_money));
        } else {
            show(R.id.layout_shopcart_null);
            hide(R.id.layout_shopcart_main);
            hide(R.id.action);
        }
    }

    /**
     * 请求数据
     */
    private void get_data(boolean force_refresh) {
        // A forced call always asks the server; otherwise it only does so when the user is logged
        // in.
        if (force_refresh || User.isLogin()) {
            get_server_data("/shopcart/list", new Json(), force_refresh);
        }
    }

    /**
     * 同步购物车数据
     */
    public void sync_data() {
        // Emptying the shared list first makes get_stat_num_other bind no rows before the server
        // reply arrives.
        MyApp.shopping_cart_prizes.clear();
        get_stat_num_other();
        if (User.isLogin()) {
            show(bar);
            get_server_data("/shopcart/list", new Json(), true);
        }
    }

    /**
     * Server reply for /shopcart/list: merges each returned entry with the local list through
     * getProduct, re-adds the kept ones through Shopcart.shopping_cart_add, rebuilds rows and ends
     * the pull refresh.
     */
    @Override
    public void databand(Json json) {
        hide(bar);
        into_loading();
        Json[] jsons = json.jarr("data");
        // Set from the reply length before merging; show_stat_num at the end uses this value.
        all_count = jsons.length;
        for (Json j : jsons) {
            Json prize_detail = getProduct(j);
            // A null result means a local entry with the same goods id but another prize id was
            // dropped, and nothing is added for it.
            if (prize_detail != null) {
                Shopcart.shopping_cart_add(prize_detail, prize_detail.num("count"), false);
            }
        }

        if (all_count > 0) {
            show(R.id.action);
        } else {	//全删掉
            hide(R.id.action);
        }

        // Rows are rebuilt after all adds, so their order follows MyApp.shopping_cart_prizes.
        band_layout_shopcart();
        if (pull_refresh_shopcart != null)
            pull_refresh_shopcart.onRefreshComplete();
        show_stat_num();
    }


    /**
     * 获取当期用的商品详情，购物车进行合并，其他移除
     */
    private Json getProduct(Json json) {
        // Looks for a local entry with the same goods_id. Same prize_id: the local Json is taken
        // out of the list and returned. Different prize_id: the local entry is removed and null is
        // returned. No match: the server's prize_detail is returned with the server count copied
        // in.
        Json result = null;
        boolean exists = false;
        for (Json j : MyApp.shopping_cart_prizes) {
            if (j.num("goods_id") == json.num("goods_id")) {
                exists = true;
                if (j.num("prize_id") == json.num("prize_id")) {
                    result = j;
                    // Removing inside the for-each is followed by break, so the iterator is not
                    // used again after the change.
                    MyApp.shopping_cart_prizes.remove(result);
                } else {
                    MyApp.shopping_cart_prizes.remove(j);
                }
                break;
            }
        }

        if (!exists) {
            Json prize_detail = json.json("prize_detail");
            // The count is copied in so that databand can read prize_detail.num("count").
            prize_detail.set("count", json.num("count"));
            result = prize_detail;
        }

        return result;
    }


    /**
     * 绑定购物车
     */
    private void band_layout_shopcart() {
        // Rebuilds every row from MyApp.shopping_cart_prizes; every new row starts selected, and
        // all_money becomes the sum of all counts.
        all_money = 0;
        if (layout_shopcarts == null)
            return;
        // Clears the shared "cart changed" flag because the rows now reflect the list.
        MyApp.has_shopping_cart_add = false;
        // Old rows and both selection collections are reset, since the new rows start fully
        // selected.
        layout_shopcarts.removeAllViews();
        selectedIdList.clear();
        selectedViewList.clear();
        for (Json j : MyApp.shopping_cart_prizes) {
            // A missing count adds 0.
            all_money += j.num("count", 0);
            final int goods_id = j.num("goods_id");
            // 购物车条目视图
            View view = MyApp.inflate(R.layout.shopping_cart_item);
            // The positive goods id as tag marks the row selected; the handlers below flip its
            // sign.
            view.setTag(goods_id);
            selectedIdList.add(String.valueOf(goods_id));
            selectedViewList.put(goods_id, view);
            //加载图片
            showImage(R.drawable.loading_2, j.str("thumb_nail"), (ImageView) view.findViewById(R.id.prize_img));
            set_text(view.findViewById(R.id.tv_prize_title), j.str("title"));
            set_text(view.findViewById(R.id.tv_all_count), MyApp.getResString(R.string.pepole_ci, j.str("price")));
            //剩余次数->剩余人数
            set_text(view.findViewById(R.id.tv_surplus_count), MyApp.getResString(R.string.pepole_ci, j.str("count_else")));

            final AddAndSubView sub_view = (AddAndSubView) view.findViewById(R.id.aasv_submit);
            // Shows the stored count without recomputing totals; the text watcher is attached
            // afterwards, so this setText does not fire it.
            set_buy_num(view, sub_view, j.num("count"), j.num("count_else"), false, false);
            // count_else becomes the row's cap for typed quantities.
            sub_view.editText.addTextChangedListener(new OnTextChangeListener(view, sub_view, j.num("count_else")));
            // Losing focus on the box saves the typed quantities to the cart list.
            sub_view.editText.setOnFocusChangeListener(new onFocusChangeListener());
            // 点击查看详情
            onclick(view.findViewById(R.id.prize_img), new PclickListener(j) {
                @Override
                public void onclick() {
                    // Opens the prize page for this entry; the Json was captured as params[0].
                    ConstData.page_to_prize(context, 0, (Json) params[0]);
                }
            });

            // 点击增加次数
            onclick(sub_view.addButton, new PclickListener(view, sub_view, j.num("count_else"), j.num("price_tag", 1)) {
                @Override
                public void onclick() {
                    hide_key();
                    View item_view = (View) params[0];
                    AddAndSubView sub_view = (AddAndSubView) params[1];
                    int max_buy_num = (Integer) params[2];
                    // Str.to_i without a default; how it treats non-numeric text is left to that
                    // helper.
                    int curr_buy_num = Str.to_i(sub_view.editText.getText().toString());
                    int min_buy_num = (Integer)params[3];
                    // Rounds down to the step first; e.g. 23 with step 10 becomes 20.
                    if( min_buy_num > 1 ){
                        curr_buy_num = curr_buy_num/min_buy_num * min_buy_num ;
                        if( curr_buy_num < 1 )
                            curr_buy_num = min_buy_num;
                    }

                    // Clamps to the cap: from 20 with step 10 and cap 28, 30 would reach the cap,
                    // so 28 is set; with cap 35 it sets 30.
                    if (curr_buy_num + min_buy_num >= max_buy_num) {
                        set_buy_num(item_view, sub_view, max_buy_num, max_buy_num, false, true);
                    } else {
                        set_buy_num(item_view, sub_view, curr_buy_num + min_buy_num, max_buy_num, false, true);

                        // Only marks the change for the 10-second task, and saves now, when the
                        // cart total is non-zero.
                        if (all_money > 0) {
                            has_update_buy_num = true;
                            shopping_cart_data();
                        }
                    }
                }
            });

            //点击减少次数
            onclick(sub_view.subButton, new PclickListener(view, sub_view, j.num("count_else"), j.num("price_tag", 1)) {
                @Override
                public void onclick() {
                    hide_key();
                    View item_view = (View) params[0];
                    AddAndSubView sub_view = (AddAndSubView) params[1];
                    int max_buy_num = (Integer) params[2];
                    int curr_buy_num = Str.to_i(sub_view.editText.getText().toString());
                    int min_buy_num = (Integer)params[3];
                    if( min_buy_num > 1 ){
                        curr_buy_num = curr_buy_num/min_buy_num * min_buy_num ;
                        if( curr_buy_num < 1 )
                            curr_buy_num = min_buy_num;
                    }

                    // Never goes below one step: 10 with step 10 stays 10, and 23 rounds to 20 and
                    // then drops to 10.
                    if (curr_buy_num <= min_buy_num) {
                        set_buy_num(item_view, sub_view, min_buy_num, max_buy_num, false, true);
                    } else {
                        set_buy_num(item_view, sub_view, curr_buy_num - min_buy_num, max_buy_num, false, true);

                        if (all_money > 0) {
                            has_update_buy_num = true;
                            shopping_cart_data();
                        }
                    }
                }
            });

            // 点击删除
            onclick(view.findViewById(R.id.btn_delete), new PclickListener(view, j.num("goods_id")) {
                @Override
                public void onclick() {
                    if (isEditStatus) {
                        if (curr_del_view != null) {
                            curr_del_view = null;
                        }
                        // Remembered so that the confirm handler deletes just this row, whose id
                        // comes from the Json passed to the dialog.
                        curr_del_view = (View) params[0];
                        dialog_yes_no(DIALOG_DELETE_PRIZE_TIP, MyApp.getResString(R.string.warm_prompt), MyApp.getResString(R.string.confirm_delete), StringArray.from_str(MyApp.getResString(R.string.cancel_confirm)), Json.parse("goods_id:" + params[1]));
                    }
                }
            });

            // 选择条目
            onclick(view.findViewById(R.id.iv_shopcart_select_item), new PclickListener(view, j.num("goods_id")) {
                @Override
                public void onclick() {
                    int goods_id = (Integer) params[1];
                    for (int i = 0; i < layout_shopcarts.getChildCount(); i++) {
                        View childView = layout_shopcarts.getChildAt(i);
                        // Positive tag equal to the id means selected, so the row is unselected
                        // and its tag turned negative.
                        if (goods_id == (Integer) childView.getTag()) {
                            ((ImageView) childView.findViewById(R.id.iv_shopcart_select_item)).setImageResource(R.drawable.option_cancel);
                            layout_shopcarts.getChildAt(i).setTag(-goods_id);
                            selectedViewList.remove(Integer.valueOf(goods_id));
                            selectedIdList.remove(String.valueOf(goods_id));
                        } else if (-goods_id == (Integer) childView.getTag()) {
                            ((ImageView) childView.findViewById(R.id.iv_shopcart_select_item)).setImageResource(R.drawable.option_determine);
                            layout_shopcarts.getChildAt(i).setTag(goods_id);
                            selectedIdList.add(String.valueOf(goods_id));
                            selectedViewList.put(goods_id, childView);
                        }
                    }
                    // Cart-wide toggle shows selected only when every row is in the selection
                    // list.
                    if (selectedIdList.size() == layout_shopcarts.getChildCount()) {
                        select_all.setImageResource(R.drawable.option_determine);
                        select_all.setTag("selected");
                    } else {
                        select_all.setImageResource(R.drawable.option_cancel);
                        select_all.setTag("unselected");
                    }
                    if (isEditStatus) {
                        show(R.id.layout_disdelete);
                        invisible(R.id.btn_sumbit);
                    } else {
                        hide(R.id.layout_disdelete);
                        show(R.id.btn_sumbit);
                    }
                    // Recounts selected rows and their quantities for the footer.
                    get_goods_info();
                }
            });
            //点击全选
            View all = view.findViewById(R.id.layout_selectall);
            all.setTag("unselectedAll");
            final TextView tv_selectAll = (TextView) all.findViewById(R.id.tv_selectall);
            boolean clickable;  //是否可点击
            if(j.num("count_else") < 10 ){        //剩余次数不足10
                tv_selectAll.setBackgroundResource(R.drawable.shape_rect_white_radius_10);
                tv_selectAll.setTextColor(context.getResources().getColor(R.color.text_86));
                all.setClickable(false);
                clickable = false;
            }else{
                // Already buying everything that is left, so the chip starts grey and in the
                // "selectedAll" state.
                if (j.num("count") == j.num("count_else")) { //全买
                    tv_selectAll.setBackgroundResource(R.drawable.shape_rect_white_radius_10);
                    tv_selectAll.setTextColor(context.getResources().getColor(R.color.text_86));
                    all.setTag("selectedAll");
                    clickable = true;
                } else {
                    tv_selectAll.setBackgroundResource(R.drawable.shape_rect_red_radius_10);
                    tv_selectAll.setTextColor(context.getResources().getColor(R.color.text_d7));
                    clickable = true;
                }
                all.setClickable(true);
            }

            // Only enabled chips get a click handler; its params are row, widget, cap, step, chip
            // and chip label.
            if (clickable) {
                onclick(all, new PclickListener(view, sub_view, j.num("count_else"), j.num("price_tag", 1), all, tv_selectAll) {
                    @Override
                    public void onclick() {
                        final View item_view = (View) params[0];
                        View all = (View) params[4];
                        TextView tv_all = (TextView) params[5];
                        AddAndSubView sub_view = (AddAndSubView) params[1];
                        int max_buy_num = (Integer) params[2];
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("count", "" + max_buy_num);
                        // Sends an analytics event carrying the cap.
                        OtherSDK.event(context, "SHOPPING_CAR_BUY_ALL_CLICK", map);
                        int num = 0;
                        // From "unselectedAll" it buys the whole remainder; from "selectedAll" it
                        // falls back to min(10, cap), e.g. cap 35 gives 10.
                        if ("unselectedAll".equals(String.valueOf(all.getTag()))) {
                            all.setTag("selectedAll");
                            tv_all.setBackgroundResource(R.drawable.shape_rect_white_radius_10);
                            tv_all.setTextColor(context.getResources().getColor(R.color.text_86));
                            num = max_buy_num;
                        } else if ("selectedAll".equals(String.valueOf(all.getTag()))) {
                            all.setTag("unselectedAll");
                            tv_all.setBackgroundResource(R.drawable.shape_rect_red_radius_10);
                            tv_all.setTextColor(context.getResources().getColor(R.color.text_d7));
                            int join_count = 10;
                            num = join_count>max_buy_num?max_buy_num:join_count;
                        }
                        // Applies the count and recomputes totals; the write-back below only
                        // happens when all_money is positive.
                        set_buy_num(item_view, sub_view, num, max_buy_num, false, true);
                        if (all_money > 0) {
                            has_update_buy_num = true;
                            shopping_cart_data();
                        }
                    }
                });
            }
            // Rows are appended in list order, which keeps row i matched to cart entry i.
            layout_shopcarts.addView(view);
        }
    }

    /**
     * Confirm handler for the delete dialog; item 1 is the confirm button, and any other item only
     * closes the dialog.
     */
    @Override
    public void dialog_btn_onclick(int t, int item, Json json) {
        dialog_hide();
        switch (t) {
            case DIALOG_DELETE_PRIZE_TIP://删除商品提示
                if (item == 1) {
                    // A per-row delete removes only its own row.
                    if (curr_del_view != null) {
                        // A per-row delete replaces the batch selection with that one id and view.
                        selectedIdList.clear();
                        selectedViewList.clear();
                        selectedIdList.add(json.str("goods_id"));
                        selectedViewList.put(json.num("goods_id"), curr_del_view);
                        curr_del_view = null;
                    }
                    // One id is removed with a collapse animation, and the list is only changed
                    // when the animation ends; more ids are removed at once.
                    if (selectedIdList.size() == 1) {
                        Animation.AnimationListener al = new Animation.AnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation arg0) {

                                // Reads the id when the animation finishes, so the selection lists
                                // must not be cleared before then.
                                int id = Integer.valueOf(selectedIdList.get(0));
                                layout_shopcarts.removeView(selectedViewList.get(id));
                                // Deletes the entry from the stored cart after its view is gone.
                                Shopcart.shopping_cart_del(id);

                                select_all.setImageResource(R.drawable.option_determine);
                                select_all.setTag("selected");
                                // The remaining rows are selected again and the totals recomputed.
                                selectAll(true);
                                get_stat_num();
                                //重置
                                selectedIdList.clear();
                                selectedViewList.clear();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }
                        };
                        // With one selected id this loop runs once, starting a single animation.
                        for (Integer id : selectedViewList.keySet()) {
                            View view = selectedViewList.get(id);
                            delete_item_anim(view, al);

                        }
                    } else {
                        // Removes each selected view by the id parsed back from its string form.
                        for (int i = 0; i < selectedIdList.size(); i++) {
                            layout_shopcarts
                                    .removeView(selectedViewList.get(Integer.valueOf(selectedIdList.get(i))));
                        }
                        // Deletes all selected ids from the stored cart in one call.
                        Shopcart.shopping_cart_del(selectedIdList);

                        select_all.setImageResource(R.drawable.option_determine);
                        select_all.setTag("selected");
                        selectAll(true);
                        get_stat_num();
                    }

                    // Any confirmed delete leaves edit mode and restores the totals and submit
                    // button.
                    isEditStatus = false;
                    set_text(R.id.action_title, MyApp.getResString(R.string.edit));
                    hide(R.id.layout_disdelete);
                    show(R.id.btn_sumbit);
                    show(R.id.buy_info);
                }
                break;
        }
    }

    /**
     * 删除购物车商品添加动画
     *
     * @param v
     * @param al
     */
    private void delete_item_anim(final View v, Animation.AnimationListener al) {
        // Collapses v from its measured height to 0 over ANIMATION_DURATION ms, then hides it; al
        // receives the end callback.
        final int initialHeight = v.getMeasuredHeight();
        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                // At the final frame the view is set to GONE; before that the height shrinks
                // linearly, e.g. 200 px at 0.25 gives 150.
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height = initialHeight
                            - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                // Tells the framework that the bounds change, so layout is redone each frame.
                return true;
            }
        };

        // 保存动画的监听器
        if (al != null)
            anim.setAnimationListener(al);

        anim.setDuration(ANIMATION_DURATION);
        v.startAnimation(anim);
    }


    /**
     * Load failure resets both counters and ends the pull refresh, so the empty-cart layout
     * appears.
     */
    @Override
    public void load_data_err(String result) {

        all_count = 0;
        all_money = 0;

        into_loading();
        if (pull_refresh_shopcart != null)
            pull_refresh_shopcart.onRefreshComplete();
        show_stat_num();
    }

    /**
     * Stops the 10-second loop so it no longer posts work for this fragment.
     */
    @Override
    public void ondestroy() {
        dialog_hide();
        handler.removeCallbacks(runnable);
    }

    /**
     * Static reload used when the refresh layout is showing; it swaps that layout for the list and
     * forces a server load through mAct.
     */
    public static void refresh_data() {

        if (mAct.find(R.id.layout_refresh).getVisibility() == View.VISIBLE) {
            mAct.hide(R.id.layout_refresh);
            mAct.show(R.id.pull_refresh_list);
            mAct.get_data(true);
        }
    }

    /**
     * Reply of the "guess you like" request, kept after the first success so later calls skip the
     * network.
     */
    Json cache_guess_love_json = null;

    /**
     * synchronized keeps two callers on this instance from starting the check-and-fetch at the
     * same time; the fetch itself runs on a Pthread.
     */
    private synchronized void get_guess_love(final Boolean band_ui) {
        // With cached data it only binds, and only when asked to.
        if (cache_guess_love_json != null) {
            if (band_ui)
                band_guess_love();
            return;
        }
        new Pthread(band_ui) {
            public void run() {
                String result = MyApp.http_get("/prize/prize_list?page_size=10&page_no=1&order_by=level&desc=1");
                Json json = Json.parse(result);
                // Only a code 0 reply is cached; on failure the next call tries again.
                if (json.num("code") == 0) {
                    cache_guess_love_json = json;
                    if ((Boolean) params[0]) {
                        // Binding is handed back by passing the method name band_guess_love to
                        // MyApp.invoke.
                        MyApp.invoke(context, "band_guess_love");
                    }
                }
            }
        };

    }

    /**
     * 绑定猜你喜欢数据
     */
    public void band_guess_love() {
        // Rebuilds the strip from the cached reply; it must not be called before
        // cache_guess_love_json is set.
        layout_loves.removeAllViews();
        if (cache_guess_love_json.num("code") == 0) {
            Json[] jsons = cache_guess_love_json.jarr("data");
            boolean measure = true;
            double scale = 0;
            for (Json json : jsons) {
                View view = MyApp.inflate(R.layout.prize_love_item);

                // Only the first item is measured, and its height ratio to the screen is used for
                // every item.
                if (measure) {
                    measure = false;
                    view.measure(0, 0);
                    int height = view.getMeasuredHeight();
                    //比例
                    scale = (height * 1.00) / MyApp.screen_height;
                }

                //条目相对屏幕过高时，缩小图片
                if (scale > 0.2) {
                    View img = view.findViewById(R.id.img);
                    ViewGroup.LayoutParams layoutParams = img.getLayoutParams();
                    layoutParams.height = (int) (MyApp.screen_height * 0.1 + 0.5);
                    layoutParams.width = (int) (MyApp.screen_height * 0.1 + 0.5);
                    img.setLayoutParams(layoutParams);
                }

                Pfile.showImage(context, R.drawable.loading_2, json.str("thumb_home"),
                        (ImageView) view.findViewById(R.id.img));
                set_text(view.findViewById(R.id.tv_title), json.str("title"));

                int price_tag = json.num("price_tag",1);
                // A step above 1 shows the badge; a step other than 10 also swaps its background.
                if(price_tag > 1){
                    show(view.findViewById(R.id.ico_characteristic));
                    if(price_tag != 10 )
                        set_background(view.findViewById(R.id.ico_characteristic), R.drawable.ico_area);
                }

                ProgressBar pro_buy = (ProgressBar) view.findViewById(R.id.pro_buy_count);
                // Progress is bought/total as a percentage, kept between 0 and 100; e.g. 50 of 200
                // gives 25.
                int znum = json.num("price"), cnum = json.num("count_buyed");
                int progress;
                if (znum <= cnum) {
                    progress = 100;
                } else if (cnum <= 0) {
                    progress = 0;
                } else {
                    progress = cnum * 100 / znum;
                }
                pro_buy.setProgress(progress);

                onclick(view.findViewById(R.id.items), new PclickListener(json) {
                    @Override
                    public void onclick() {
                        Json j = (Json) params[0];
                        // The prize page is given thumb_home as thumb_nail, matching what cart
                        // rows pass to it.
                        j.set("thumb_nail", j.str("thumb_home"));
                        ConstData.page_to_prize(context, 0, j);
                    }
                });

                layout_loves.addView(view);
            }
        }

    }


    /**
     * Counts down once per second for open_secs plus one extra second, lowering the holder's
     * "remain_sec" by 1 on each tick.
     */
    class HolderSeconds extends CountDownTimer {
        public BaseViewHolder holder;

        public HolderSeconds(BaseViewHolder holder, long open_secs) {

            // The extra 1000 ms adds one more tick to the countdown.
            super(open_secs * 1000L + 1000L, 1000);
            this.holder = holder;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            long seconds = holder.optLong("remain_sec");
            holder.set("remain_sec", seconds - 1);
        }

        @Override
        public void onFinish() {
        }
    }

    ;


    /**
     * TextWatcher for a row's quantity box: applies typed numbers and caps them at count_else.
     */
    public class OnTextChangeListener implements TextWatcher {
        int max_buy_num = 0;
        View item_view;
        AddAndSubView sub_view;

        public OnTextChangeListener(View itemview, AddAndSubView subview, int max_num) {
            item_view = itemview;
            sub_view = subview;
            max_buy_num = max_num;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Non-numeric text and 0 are ignored, so a box may be empty or 0 while typing;
            // shopping_cart_data later turns such values into 1.
            String val = s.toString();
            if (!Str.is_int(val)) return;
            if (Integer.parseInt(val) == 0) return;

            int num = Integer.parseInt(val);
            // Over the cap the box is rewritten to the cap and a toast is shown; otherwise the
            // typed value is kept and only the totals are updated.
            if (num > max_buy_num) {
                set_buy_num(item_view, sub_view, max_buy_num, max_buy_num, false, true);
                MyApp.toast(MyApp.getResString(R.string.is_max));
            } else {
                set_buy_num(item_view, sub_view, num, max_buy_num, true, true);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }
    }

    ;

    /**
     * Guards lazyLoad so that the first load runs only once.
     */
    boolean is_first_call = true;

    /**
     * On losing focus, marks the quantities as changed and saves them right away, but only while
     * the total is positive.
     */
    public class onFocusChangeListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            MyApp.log("onFocusChange:" + hasFocus);
            if (!v.hasFocus()) {
                if (all_money > 0) {
                    has_update_buy_num = true;
                    shopping_cart_data();
                }
            }
        }

    }

    ;

    /**
     * Set by quantity edits and cleared by the 10-second runnable once it has saved.
     */
    boolean has_update_buy_num = false;
    int color_text = MyApp.color(R.color.text);

}
