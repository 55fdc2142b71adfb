/*
 * Runs the main screen: a five-page swipeable pager of fragments driven by a bottom menu, plus the
 * onboarding, registration and gift overlay dialogs that appear over it. create reads the launch
 * extras, starts a background fetch of a cached config that decides which overlay to show, and
 * wires up the pager and the menu. onstart then acts on one-shot flags left in MyApp and in the
 * intent, clearing each before acting so it runs once: opening a web page, a prize page, a tab, a
 * bingo dialog or a register gift dialog. The maskDialog field is shared by the register overlay,
 * the image overlay and the four-step new-user dialog chain. The static mAct reference lets static
 * helpers update the cart badge and the message icon.
 */
package net.us.goldrushgo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rentenix.Json;
import com.rentenix.PclickListener;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.rentenix.Str;
import com.rentenix.StringArray;
import com.rentenix.SysAction;

import java.util.HashMap;
import java.util.Map;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.AppConfig;
import net.us.goldrushgo.common.BaseFActivity;
import net.us.goldrushgo.common.ConstData;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.common.OtherSDK;
import net.us.goldrushgo.common.Pfile;
import net.us.goldrushgo.common.User;
import net.us.goldrushgo.oauth.OAuthLogin;
import net.us.goldrushgo.util.Utils;
import net.us.goldrushgo.widget.DialogMainView3_per;
import net.us.goldrushgo.widget.DialogMainView4_percent;
import net.us.goldrushgo.widget.FootMenuButton;
import net.us.goldrushgo.widget.MyFragmentPagerAdapter;
import net.us.goldrushgo.widget.MyViewPager;
import net.us.goldrushgo.widget.Pdialog;
import net.us.goldrushgo.zxing.view.DialogMainView2;

public class Main extends BaseFActivity {

    /**
     * Ids for the three first-run overlays. initMask stores the chosen one in
     * currShowingMaskIndex. Only MASK_REGISTER changes behaviour later: while it is set, every
     * page change re-evaluates the floating button in onPageSelected.
     */
    private static final int MASK_ROTARY_TABLE = 0;
    private static final int MASK_MM_CAR = 1;
    private static final int MASK_REGISTER = 2;
    /**
     * Static so that shopcart_tip can reach the badge view without an instance. It is assigned in
     * create, after mAct.
     */
    public static FootMenuButton foot_menus;
    /**
     * Set to the newest instance in create. It is read by the static helpers and by callbacks that
     * need this activity as a context.
     */
    public static Main mAct = null;
    private MyViewPager viewPager = null;
    private PagerAdapter pagerAdapter = null;
    /**
     * app_first_open is cleared by the first onstart. isFirstStart keeps the launch value for the
     * activity's whole life, and the mask checks and the back-key handler read it.
     */
    boolean app_first_open = false;
    boolean isFirstStart = false;
    boolean is_first_call = true;
    boolean show_bingo_mask = false;

    CountDownTimer show_reg_tip = null;
    /**
     * Copied from MyApp.register_result_goods_id in onstart. The prize request in
     * create_mask_register_2_2 uses it as its goods_id query value.
     */
    String gift_goods_id = "";
    /**
     * The fragments are created along with the activity. The order in which create adds them fixes
     * page indexes 0 to 4, and the menu event switch, the pos == 3 cart check and
     * MyApp.goto_index_fragment_idx all depend on that order.
     */
    MainRecycFragment fragment_main = new MainRecycFragment();
    BingoFragment fragment_bingo = new BingoFragment();
    FoundFragment fragment_found = new FoundFragment();
    ShoppingCartFragment fragment_shopping_cart = new ShoppingCartFragment();
    UserFragment fragment_user = new UserFragment();
    /**
     * Captured from the intent in create and used once in onstart. The web page opens only when no
     * bingo overlay is pending. Otherwise it waits: that onstart clears show_bingo_mask after
     * showing the bingo dialog, so the next onstart opens the page.
     */
    boolean to_web = false;
    String web_title = "";
    String web_url = "";
    /**
     * Six intent strings. Index 0 is the message id posted to the read log, and indexes 1 to 5 are
     * the title and share fields passed to dialog_mask_bingo.
     */
    String[] bingo_mask_datas = null;

    /**
     * Set from the intent in create. The first onstart clears it and opens the prize page for
     * prize_id.
     */
    boolean prize_announced = false;
    String prize_id = "";

    /**
     * Both register dialogs increment back_count_c on each back press and dismiss once it reaches
     * back_count_all. With back_count_all at its initial 0, the first press is enough.
     */
    int back_count_c = 0;
    int back_count_all = 0;

    /**
     * app_main_mask and first_mask build this dialog when it is null, and otherwise dismiss it and
     * set it to null, so a second call closes the overlay. buildDialog instead reuses an existing
     * instance and only swaps its content.
     */
    private Pdialog maskDialog;
    private EditText et_left_menu_search;

