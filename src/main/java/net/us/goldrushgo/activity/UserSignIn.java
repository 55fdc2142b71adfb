/*
 * Shows sign-in and registration as two swipeable fragment pages, with a pair of tabs and a cursor
 * image that slides under them. create reads the launch extras and lets setFragmentLocation choose
 * the page order from the stored login email. It then builds the pager and keeps the tabs and
 * pager in step through selectTab. Tab text colours and the cursor animation follow the page
 * index, and every selection also sends analytics events. hideHead and showHead slide the content
 * over the top bar and are public for other code to call.
 */
package net.us.goldrushgo.activity;

import android.animation.ObjectAnimator;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentenix.Str;

import java.util.HashMap;
import java.util.Map;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.BaseFActivity;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.common.OtherSDK;
import net.us.goldrushgo.util.SPUtils;
import net.us.goldrushgo.widget.MyFragmentPagerAdapter;
import net.us.goldrushgo.widget.MyViewPager;

/**
 * 用户登录
 */
public class UserSignIn extends BaseFActivity {

    /**
     * Set to the running instance in create so other classes can reach this screen statically;
     * nothing here clears it.
     */
    public static UserSignIn mAct;
    MyViewPager viewPager;
    /**
     * Both fragments are created once with the activity. setFragmentLocation gives them their
     * argument bundles and adds them to the pager list in an order that depends on the stored
     * email.
     */
    final LoginFragment login = new LoginFragment();
    final RegisterFragment register = new RegisterFragment();
    MyFragmentPagerAdapter pagerAdapter;
    private LinearLayout layoutContent;// 内容
    private RelativeLayout layoutTop;// 顶部
    private TextView tv_tab_1;
    private TextView tv_tab_2;
    private ImageView cursor;// 游标
    /**
     * Width in pixels of the bg_tab_bottom bitmap, used to centre the cursor under a tab.
     */
    private int bmpW;// 横线图片宽度
    private int offset = 0;// 图片偏移量
    private int currIndex = 0;// 当前页卡编号
    private int color_select = MyApp.color(R.color.select_text);
    private int color_unselect = MyApp.color(R.color.unselect_text);
    private String from;
    private boolean mIsClickRedPackage;//表示前面是否为红包活动界面，否则为false

