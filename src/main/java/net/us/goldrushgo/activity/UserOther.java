/*
 * Shows another user's profile: a header with avatar, nickname and level badge filled from the
 * server, and three swipeable tabs holding a purchase-record fragment, a win-record fragment and a
 * show-prize fragment. create() stores the instance and progress bar in static fields so the tab
 * fragments can call show_bar and hide_bar. It also builds one argument Bundle for all three
 * fragments, and sends tab clicks and page swipes through selectTab, which recolours the tab
 * labels and slides the cursor image. Cached profile data is loaded in create(), and the server
 * request runs on the first onstart(), with the response bound in databand().
 */
package net.us.goldrushgo.activity;

import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rentenix.Json;
import com.rentenix.PclickListener;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.BaseFActivity;
import net.us.goldrushgo.common.ConstData;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.common.Shopcart;
import net.us.goldrushgo.widget.MyFragmentPagerAdapter;
import net.us.goldrushgo.widget.MyViewPager;

/**
 * 其他用户个人中心
 */
public class UserOther extends BaseFActivity {

    /**
     * 顶部导航条加载数据
     */
    private static ProgressBar bar;

    /**
     * Not cleared anywhere in this class, so it keeps pointing at the most recently created
     * instance; show_bar and hide_bar fail if called before any create().
     */
    public static UserOther mAct = null;


    private MyViewPager viewPager = null;
    private PagerAdapter pagerAdapter = null;


    /**
     * The three pages in tab order 0, 1, 2; all of them get the same Bundle in create().
     */
    UserBuyFragment fragment_buy = new UserBuyFragment();
    UserOtherBingoFragment fragment_bingo = new UserOtherBingoFragment();
    ShowPrizeFragment fragment_show_prize = new ShowPrizeFragment();

    /**
     * Guards onstart() so the profile request is sent only on the first start of this instance.
     */
    private boolean is_first_load = true;

    int uid = 0;


    private ImageView cursor;// 动画图片
    private TextView tv_tab_1, tv_tab_2, tv_tab_3;

    private int bmpW;// 动画图片宽度

    /**
     * Margin that centres the cursor inside one third of the screen width, set in create().
     */
    private int offset = 0;// 动画图片偏移量
    private int currIndex = 0;// 当前页卡编号

    private int color_select = MyApp.color(R.color.text_d7);
    private int color_unselect = MyApp.color(R.color.text_87858f);

    /**
     * Cursor travel from tab 0 to tab 1 (one) and from tab 0 to tab 2 (two), computed in create()
     * and passed to selectTab.
     */
    int one = 0;
    int two = 0;

    private ImageView shopCart;

    @Override
    public void create() {
        layout(R.layout.user_other);
        /**
         * 保存当前实例，供静态的 show_bar / hide_bar 使用
         */
        mAct = this;

        bar = (ProgressBar) find(R.id.pro_header);
        bar.setIndeterminate(true);

        //title
        onclick(R.id.back, "onback");
        set_text(R.id.title, MyApp.getResString(R.string.taren_user_center));
        show(R.id.action);
        hide(R.id.action_title);
        show(R.id.action_image);
        shopCart = image_view(R.id.action_image);
        show_shopcart_ico_num();
        ((ImageView) findViewById(R.id.action_image)).setImageResource(R.drawable.shape_nav_shapcar);
        // Tapping the cart sets goto_index_fragment_idx to 3 and closes this screen; onstart()
        // closes the screen for any value above -1 as well.
        onclick(R.id.action, new PclickListener() {
            public void onclick() {
                MyApp.goto_index_fragment_idx = 3;
                finish();
            }
        });

        // uid feeds the profile request URL, the profile cache key and every fragment's arguments.
        uid = intent.num("user_id");

        tv_tab_1 = text_view(R.id.tab_buy);
        tv_tab_2 = text_view(R.id.tab_bingo);
        tv_tab_3 = text_view(R.id.tab_show_prize);

        onclick(R.id.tab_buy, "select_fragment", 0);
        onclick(R.id.tab_bingo, "select_fragment", 1);
        onclick(R.id.tab_show_prize, "select_fragment", 2);


        cursor = (ImageView) findViewById(R.id.cursor);

        bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.bg_tab_bottom).getWidth();// 获取图片宽度
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;// 获取分辨率宽度
        // Example: a 1080-pixel screen and a 120-pixel cursor give offset (360 - 120) / 2 = 120,
        // one = 120 * 2 + 120 = 360 and two = 720, so each step spans one tab width.
        offset = (screenW / 3 - bmpW) / 2;// 计算偏移量
        one = offset * 2 + bmpW;// 页卡1 -> 页卡2 偏移量
        two = one * 2;// 页卡1 -> 页卡3 偏移量
        Matrix matrix = new Matrix();
        matrix.postTranslate(offset, 0);
        // The matrix places the cursor at offset; the TranslateAnimations in selectTab move the
        // view from there.
        cursor.setImageMatrix(matrix);// 设置动画初识位置

        // One Bundle instance goes to all three fragments, so each reads the same user_id,
        // show_prize_user_id and other keys.
        Bundle bundle = new Bundle();
        bundle.putInt("user_id", uid);
        bundle.putInt("activity_type", 2);
        bundle.putInt("status", 0);
        bundle.putInt("show_prize_user_id", uid);
        bundle.putBoolean("is_hide_title_bar", true);
        fragment_buy.setArguments(bundle);
        fragment_bingo.setArguments(bundle);
        fragment_show_prize.setArguments(bundle);