    /**
     * On each broadcast it receives, logs whether SysAction reports the network as available. It
     * changes no state.
     */
    BroadcastReceiver receiver_net_status = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!SysAction.networkAvailable(context)) {
                log("net error");
            } else {
                log("net ok");
            }
        }
    };

    @Override
    public void onstart_into() {
        super.onstart_into();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Created in create and destroyed in ondestroy. Its success callback first dismisses any
     * showing overlay, so the result of login_ok is not left behind the register dialog.
     */
    private OAuthLogin oauthLogin;

    @Override
    public void create() {
        // The layout must be set before any findViewById or find call below, because those look up
        // views inside it.
        layout(R.layout.activity_main);

        oauthLogin = new OAuthLogin(context, new OAuthLogin.OAuthLoginCallback() {
            @Override
            public void loginSuc(Json ad_data, boolean has_register, String goods_id) {
                if (maskDialog != null && maskDialog.isShowing()) {
                    maskDialog.dismiss();
                }

                login_ok(ad_data, has_register, goods_id);
            }
        });

        // Launch extras are read here only. The actions they ask for are deferred to onstart.
        if (intent.boo("to_web")) {
            to_web = true;
            web_title = intent.str("web_title");
            web_url = intent.str("web_url");
        }

        if (intent.boo("prize_announced")) {
            prize_announced = true;
            prize_id = intent.str("prize_id");
        }

        app_first_open = intent.boo("app_first_open");
        show_bingo_mask = intent.boo("show_bingo_mask");

        // The array is allocated only when the flag is set. onstart reads it only under the same
        // flag.
        if (show_bingo_mask) {
            bingo_mask_datas = new String[6];
            bingo_mask_datas[0] = intent.str("message_id");
            bingo_mask_datas[1] = intent.str("bingo_prize_title");
            bingo_mask_datas[2] = intent.str("bingo_share_title");
            bingo_mask_datas[3] = intent.str("bingo_share_body");
            bingo_mask_datas[4] = intent.str("bingo_share_url");
            bingo_mask_datas[5] = intent.str("bingo_share_image");
        }

        // isFirstStart is set before showMask starts its fetch, because the overlay checks in mask
        // read it when the fetch completes.
        this.isFirstStart = app_first_open;
        showMask();

        // In debug builds, shows a non-cancelable notice whose title carries the version name. Its
        // only button shows a toast and closes the notice.
        if (AppConfig.isDebug()) {
            new AlertDialog.Builder(this)
                    .setTitle("提示 v" + MyApp.getVersionName())
                    .setMessage("当前为★线下环境★，若有疑问请与技术人员联系！~")
                    .setCancelable(false)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(Main.this, "感谢您的使用！", Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        }
                    })
                    .show();
        }

        // mAct is assigned before the pager and menu listeners are attached, so the callbacks and
        // static helpers they reach can use it.
        mAct = this;

        fragments.add(fragment_main);
        fragments.add(fragment_bingo);
        fragments.add(fragment_found);
        fragments.add(fragment_shopping_cart);

        // Only on the first open does the user fragment get the argument from=welcome.
        // setArguments has to run before the fragment is added, which is why it comes before the
        // adapter is created.
        if (app_first_open) {
            Bundle fm_config = new Bundle();
            fm_config.putString("from", "welcome");
            fragment_user.setArguments(fm_config);
        }
        fragments.add(fragment_user);

        viewPager = (MyViewPager) findViewById(R.id.container);
        // With five pages, a limit of 4 keeps every fragment alive from any selected page, so
        // switching tabs does not recreate them.
        viewPager.setOffscreenPageLimit(4);
        pagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);

        viewPager.setCurrentItem(0);
        viewPager.setPagingEnabled(true);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            // While the register overlay is the chosen mask, each page change re-runs maskqiangbi
            // with show false. That shows the floating button only on page 0 and only for a
            // logged-out user. pos is stored in curr_fragment, which the delayed maskqiangbi call
            // in mask reads.
            @Override
            public void onPageSelected(int pos) {
                if (currShowingMaskIndex == MASK_REGISTER) {
                    maskqiangbi(false, pos);
                }

                curr_fragment = pos;
                foot_menus.select_item_ico(pos);
                // The cart count is refreshed on entering page 3 only when
                // MyApp.has_shopping_cart_add is set.
                if (pos == 3 && MyApp.has_shopping_cart_add) {
                    ShoppingCartFragment.get_stat_num_other();
                }
            }
        });

        foot_menus = (FootMenuButton) find(R.id.foot_menu_btn);
        // A menu tap hides the keyboard, jumps to the page without animation and logs an analytics
        // event. Index 0 to 4 each map to a label and an event id. Any other index sends an empty
        // event id with an empty map.
        foot_menus.set_click(new FootMenuButton.OnFootMenuButtonListener() {
            @Override
            public void foot_menu_click(int idx) {
                hide_key();
                select_fragment(idx);

                String[] ss = {MyApp.getResString(R.string.duobao), MyApp.getResString(R.string.title_newest_announce), MyApp.getResString(R.string.shaidan), MyApp.getResString(R.string.shopcart), MyApp.getResString(R.string.persion_center)};

                HashMap<String, Object> map = new HashMap<String, Object>();
                String eventId = "";
                switch (idx) {
                    case 0:
                        map.put("bottom_click", "home");
                        eventId = "TAB_HOME_CLICK";
                        break;
                    case 1:
                        map.put("bottom_click", "announce");
                        eventId = "TAB_ANNOUNCE_CLICK";
                        break;
                    case 2:
                        map.put("bottom_click", "find");
                        eventId = "TAB_FIND_CLICK";
                        break;
                    case 3:
                        map.put("bottom_click", "shopcar");
                        eventId = "TAB_SHOPCART_CLICK";
                        break;
                    case 4:
                        map.put("bottom_click", "user");
                        eventId = "TAB_USERCENTER_CLICK";
                        break;
                }

                OtherSDK.event(context, eventId, map);
            }
        });
        net_status_check();

        MyApp.stat_data("activate", "手动启动");
        Json sys_data = MyApp.sys_data;
        // The update prompt needs a latest_version newer than this build, update_showed set and an
        // app_version_no_tip other than the current version.
        if (sys_data != null && sys_data.num("latest_version") > MyApp.VERSION) {
            if (sys_data.num("update_showed") != 0 && sys_data.num("app_version_no_tip") != MyApp.VERSION) {
                //强制更新
                boolean isForce = sys_data.boo("force_update");
                // isForce is passed to the dialog and also chooses the logged event name. The
                // dialog title is the update string followed by latest_version.
                Pdialog ver_dialog = Pdialog.create_version_update(this, MyApp.getResString(R.string.version_update) + sys_data.str("latest_version"), sys_data.str("change_log"), sys_data.str("download_url"), isForce);
                ver_dialog.show_center(mActivity);
                HashMap<String, Object> map = new HashMap<String, Object>();
                OtherSDK.event(mAct, isForce ? "UPDATE_FORCE" : "UPDATE_DIALOG", map);
            }

        }

        // An ACTIVE event is sent on every create of this activity.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("ACTIVE", "ACTIVE");
        OtherSDK.event(context, "ACTIVE", map);

        // If OtherSDK's startup timer is still running, it is stopped here. The duration is sent
        // under an event name that calcDuration1 builds from that duration.
        if (OtherSDK.TimeUtil.isRunning()) {
            long duration = OtherSDK.TimeUtil.end();
            HashMap<String, Object> st = new HashMap<>();
            st.put("time", duration);
            OtherSDK.event(context, OtherSDK.calcDuration1(duration, "START_TIME"), st);
        }
    }

    /**
     * Passing false turns off smooth scrolling. onPageSelected still fires when the page changes,
     * and that updates the menu icon.
     */
    public void select_fragment(int idx) {
        viewPager.setCurrentItem(idx, false);
    }

    /**
     * Each branch below reads a one-shot flag and clears it before acting, so a later onstart does
     * not repeat the action.
     */
    @Override
    public void onstart() {
        MyApp.log("----------------------main start-----------------");
        // Skipped while a bingo overlay is pending. See the to_web field for when the page does
        // open.
        if (to_web && !show_bingo_mask) {
            to_web = false;
            start_activity(Web.class, Json.parse("title:" + web_title, "url:" + web_url));
        }
        if (prize_announced) {
            prize_announced = false;
            ConstData.page_to_prize_by_prizeid(mAct, prize_id);
        }

        // An index past the last page falls back to 0. With five fragments, idx 5 gives 5 + 1 > 5
        // and becomes 0, while idx 4 passes. Index 3 refreshes the cart count and switches pages
        // directly. Index 4 first sets MyApp.ag_load_user_center. foot_menus.select_item runs for
        // every index.
        if (MyApp.goto_index_fragment_idx > -1) {
            int idx = MyApp.goto_index_fragment_idx;
            MyApp.goto_index_fragment_idx = -1;

            if (idx + 1 > fragments.size()) {
                idx = 0;
            }

            if (idx == 3) {
                ShoppingCartFragment.get_stat_num_other();
                foot_menus.select_item_ico(3);
                select_fragment(3);
            } else if (idx == 4) {
                MyApp.ag_load_user_center = true;
            }

            foot_menus.select_item(idx);
        }

        if (MyApp.goto_user_buy_history) {
            MyApp.goto_user_buy_history = false;
            ConstData.page_to_buy_history(context);
        }
        if (MyApp.ag_load_user_center) {
            MyApp.log("----------------------ag_load_user_center true-----------------");
        }
        // login_ok sets is_from_register on a registration. Here it is consumed to select the user
        // tab.
        if (MyApp.is_from_register) {
            MyApp.is_from_register = false;
            MyApp.ag_load_user_center = true;
            foot_menus.select_item(4);
        }
        // Needs both a stored goods id and a logged-in user. The id moves into gift_goods_id and
        // the static slot is emptied, so the gift dialog appears only once.
        if (!Str.isEmpty(MyApp.register_result_goods_id) && User.isLogin()) {
            gift_goods_id = MyApp.register_result_goods_id;
            MyApp.register_result_goods_id = "";
            create_mask_register_2(mAct);
        }
        if (app_first_open) {
            app_first_open = false;
        }

        // The dialog is built from fields 1 to 5. The read-log request then runs inside a Pthread,
        // with the message id from field 0 as params[0] and the current user's id.
        if (show_bingo_mask) {
            show_bingo_mask = false;
            Json pms = Json.parse(
                    "title:" + bingo_mask_datas[1],
                    "bingo_share_title:" + bingo_mask_datas[2],
                    "bingo_share_body:" + bingo_mask_datas[3],
                    "bingo_share_url:" + bingo_mask_datas[4],
                    "bingo_share_image:" + bingo_mask_datas[5]
            );

            dialog_mask_bingo(pms);
            new Pthread(bingo_mask_datas[0]) {
                @Override
                public void run() {
                    MyApp.http("/other/push_read_log_add", Json.parse("user_id:" + MyApp.user.str("id"), "msg_id:" + params[0]));
                }
            };
        }
        if (MyApp.is_show_red_money_mask) {
            MyApp.is_show_red_money_mask = false;
            dialog_mask_red_money();

        }
        // MyApp.app_config runs on the first onstart of each instance only.
        if (is_first_call) {
            is_first_call = false;
            MyApp.app_config();
        }
        // Re-checked on every onstart so the unread tip follows the stored count.
        message_ico();
    }

    /**
     * -1 means no overlay has been chosen. mask sets it through initMask.
     */
    private int currShowingMaskIndex = -1;

    private void initMask(int mask) {
        MyApp.log("curr mask : " + mask);
        this.currShowingMaskIndex = mask;
    }

    /**
     * Loads the cached config2 and fetches a fresh copy, keeping whichever has the larger
     * timestamp. A fresh copy that is newer is also written to the cache. Example: cached
     * timestamp 100 and server 120 means the server data is stored and used, while a server value
     * of 90 keeps the cache. mask runs only when the fetch returns code 0, so a failed request
     * shows no overlay even if a cache exists.
     */
    private void showMask() {
        new Pthread() {
            @Override
            public void run() {
                String str = MyApp.get_cache("config2");
                Json cache = Json.parse(str);

                str = MyApp.http_get("/other/config2.json");
                Json json = Json.parse(str);

                if (json.num("code") == 0) {
                    Json data = json.json("data");
                    // Only a strictly newer timestamp replaces the cache. An equal timestamp keeps
                    // the cached data.
                    if (data.num("timestamp") > cache.num("timestamp")) {
                        cache = data;
                        MyApp.set_cache("config2", data.toString());
                    }
                    mask(cache);
                }
            }
        };
    }

    /**
     * Looked up lazily on the first maskqiangbi call and reused afterwards.
     */
    private ImageView mRedPackView;

    /**
     * Shows the floating image only on page 0, and only when the user is logged out or show is
     * true. Any other combination hides it. A tap opens the register overlay with
     * isClickRedPackage true, hides the button and logs an event. Example: the overlay's cancel
     * button calls this with (true, 0), so the button comes back even for a logged-in user.
     */
    private void maskqiangbi(boolean show, int curr) {
        if (null == mRedPackView) {
            mRedPackView = (ImageView) findViewById(R.id.float_button);
        }

        if (curr == 0 && (!User.isLogin() || show)) {
            mRedPackView.setVisibility(View.VISIBLE);
            mRedPackView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    app_main_mask(true);
                    mRedPackView.setVisibility(View.GONE);

                    //首页红包点击事件
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("click", "ok");
                    OtherSDK.event(context, "HOME_RED_PACK_CLICK", map);
                }
            });
        } else {
            mRedPackView.setVisibility(View.GONE);
        }
    }

    /**
     * Picks at most one overlay, checking in order the rotary-table guide, the image mask and the
     * register overlay. The first two need isFirstStart. Register needs only novice_guide3 == 1.
     * The default delay is 1000 ms. Only the image mask can override it, with novice_guide2_data's
     * delay value.
     */
    private void mask(Json cache) {

        Json novice_guide2_data = cache.json("novice_guide2_data");

        int delayed = 1000;

        if (isShowRotaryTableMask(cache)) {
            initMask(MASK_ROTARY_TABLE);
            MyApp.ui_handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    newUserDialog_1(context);
                }
            }, delayed);
        } else if (isShowMMCarMask(novice_guide2_data)) {
            initMask(MASK_MM_CAR);
            delayed = novice_guide2_data.num("delay", delayed);
            final String imgUrl = novice_guide2_data.str("image");

            MyApp.ui_handler.postDelayed(new Prunnable(imgUrl) {
                @Override
                public void run() {
                    first_mask("" + params[0]);
                }
            }, delayed);

        } else if (isShowRegisterMask(cache)) {
            initMask(MASK_REGISTER);
            // On a first start the full register overlay opens. Otherwise only the floating button
            // is offered, which maskqiangbi shows on page 0 for logged-out users.
            if (isFirstStart) {
                MyApp.ui_handler.postDelayed(new Prunnable() {
                    @Override
                    public void run() {
                        app_main_mask(false);
                    }
                }, delayed);
            } else {
                MyApp.ui_handler.postDelayed(new Prunnable() {
                    @Override
                    public void run() {
                        maskqiangbi(false, curr_fragment);
                    }
                }, delayed);
            }

        }
    }

    /**
     * True only on a first start with guide data present and showed equal to 1. A missing showed
     * value counts as 0.
     */
    private boolean isShowMMCarMask(Json novice_guide2_data) {
        if (isFirstStart && novice_guide2_data != null) {
            if (novice_guide2_data.num("showed", 0) == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike the other two checks, this one does not require a first start.
     */
    private boolean isShowRegisterMask(Json cache) {
        if (cache != null && cache.num("novice_guide3", 0) == 1) {
            return true;
        }
        return false;
    }

    private boolean isShowRotaryTableMask(Json cache) {
        if (isFirstStart && cache != null && cache.num("novice_guide", 0) == 1) {
            return true;
        }
        return false;
    }


    /**
     * Builds and shows the register overlay when none is held, and otherwise dismisses the current
     * one and drops it. Sizes are screen fractions rounded by getSize. On a 1080×1920 screen the
     * background image is 756×576 with a 211 top margin, and the cancel button has a 192 top
     * margin and a 162 right margin.
     */
    private void app_main_mask(boolean isClickRedPackage) {
        if (maskDialog == null) {
            maskDialog = new Pdialog(context, R.style.CustomProgressDialog);
            maskDialog.setCancelable(false);
            maskDialog.setCanceledOnTouchOutside(false);
            maskDialog.setContentView(R.layout.app_mask_dialog_register);
            WindowManager.LayoutParams attributes = maskDialog.getWindow().getAttributes();
            attributes.gravity = Gravity.CENTER;
            attributes.width = MyApp.screen_width;

            ImageView bgRegisterDialog = (ImageView) maskDialog.findViewById(R.id.bg_register_dialog);

            RelativeLayout.LayoutParams redPackageLayoutParams = (RelativeLayout.LayoutParams) bgRegisterDialog.getLayoutParams();
            int width = getSize(MyApp.screen_width, 0.7f);
            int height = getSize(MyApp.screen_height, 0.3f);
            int topMargin = getSize(MyApp.screen_height, 0.11f);
            redPackageLayoutParams.width = width;
            redPackageLayoutParams.height = height;
            redPackageLayoutParams.topMargin = topMargin;

            bgRegisterDialog.setLayoutParams(redPackageLayoutParams);


            LinearLayout mLlRegisterLayout = (LinearLayout) maskDialog.findViewById(R.id.layout_register);
            RelativeLayout.LayoutParams mLlRegisterLayoutLayoutParams = (RelativeLayout.LayoutParams) mLlRegisterLayout.getLayoutParams();

            mLlRegisterLayoutLayoutParams.topMargin = getSize(MyApp.screen_height, 0.02f);
            mLlRegisterLayout.setLayoutParams(mLlRegisterLayoutLayoutParams);


            TextView mTvLabel = (TextView) maskDialog.findViewById(R.id.tv_other_login_label);
            LinearLayout.LayoutParams mTvLabelLayoutParams = (LinearLayout.LayoutParams) mTvLabel.getLayoutParams();
            mTvLabelLayoutParams.topMargin = getSize(MyApp.screen_height, 0.08f);
            mTvLabel.setLayoutParams(mTvLabelLayoutParams);

            Button btnCancel = (Button) maskDialog.findViewById(R.id.btn_cancel);
            RelativeLayout.LayoutParams cancelLp = (RelativeLayout.LayoutParams) btnCancel.getLayoutParams();
            cancelLp.topMargin = getSize(MyApp.screen_height, 0.1f);
            cancelLp.rightMargin = getSize(MyApp.screen_width, 0.15f);

            btnCancel.setLayoutParams(cancelLp);

            LinearLayout otherLoginLayout = (LinearLayout) maskDialog.findViewById(R.id.layout_other_login);
            int childCount = otherLoginLayout.getChildCount();
            // Each row of layout_other_login is cast to a LinearLayout. Its first child becomes a
            // square 15% of the screen width, which is 162 px on a 1080-wide screen. Empty rows
            // are skipped.
            for (int i = 0; i < childCount; i++) {
                LinearLayout childAt = (LinearLayout) otherLoginLayout.getChildAt(i);
                if (childAt.getChildCount() > 0) {
                    View child = childAt.getChildAt(0);


                    LinearLayout.LayoutParams childLp = (LinearLayout.LayoutParams) child.getLayoutParams();
                    int otherWidth = getSize(MyApp.screen_width, 0.15f);
                    childLp.width = childLp.height = otherWidth;

                    child.setLayoutParams(childLp);
                }
            }

            // Closes the overlay and brings back the floating button on page 0 regardless of login
            // state.
            btnCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (maskDialog != null) {
                        maskDialog.dismiss();
                        maskDialog = null;
                    }
                    maskqiangbi(true, 0);
                }
            });

            final EditText etUser = (EditText) maskDialog.findViewById(R.id.et_user);
            View btnAction = maskDialog.findViewById(R.id.btn_action);
            btnAction.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Input containing @ is treated as an email and must pass Str.is_email.
                    // Anything else goes down the phone path, including empty input, and is
                    // rejected when it is empty or its length is outside 8 to 13 characters.
                    // Example: 12345678 passes, 1234567 fails. Characters are not checked.
                    final String user = etUser.getText().toString().trim();

                    final boolean isPhone;

                    if (!Str.isEmpty(user) && user.contains("@")) {
                        isPhone = false;
                    } else {
                        isPhone = true;
                    }

                    if (isPhone) {
                        if (Str.isEmpty(user)) {
                            MyApp.toast(MyApp.getResString(R.string.input_right_phone_or_email));
                            set_focus(R.id.et_user);
                            return;
                        } else if (user.length() < 8 || user.length() > 13) {
                            MyApp.toast(MyApp.getResString(R.string.input_right_phone_or_email));
                            set_focus(R.id.et_user);
                            return;
                        }
                    } else {
                        if (Str.isEmpty(user)) {
                            MyApp.toast(MyApp.getResString(R.string.please_input_email));
                            set_focus(R.id.et_user);
                            return;
                        } else if (!Str.is_email(user)) {
                            MyApp.toast(MyApp.getResString(R.string.please_input_email_illegal));
                            set_focus(R.id.et_user);
                            return;
                        }
                    }

                    // The @ test is repeated to choose the endpoint and the parameter key. After
                    // validation this matches the isPhone decision.
                    String url;
                    Json params;
                    String key;
                    if (user.contains("@")) {
                        url = "/accounts/check_email";
                        params = Json.parse("email:" + user);
                        key = "email";
                    } else {
                        url = "/accounts/check_phone";
                        params = Json.parse("phone:" + user);
                        key = "phone";
                    }
                    // Thread params are url, query, key and user. The UI Prunnable receives them
                    // as params[0] content, [1] user and [2] key, which explains the index swap
                    // below.
                    new Pthread(url, params, key, user) {
                        @Override
                        public void run() {
                            String content = MyApp.http_get("" + this.params[0], (Json) this.params[1]);

                            MyApp.ui_handler.post(new Prunnable(content, this.params[3], this.params[2]) {
                                @Override
                                public void run() {
                                    Json json = Json.parse("" + params[0]);
                                    int num = json.num("code");
                                    String key = "" + params[2];
                                    String user = "" + params[1];

                                    Map<String, Object> map = new HashMap<String, Object>();
                                    map.put(key, user);

                                    // Code 0 closes the overlay and opens UserSignIn with
                                    // isRegister false. Code 1 shows the server message. Code 2
                                    // goes through gotoLogin, which opens UserSignIn with
                                    // isRegister true. Any other code shows the server message, or
                                    // a network-error string when it has none.
                                    if (num == 0) {
                                        if (maskDialog != null) {
                                            maskDialog.dismiss();
                                            maskDialog = null;
                                        }
                                        start_activity(UserSignIn.class, Json.parse("isRegister:false", "user:" + user, "go_act:user_center","isClickRedPackage:"+isClickRedPackage));
                                        OtherSDK.event(context, "REIGSTER_EMAIL_CHECK_SUCCESS", map);
                                    } else if (num == 1) {
                                        MyApp.toast(json.str("msg"));
                                        OtherSDK.event(context, "REGISTER_EMAIL_CHECK_FAIL", map);
                                    } else if (num == 2) {
                                        gotoLogin(map, user);
                                    } else {
                                        MyApp.toast(json.str("msg", MyApp.getResString(R.string.network_sending_error)));
                                    }
                                }
                            });
                        }
                    };
                }
            });


            // Each social button starts OAuthLogin for one platform. Success comes back through
            // the callback built in create, which dismisses this overlay and calls login_ok.
            View btnFacebook = maskDialog.findViewById(R.id.layout_facebook);
            btnFacebook.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    oauthLogin.loginPlatform(OAuthLogin.FACEBOOK);
                }
            });


            View btnInstagram = maskDialog.findViewById(R.id.layout_instagram);
            btnInstagram.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    oauthLogin.loginPlatform(OAuthLogin.INSTAGRAM);
                }
            });

            View btnGoogle = maskDialog.findViewById(R.id.layout_google);
            btnGoogle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    oauthLogin.loginPlatform(OAuthLogin.GOOGLEPLUS);
                }
            });

            View btnTwitter = maskDialog.findViewById(R.id.layout_twitter);
            btnTwitter.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    oauthLogin.loginPlatform(OAuthLogin.TWITTER);
                }
            });

            maskDialog.show();

        } else {
            // Reached when an overlay already exists, so the call acts as a close.
            maskDialog.dismiss();
            maskDialog = null;
        }
    }

    /**
     * Clears the overlay before opening UserSignIn in register mode, and logs the check event with
     * the entered phone or email.
     */
    private void gotoLogin(Map<String, Object> map, String user) {
        if (maskDialog != null) {
            maskDialog.dismiss();
            maskDialog = null;
        }

        start_activity(UserSignIn.class, Json.parse("isRegister:true", "user:" + user, "go_act:user_center"));
        OtherSDK.event(context, "REGISTER_EMAIL_CHECK_FAIL", map);
    }

    /**
     * Builds the image overlay, or closes the existing one when maskDialog is already set. The
     * background loads from imgUrl, with the app_main_mask drawable as the default. The window is
     * 90%×60% of the screen and the buttons are sized from that. On 1080×1920 the window is
     * 972×1152, the action button 486×115 with a 173 bottom margin, and the cancel button 97
     * square.
     */
    private void first_mask(String imgUrl) {
        if (maskDialog == null) {
            maskDialog = new Pdialog(context, R.style.CustomProgressDialog);
            maskDialog.setContentView(R.layout.app_mask_dialog);

            ImageView bgMask = (ImageView) maskDialog.findViewById(R.id.mask_bg);
            WindowManager.LayoutParams attributes = maskDialog.getWindow().getAttributes();
            attributes.gravity = Gravity.CENTER;
            // The image is saved only for a non-empty url. An empty one leaves the default
            // drawable.
            if (!Str.isEmpty(imgUrl)) {
                Pfile.saveImage(imgUrl);
            }
            showImage(R.drawable.app_main_mask, imgUrl, bgMask);
            int width = getSize(MyApp.screen_width, 0.9f);
            int height = getSize(MyApp.screen_height, 0.6f);
            attributes.width = width;
            attributes.height = height;

            Button btnAction = (Button) maskDialog.findViewById(R.id.btn_action);
            RelativeLayout.LayoutParams actionParams = (RelativeLayout.LayoutParams) btnAction.getLayoutParams();
            actionParams.bottomMargin = getSize(height, 0.15f);
            actionParams.width = getSize(width, 0.5f);
            actionParams.height = getSize(height, 0.1f);


            Button btnCancel = (Button) maskDialog.findViewById(R.id.btn_cancel);
            RelativeLayout.LayoutParams cancelLp = (RelativeLayout.LayoutParams) btnCancel.getLayoutParams();
            cancelLp.width = getSize(width, 0.1f);
            cancelLp.height = getSize(width, 0.1f);
            cancelLp.rightMargin = getSize(width, 0.03f);
            cancelLp.topMargin = getSize(height, 0.08f);

            // The attributes are applied before show so the first layout already uses the computed
            // size.
            maskDialog.getWindow().setAttributes(attributes);
            maskDialog.setCancelable(false);
            maskDialog.setCanceledOnTouchOutside(false);

            Map<String, String> map = new HashMap<String, String>();
            map.put("mask", "show");
            OtherSDK.event(context, "MAIN_MASK_SHOW", map);


            maskDialog.findViewById(R.id.btn_cancel).setOnClickListener(new PclickListener() {
                @Override
                public void onclick() {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("novice", "close");
                    OtherSDK.event(context, "MAIN_MASK_CLOSE", map);
                    maskDialog.dismiss();
                    maskDialog = null;
                }
            });

            // Dismisses the overlay and opens step 1 of the novice guide. Unlike the cancel
            // button, it leaves maskDialog set.
            btnAction.setOnClickListener(new PclickListener() {
                @Override
                public void onclick() {
                    maskDialog.dismiss();
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("novice", "go");
                    OtherSDK.event(context, "MAIN_MASK_ACTION_CLICK", map);
                    ConstData.page_to_novice_guide(context, 1);
                }
            });

            scale(btnAction);
            maskDialog.show();
        } else {
            maskDialog.dismiss();
            maskDialog = null;
        }
    }

    /**
     * Pulses the view without end: scale from 85% to 100% around its centre and alpha from 0.3 to
     * 1, each over 500 ms and reversing. One full in-and-out pulse takes one second.
     */
    private void scale(View view) {
        AnimationSet _animationSet = new AnimationSet(true);
        ScaleAnimation _scaleAnim = new ScaleAnimation(0.85f, 1.0f, 0.85f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        _scaleAnim.setRepeatCount(Animation.INFINITE);
        _scaleAnim.setRepeatMode(Animation.REVERSE);
        _scaleAnim.setInterpolator(new LinearInterpolator());
        _scaleAnim.setDuration(500);
        _animationSet.addAnimation(_scaleAnim);

        AlphaAnimation _alphaAnim = new AlphaAnimation(0.3f, 1.0f);
        _alphaAnim.setRepeatCount(Animation.INFINITE);
        _alphaAnim.setRepeatMode(Animation.REVERSE);
        _alphaAnim.setInterpolator(new LinearInterpolator());
        _alphaAnim.setDuration(500);
        _animationSet.addAnimation(_alphaAnim);
        view.startAnimation(_animationSet);
    }


    /**
     * Rounds to the nearest int by adding 0.5 before truncating, which holds for non-negative
     * products. Example: 1152 × 0.15 = 172.8 becomes 173, and 1920 × 0.11 = 211.2 becomes 211.
     */
    private int getSize(int src, float ratio) {
        return (int) (src * ratio + 0.5f);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        MyApp.log("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        MyApp.log("onNewIntent");
        super.onNewIntent(intent);
    }

    /**
     * Builds a left-menu view from the data array, with one row per entry showing its name and
     * icon. Tapping a row opens ConstData.prize_list with that entry's name and id. A spacer 100
     * high is appended after the rows. Nothing is built when the array is empty.
     */
    public void databand_bak(Json data) {
        Json[] ads = data.jarr("data");
        if (ads.length > 0) {

            View left_menu = getLayoutInflater().inflate(R.layout.main_left_menu, null);
            LinearLayout layout_left_menus = (LinearLayout) left_menu.findViewById(R.id.layout_left_menus);
            ViewGroup.LayoutParams lp = layout_left_menus.getLayoutParams();
            // The menu height is the screen height minus 106 dp and the status bar height.
            lp.height = MyApp.screen_height - MyApp.dip2pix(106) - SysAction.getStatusHeight(this);
            et_left_menu_search = (EditText) left_menu.findViewById(R.id.left_menu_search_txt);
            onclick(left_menu.findViewById(R.id.left_menu_search_btn), context, "prize_search");
            et_left_menu_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                        return true;
                    }
                    return false;
                }
            });

            LinearLayout menu_items = (LinearLayout) left_menu.findViewById(R.id.layout_items);
            menu_items.removeAllViews();
            for (Json j : ads) {
                View view = getLayoutInflater().inflate(R.layout.main_left_menu_item, null);

                set_text(view.findViewById(R.id.txt), j.str("name"));
                Pfile.showImage(this.context, R.drawable.menu_othen, j.str("icon"), (ImageView) view.findViewById(R.id.ico));
                onclick(view, new PclickListener(j.str("name"), j.str("id")) {
                    @Override
                    public void onclick() {
                        ConstData.prize_list(context, "" + params[0], "" + params[1]);
                    }
                });
                menu_items.addView(view);
            }
            menu_items.addView(createLayout(LinearLayout.LayoutParams.MATCH_PARENT, 100, LinearLayout.VERTICAL));
        }

    }

    /**
     * The dialog is hidden first. Button index 0 then finishes the activity and index 1 opens
     * PrizeList. Other indexes only hide it.
     */
    @Override
    public void dialog_btn_onclick(int type, int index, Json dialog_action_data) {
        dialog_hide();
        if (index == 0) {
            finish();
        } else if (index == 1) {
            start_activity(PrizeList.class);
        }
    }

    /**
     * The back key is always consumed. Double-press exit applies only when this is not a first
     * start and the cache entry keyed by the MD5 of showFirstFeedback is non-empty. Otherwise
     * showAppLeaveDialog takes over. A logged-in user whose balance is exactly 1 gets a yes/no
     * dialog instead of the exit logic.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            String tag = Str.MD5("showFirstFeedback");
            String is_show_free_feedback = MyApp.get_cache(tag);
            if (!isFirstStart && !Str.isEmpty(is_show_free_feedback)) {
                if (User.isLogin() && MyApp.user.num("balance") == 1) {
                    dialog_yes_no(0, MyApp.getResString(R.string.dialog_tip), MyApp.getResString(R.string.your_has_once_mianfei), StringArray.from_str(MyApp.getResString(R.string.rendiao_zhong)), 2, new Json());
                } else {
                    // Two presses within 2000 ms exit. Example: with exitTime 0, a press at 5000
                    // shows the toast and sets exitTime to 5000. A press at 6500 then exits, but
                    // one at 7500 would show the toast again.
                    if (System.currentTimeMillis() - exitTime > 2000) {
                        MyApp.toast(MyApp.getResString(R.string.dont_click_out));
                        exitTime = System.currentTimeMillis();
                    } else {
                        MyApp.isProgramExit = true;
                        finish();
                    }
                }
            } else {
                ConstData.showAppLeaveDialog(this);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private long exitTime = 0;

    /**
     * Does nothing before any instance exists. Counts below 1 hide the badge.
     */
    public static void shopcart_tip(int num) {
        if (mAct != null) {
            if (num < 1) {
                mAct.hide(foot_menus.findViewById(R.id.footmenu_shopcart_tip_num));
            } else {
                mAct.show(foot_menus.findViewById(R.id.footmenu_shopcart_tip_num));
                // Caps the displayed count, so 150 shows as 99.
                num = num > 99 ? 99 : num;
                mAct.set_text(foot_menus.findViewById(R.id.footmenu_shopcart_tip_num), "" + num);
            }
        }
    }

    /**
     * Shows the small tip when the stored unread count for the current user id, parsed with a
     * default of 0, is above zero. Otherwise it hides the tip.
     */
    public static void message_ico() {
        if (Str.to_i(MyApp.getStoredValue("message_unread_count_" + MyApp.user.user_id(), "0")) > 0) {
            mAct.show(R.id.action_tip_small);
        } else {
            mAct.hide(R.id.action_tip_small);
        }
    }

    /**
     * Closes any overlay, cancels show_reg_tip if it is set, and releases the OAuth helper created
     * in create.
     */
    @Override
    public void ondestroy() {
        if (maskDialog != null) {
            maskDialog.dismiss();
            maskDialog = null;
        }
        if (show_reg_tip != null) {
            show_reg_tip.cancel();
        }
        oauthLogin.destroy();

    }

    /**
     * First of a four-step chain. Each step's view calls the next step, and buildDialog swaps the
     * content of the shared maskDialog, so the steps replace one another inside one dialog.
     */
    public void newUserDialog_1(Context mContext) {
        View view = View.inflate(mContext, R.layout.app_main_dialog, null);
        View next = view.findViewById(R.id.bu_next);
        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                newUserDialog_2(Main.this);
            }
        });

        // Only the y end value differs: the arrow slides down by half its own height and back,
        // each way taking 500 ms, without end.
        TranslateAnimation mHiddenAction = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        mHiddenAction.setDuration(500);
        mHiddenAction.setRepeatCount(Animation.INFINITE);
        mHiddenAction.setRepeatMode(Animation.REVERSE);
        view.findViewById(R.id.dialog_arrow).setAnimation(mHiddenAction);

        // buildDialog takes the height ratio before the width ratio, so this is 60% of the display
        // height and 80% of its width.
        buildDialog(view, 0.6f, 0.8f);

    }

    public void newUserDialog_2(Context mContext) {
        DialogMainView2 dialogMainView2 = new DialogMainView2(mContext);
        dialogMainView2.setIchangeDialogListener(new DialogMainView2.IchangeDialog() {
            @Override
            public void onclickChange() {
                newUserDialog_3(Main.this);
            }
        });
        buildDialog(dialogMainView2, 0.6f, 0.8f);
    }

    protected void newUserDialog_3(Context mContext) {
        View view = new DialogMainView3_per(this) {
            @Override
            public void changeDialog() {
                newUserDialog_4(Main.this);
            }
        };

        buildDialog(view, 0.6f, 0.8f);

    }

    protected void newUserDialog_4(Context mContext) {
        View view = new DialogMainView4_percent(mContext) {
            @Override
            public void dismissDialog() {
                if (maskDialog != null) {
                    maskDialog.dismiss();
                }
            }
        };
        buildDialog(view, 0.6f, 0.8f);
    }

    /**
     * Reuses maskDialog when one exists, and otherwise creates a non-cancelable one. The content
     * is replaced, then the window is sized after show as a fraction of the display. Example with
     * height 0.6 and width 0.8 on 1080×1920: 1152 high and 864 wide, truncated by the int cast.
     */
    private void buildDialog(View contentView, float height, float width) {

        if (maskDialog == null) {
            maskDialog = new Pdialog(this, R.style.CustomProgressDialog);
            maskDialog.setCancelable(false);
        }
        maskDialog.setContentView(contentView);
        Window alertWindow = maskDialog.getWindow();
        // Sizing follows show, and setAttributes then applies the new size to the visible window.
        maskDialog.show();

        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lParams = alertWindow.getAttributes();
        lParams.height = (int) (display.getHeight() * height);
        lParams.width = (int) (display.getWidth() * width);
        alertWindow.setAttributes(lParams);

    }


    /**
     * Gift dialog at the top of the screen showing the current balance. Its buy button dismisses
     * it and opens create_mask_register_2_2 for the prize tied to gift_goods_id. The underlined
     * close text only dismisses it.
     */
    public void create_mask_register_2(Context context) {
        final Pdialog custom_dialog = new Pdialog(context, R.style.CustomProgressDialog);
        custom_dialog.setContentView(R.layout.dialog_mask_register_2_1);
        WindowManager.LayoutParams attributes = custom_dialog.getWindow().getAttributes();
        attributes.gravity = Gravity.TOP;
        custom_dialog.setCancelable(false);

        set_text(custom_dialog.findViewById(R.id.tv_mask_balance), MyApp.getResString(R.string.qiangbi) + MyApp.user.str("balance"));
        custom_dialog.findViewById(R.id.btn_buy).setOnClickListener(new PclickListener(custom_dialog) {
            @Override
            public void onclick() {
                ((Pdialog) params[0]).dismiss();
                create_mask_register_2_2(mAct);
            }
        });

        TextView tv_colse = (TextView) custom_dialog.findViewById(R.id.tv_colse);
        tv_colse.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        tv_colse.setOnClickListener(new PclickListener(custom_dialog) {
            @Override
            public void onclick() {
                ((Pdialog) params[0]).dismiss();
            }
        });
        // Back presses go through the shared counters described at back_count_c. Other keys are
        // left to the default handling.
        custom_dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    back_count_c++;
                    if (back_count_c >= back_count_all) {
                        dialog.dismiss();
                        return true;
                    } else {
                        return false;
                    }
                }
                return false;
            }
        });
        custom_dialog.show_center(mActivity);
    }

    /**
     * Full-screen dialog that loads the prize for gift_goods_id and offers to buy one share of it.
     * It is shown at once. Prize info and the bottom tip become visible only after a code 0
     * response. Any other code shows an error toast and closes the dialog.
     */
    public void create_mask_register_2_2(Context context) {
        final Pdialog custom_dialog = new Pdialog(context, R.style.CustomProgressDialog);
        custom_dialog.setContentView(R.layout.dialog_mask_register_2_2);
        WindowManager.LayoutParams attributes = custom_dialog.getWindow().getAttributes();
        attributes.gravity = Gravity.FILL;
        custom_dialog.setCancelable(false);
        //获取 prize 信息
        new Pthread() {
            @Override
            public void run() {
                // This uses the goods id that a registration stored, taken by onstart.
                String result = MyApp.http_get("/prize/prize_detail_by_goods_id?goods_id=" + gift_goods_id);
                MyApp.ui_handler.post(new Prunnable(result) {
                    @Override
                    public void run() {
                        // Built from the prize data: the title with its period prefix, a
                        // thumbnail, a progress bar, the total and remaining counts, and a buy
                        // handler.
                        Json ret = Json.parse("" + params[0]);
                        if (ret.num("code") == 0) {
                            ret = ret.json_ok("data");
                            TextView tv_prize_title = (TextView) custom_dialog.findViewById(R.id.tv_prize_title);

                            String noPhase = MyApp.getResString(R.string.no_phase, ret.str("peroid"));

                            String prize_title = noPhase + " " + ret.str("title");
                            Utils.showPrizeTitle(tv_prize_title, noPhase, prize_title);

                            ImageView prize_img = (ImageView) custom_dialog.findViewById(R.id.prize_img);
                            Pfile.showImage(mAct, R.drawable.loading_2, ret.str("thumb_home"), prize_img);
                            ProgressBar pro_buy = (ProgressBar) custom_dialog.findViewById(R.id.pro_buy_count);

                            // price is the total needed and count_buyed the amount already bought.
                            // Progress is clamped to 0 to 100 and uses integer division: 37 bought
                            // of 120 gives 3700 / 120 = 30.
                            int znum = ret.num("price");
                            int cnum = ret.num("count_buyed");

                            if (znum <= cnum) {
                                pro_buy.setProgress(100);
                            } else if (cnum <= 0) {
                                pro_buy.setProgress(0);
                            } else {
                                int progress = (cnum * 100) / znum;
                                pro_buy.setProgress(progress);
                            }

                            set_text(custom_dialog.findViewById(R.id.tv_buy_all_count), ret.str("price"));//总需
                            set_text(custom_dialog.findViewById(R.id.layout_buy_surplus_count), ret.str("count_else"));
                            // The cart string is goods_id|prize_id|1. It goes to /shopcart/buy
                            // with bonus_id 0, and the success page is told order_buy_count 1.
                            final String buy_info = ret.num("goods_id") + "|" + ret.num("prize_id") + "|1";

                            custom_dialog.findViewById(R.id.btn_buy).setOnClickListener(new PclickListener(buy_info) {
                                @Override
                                public void onclick() {
                                    OtherSDK.event(mAct, "handselmoney_success", null);

                                    dialog_loading(MyApp.getResString(R.string.submiting_now), false);
                                    // A loading dialog is shown before the request, and the
                                    // response handler below hides it before checking the code.
                                    new Pthread(params[0]) {
                                        @Override
                                        public void run() {
                                            String result = MyApp.http("/shopcart/buy", Json.parse("string:" + params[0], "bonus_id:0"));
                                            MyApp.ui_handler.post(new Prunnable(result) {
                                                @Override
                                                public void run() {
                                                    dialog_hide();
                                                    Json ret = Json.parse("" + params[0]);
                                                    // Code 0 closes this dialog and opens BuySuccessTip
                                                    // with the returned query_key. Code 2 shows the
                                                    // server message or a fallback string. Code -111
                                                    // routes to login. Any other code shows the server
                                                    // message or a server-busy string.
                                                    if (ret.num("code") == 0) {
                                                        custom_dialog.dismiss();
                                                        start_activity(BuySuccessTip.class, Json.parse("query_key:" + ret.str("query_key"), "order_buy_count:" + 1));
                                                    } else if (ret.num("code") == 2) {
                                                        MyApp.toast(ret.str("msg", MyApp.getResString(R.string.your_qiangbi_bz_please_pay)));
                                                    } else if (ret.num("code") == -111) {
                                                        ConstData.login(mAct);
                                                    } else {
                                                        MyApp.toast(ret.str("msg", MyApp.getResString(R.string.server_busy)));
                                                    }
                                                }
                                            });

                                        }
                                    };
                                }
                            });
                            show(custom_dialog.findViewById(R.id.layout_prize_info));
                            show(custom_dialog.findViewById(R.id.layout_bottom_tip));
                        } else {
                            MyApp.toast(MyApp.getResString(R.string.get_data_error));
                            custom_dialog.dismiss();
                        }
                    }
                });

            }
        };

        custom_dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    back_count_c++;
                    if (back_count_c >= back_count_all) {
                        dialog.dismiss();
                        return true;
                    } else {
                        return false;
                    }
                }
                return false;
            }
        });

        custom_dialog.show_center(mActivity);
    }


    /**
     * Stores the logged-in user before the cart sync and app_config run, so both run after the new
     * user is in place. It then moves the pager to page 4, the user page. Flags in MyApp tell
     * other screens to reload the user center and that the overlay's social login succeeded.
     */
    public void login_ok(Json data, boolean has_register, String goods_id) {
        MyApp.ag_load_user_center = true;
        MyApp.is_finish_from_activity = false;
        User.set_user(data);
        MyApp.main_mask_otherlogin_success = true;
        ShoppingCartFragment.sync_shopcart_data();
        viewPager.setCurrentItem(4);
        MyApp.app_config();
        // A registration stores the goods id for the follow-up prize dialog. It also sets
        // is_from_register, which makes the next onstart select the user tab.
        if (has_register) {
            MyApp.register_result_goods_id = goods_id;
            MyApp.is_from_register = true;

            MyApp.toast(MyApp.getResString(R.string.register_success));
        } else {
            MyApp.toast(MyApp.getResString(R.string.login_success));
        }
    }
}