    @Override
    public void create() {
        // The layout must be set before any of the view lookups below.
        layout(R.layout.activity_user_sign_in);
        mAct = this;
        // go_act defaults to "back" and is passed on unchanged to both fragments.
        String go_act = intent.str("go_act", "back");
        layoutTop = relative_layout(R.id.layout_top);
        layoutContent = linear_layout(R.id.layout_content);
        onclick(R.id.back, "onback");
        from = intent.str("from");
        mIsClickRedPackage = intent.boo("isClickRedPackage");

        // is_register defaults to true; no_register_extra records whether the caller left out
        // isRegister entirely.
        boolean is_register = true;
        boolean no_register_extra = true;
        if (intent.has("isRegister")) {
            is_register = intent.boo("isRegister");
            no_register_extra = false;
        }
        String user = intent.str("user");
        // Also finds the tab views and wires their clicks, so it must run before selectTab, which
        // colours those views.
        int index = setFragmentLocation(go_act, is_register, user);
        // Without an isRegister extra the first position is forced. That is the register page when
        // no email is stored and the login page otherwise.
        if (no_register_extra) {
            index = 0;
        }
        cursor = (ImageView) findViewById(R.id.cursor);
        // The bitmap is decoded only to read its width and is not kept.
        bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.bg_tab_bottom).getWidth();// 获取图片宽度
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;// 获取分辨率宽度
        // Centres the cursor inside the left half of the screen, and one is the distance to the
        // matching spot in the right half. Example: screenW 1080 and bmpW 100 give offset (540 -
        // 100) / 2 = 220 and one = 440 + 100 = 540, exactly half the screen.
        offset = (screenW / 2 - bmpW) / 2;// 计算偏移量
        one = offset * 2 + bmpW;// 页卡1 -> 页卡2 偏移量
        Matrix matrix = new Matrix();
        matrix.postTranslate(offset, 0);
        // 将动画图片的偏移矩阵赋值给当前动画图片
        cursor.setImageMatrix(matrix);
        // 初始化位置
        selectTab(index, one);
        //下面用于处理滑动事件
        viewPager = (MyViewPager) findViewById(R.id.container);
        // fragments is the list filled by setFragmentLocation, so its order decides which fragment
        // sits at each position.
        pagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // Uses the same index as the earlier selectTab call, so the tab highlight and the shown
        // page agree from the start.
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
                // Keeps tab colours and the cursor in step whether the page changed by a swipe or
                // through select_fragment.
                selectTab(pos, one);
            }
        });

        // Sends the welcome-to-register event only when the from extra is exactly "welcome".
        if (!Str.isEmpty(from) && "welcome".equals(from)) { //不为空且来源为欢迎页面
            Map<String, String> map = new HashMap<String, String>();
            map.put("welcome_to_register", "ok");
            OtherSDK.event(context, "WELCOME_REGISTER", map);
        }
    }

    /**
     * For pos 0 it clears focus on the login fragment, and otherwise on the register fragment,
     * whichever position that fragment holds. An analytics event is sent on every call, including
     * the first one from create.
     */
    private void selectTab(int pos, int one) {
        if (pos == 0) {
            if (login != null) {
                login.clear_focus();
            }
        } else if (register != null) {
            register.clear_focus();
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("login_regster_TAB", "click");
        OtherSDK.event(context, pos == 0 ? "TAB_LOGIN_CLICK" : "TAB_REGISTER_CLICK", map);

        // Extra event when the screen was opened from PrizeDetail and the second position is
        // selected.
        if (PrizeDetail.class.getSimpleName().equals(from) && pos == 1) {
            HashMap<String, Object> map1 = new HashMap<>();
            map1.put("login_to_regster", "click");
            OtherSDK.event(context, "PRIZE_TO_LOGIN_TO_REGISTER", map1);
        }

        // An animation is built only for a real move between positions 0 and 1; selecting the
        // current position just resets the text colours. Example: a first call with index 0 and
        // currIndex 0 builds none, while index 1 slides the cursor from 0 to one.
        Animation animation = null;
        switch (pos) {
            case 0:
                if (currIndex == 1) {
                    animation = new TranslateAnimation(one, 0, 0, 0);
                }
                tv_tab_1.setTextColor(color_select);
                tv_tab_2.setTextColor(color_unselect);
                break;
            case 1:
                if (currIndex == 0) {
                    animation = new TranslateAnimation(0, one, 0, 0);
                }
                tv_tab_1.setTextColor(color_unselect);
                tv_tab_2.setTextColor(color_select);
                break;
            default:
                break;
        }

        if (animation != null) {
            // currIndex changes only here, so a call that did not animate leaves it where it was.
            currIndex = pos;
            animation.setFillAfter(true);// True:图片停在动画结束位置
            animation.setDuration(300);
            cursor.startAnimation(animation);
        }
    }

    /**
     * Picks the page order from the saved login_email: with none stored, register comes first and
     * tab_login carries the register label; otherwise login comes first. The return value is the
     * position of the login fragment when is_register is true and of the register fragment when it
     * is false. The user extra goes to that same fragment, and only the register fragment gets
     * from and isClickRedPackage.
     */
    private int setFragmentLocation(String go_act, boolean is_register, String user) {
        String email;
        // Called before SPUtils.getString is used; its return value is not needed here.
        SPUtils.getPrefsInstance(context);
        int index;
        email = SPUtils.getString("login_email");
        if (email == null || "".equals(email)) {
            tv_tab_1 = text_view(R.id.tab_login);
            tv_tab_2 = text_view(R.id.tab_register);
            tv_tab_1.setText(MyApp.getResString(R.string.register));
            tv_tab_2.setText(MyApp.getResString(R.string.login));
            // The bound index is the pager position, so tab_login always opens position 0,
            // whichever fragment is there.
            onclick(R.id.tab_login, "select_fragment", 0);
            onclick(R.id.tab_register, "select_fragment", 1);
            index = is_register ? 1 : 0;
            Bundle bundle = new Bundle();
            bundle.putString("go_act", go_act);
            bundle.putString("from", from);
            if (!is_register) {
                bundle.putString("user", user);
            }
            bundle.putBoolean("isClickRedPackage", mIsClickRedPackage);
            register.setArguments(bundle);
            fragments.add(register);
            Bundle bundle1 = new Bundle();
            bundle1.putString("go_act", go_act);
            if (is_register) {
                bundle1.putString("user", user);
            }
            login.setArguments(bundle1);
            fragments.add(login);
        } else {
            tv_tab_1 = text_view(R.id.tab_login);
            tv_tab_2 = text_view(R.id.tab_register);
            tv_tab_1.setText(MyApp.getResString(R.string.login));
            tv_tab_2.setText(MyApp.getResString(R.string.register));
            onclick(R.id.tab_login, "select_fragment", 0);
            onclick(R.id.tab_register, "select_fragment", 1);
            index = is_register ? 0 : 1;
            Bundle bundle = new Bundle();
            bundle.putString("go_act", go_act);
            if (is_register) {
                bundle.putString("user", user);
            }
            login.setArguments(bundle);
            fragments.add(login);
            Bundle bundle1 = new Bundle();
            bundle1.putString("go_act", go_act);
            bundle1.putString("from", from);
            if (!is_register) {
                bundle1.putString("user", user);
            }
            bundle1.putBoolean("isClickRedPackage", mIsClickRedPackage);
            register.setArguments(bundle1);
            fragments.add(register);
        }
        return index;
    }

    @Override
    public void onstart() {
        super.onstart();
    }

    /**
     * Reached by name through the onclick bindings in setFragmentLocation with the tab's position;
     * the pager listener then updates the tabs.
     */
    public void select_fragment(int idx) {
        viewPager.setCurrentItem(idx);
    }

    /**
     * True while the content is shifted up; it stops hideHead and showHead from animating twice in
     * a row.
     */
    boolean hide = false;

    public void hideHead() {
        if (!hide) {
            set_text(R.id.title, MyApp.getResString(R.string.app_name));// 设置res_id控件的值
            // Slides the content up by the top bar's current height. Before layout that height is
            // 0, so nothing would move.
            ObjectAnimator animator = ObjectAnimator.ofFloat(layoutContent, "translationY", new float[]{0.0F, -layoutTop.getHeight()});
            animator.start();
            hide = true;
        }
    }

    public void showHead() {
        if (hide) {
            set_text(R.id.title, "");// 设置res_id控件的值
            ObjectAnimator animator = ObjectAnimator.ofFloat(layoutContent, "translationY", new float[]{-layoutTop.getHeight(), 0.0F});
            animator.start();
            hide = false;
        }
    }

    /**
     * Cursor travel between the two tabs in pixels; it stays 0 until create computes it.
     */
    int one = 0;

    @Override
    public boolean onback() {
        // hide_key runs before the base back handling, so it happens even when the screen closes.
        hide_key();
        return super.onback();
    }


}