        fragments.add(fragment_buy);
        fragments.add(fragment_bingo);
        fragments.add(fragment_show_prize);

        // Picks the starting tab, with 0 as the fallback.
        int index = intent.num("index", 0);

        // Safe before the ViewPager exists because selectTab touches only the labels and cursor;
        // with currIndex still 0, an index of 0 only recolours the labels.
        selectTab(index, one, two);

        viewPager = (MyViewPager) findViewById(R.id.container);
        // A limit of 2 keeps both other pages alive, so all three fragments stay created while the
        // user switches tabs.
        viewPager.setOffscreenPageLimit(2);
        pagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(index);
        viewPager.setPagingEnabled(true);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int pos) {
                // Swipes and tab clicks (through select_fragment) both end here, keeping labels
                // and cursor in step with the page.
                selectTab(pos, one, two);
            }
        });


        // Keyed by uid so each user's profile is cached separately.
        load_cache_data("user_" + uid);


    }

    /**
     * 切换到指定页卡
     *
     * @param index
     */
    public void select_fragment(int index) {
        viewPager.setCurrentItem(index);
    }


    @Override
    public void onstart() {
        // A pending goto_index_fragment_idx closes this screen instead of loading the profile.
        if (MyApp.goto_index_fragment_idx > -1) {
            finish();
        } else {
            if (is_first_load) {
                get_server_data("/accounts/userinfo_other?user_id=" + uid, new Json());
                is_first_load = false;
            }
        }
    }


    /**
     * Fills the header only when data carries an id above 0; the level badge is shown, styled from
     * ConstData and made clickable only for a level above 0.
     */
    @Override
    public void databand(Json json) {
        Json user = json.json_ok("data");
        if (user.num("id") > 0) {

            showImage(R.drawable.icon_period_normal, user.str("avatar"), image_view(R.id.user_head), 128);
            set_text(R.id.user_nickname, user.str("nickname"));

            int level = user.num("level");
            if (level > 0) {
                show(R.id.tv_bingo_user_level);
                set_text(R.id.tv_bingo_user_level, ConstData.user_level_title(level));
                set_background(R.id.tv_bingo_user_level, ConstData.user_level_background(level));
                text_view(R.id.tv_bingo_user_level).setTextColor(ConstData.user_level_color(level));
                onclick(R.id.tv_bingo_user_level, new PclickListener() {
                    public void onclick() {
                        ConstData.page_to_level(context);
                    }
                });
            }
        }
    }


    /**
     * 显示加载loading
     */
    public static void show_bar() {
        mAct.show(bar);
    }

    /**
     * 隐藏加载loading
     */
    public static void hide_bar() {
        mAct.hide(bar);
    }

    /**
     * 显示购物车上的数量ICON
     */
    private void show_shopcart_ico_num() {
        //------------标识购物车内商品数-----------
        if (MyApp.shopping_cart_prizes.size() > 0) {
            show(R.id.action_tip);
            set_text(R.id.action_tip_num, "" + MyApp.shopping_cart_prizes.size());
        }
    }

    /**
     * Builds a TranslateAnimation from the cursor's current tab (currIndex) to pos and recolours
     * the labels. Because currIndex changes only when an animation is built, reselecting the
     * current tab just recolours, and a pos outside 0 to 2 does nothing. Example: tab 2 to tab 1
     * moves from two to one, 720 to 360 with the numbers in create().
     */
    private void selectTab(int pos, int one, int two) {

        Animation animation = null;
        switch (pos) {
            case 0:
                if (currIndex == 1) {
                    animation = new TranslateAnimation(one, 0, 0, 0);
                } else if (currIndex == 2) {
                    animation = new TranslateAnimation(two, 0, 0, 0);
                }
                tv_tab_1.setTextColor(color_select);
                tv_tab_2.setTextColor(color_unselect);
                tv_tab_3.setTextColor(color_unselect);
                break;
            case 1:
                if (currIndex == 0) {
                    animation = new TranslateAnimation(offset, one, 0, 0);
                } else if (currIndex == 2) {
                    animation = new TranslateAnimation(two, one, 0, 0);
                }
                tv_tab_1.setTextColor(color_unselect);
                tv_tab_2.setTextColor(color_select);
                tv_tab_3.setTextColor(color_unselect);
                break;
            case 2:
                if (currIndex == 0) {
                    animation = new TranslateAnimation(offset, two, 0, 0);
                } else if (currIndex == 1) {
                    animation = new TranslateAnimation(one, two, 0, 0);
                }

                tv_tab_1.setTextColor(color_unselect);
                tv_tab_2.setTextColor(color_unselect);
                tv_tab_3.setTextColor(color_select);
                break;
        }
        if (animation != null) {
            // Updated before the animation starts so the next call measures its start from this
            // tab.
            currIndex = pos;
            animation.setFillAfter(true);// True:图片停在动画结束位置
            animation.setDuration(300);
            cursor.startAnimation(animation);
        }

    }

    /**
     * 设置购物车动画
     *
     * @param click_view
     * @param json
     */
    public void setAnim(View click_view, Json json) {
        // The count badge is refreshed only when Shopcart reports success.
        if (Shopcart.setAnimShopping(this, shopCart, click_view, json, "list")) {
            show_shopcart_ico_num();
        }
    }

    /**
     * Any button of any dialog just closes the dialog.
     */
    public void dialog_btn_onclick(int t, int item, Json json) {
        dialog_hide();
    }
}
