/*
 * Gathers app-wide constants and static helpers: analytics event names, the user-center menu
 * definition, email-suffix patterns, a leave-app feedback dialog, navigation shortcuts and
 * user-level display lookups. Each navigation helper builds an Intent and starts an activity. It
 * either targets a native screen with ids as string or int extras, or targets the Web activity
 * with a "title" and a "web_url" extra; that URL is usually a site-relative path and occasionally
 * an absolute one built from the server API base. The default menu is built once when the class
 * loads, and get_user_menu_items prefers a cached list over it. The class keeps no per-instance
 * state, so callers only need to supply a Context or Activity.
 */
package net.us.goldrushgo.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentenix.Json;
import com.rentenix.PclickListener;
import com.rentenix.Pthread;
import com.rentenix.Str;

import java.util.HashMap;
import java.util.Map;

import net.us.goldrushgo.R;
import net.us.goldrushgo.activity.PrizeDetail;
import net.us.goldrushgo.activity.PrizeList;
import net.us.goldrushgo.activity.PrizeLottery;
import net.us.goldrushgo.activity.ShowPrize;
import net.us.goldrushgo.activity.ShowPrizeDetail;
import net.us.goldrushgo.activity.UserAddressList;
import net.us.goldrushgo.activity.UserBuyHistory;
import net.us.goldrushgo.activity.UserOther;
import net.us.goldrushgo.activity.UserSetup;
import net.us.goldrushgo.activity.UserSignIn;
import net.us.goldrushgo.activity.Web;
import net.us.goldrushgo.widget.Pdialog;

public class ConstData {

    /**
     * Event names passed as the event key to OtherSDK.event, as the exit-feedback dialog below
     * does. The value is the string that gets reported, so renaming a constant is harmless but
     * editing its value changes what the reporting side receives.
     */
    public static interface Event {
        // 1
        public static final String START_TIME = "START_TIME";
        /**
         * Group 1 covers app launch, download outcome and activation.
         */
        public static final String OPEN_APP = "OPEN_APP";
        public static final String DOWN_SUCCESS = "DOWN_SUCCESS";
        public static final String DOWN_FAIL = "DOWN_FAIL";
        public static final String ACTIVE = "ACTIVE";

        // 2
        public static final String TAB_HOME_CLICK = "TAB_HOME_CLICK";
        /**
         * Group 2 covers taps on the main tabs; the two tabs below are kept in the same group.
         */
        public static final String TAB_REGISTER_CLICK = "TAB_REGISTER_CLICK";
        public static final String TAB_LOGIN_CLICK = "TAB_LOGIN_CLICK";
        public static final String TAB_FIND_CLICK = "TAB_FIND_CLICK";
        public static final String TAB_ANNOUNCE_CLICK = "TAB_ANNOUNCE_CLICK";

        public static final String TAB_SHOPCART_CLICK = "TAB_SHOPCART_CLICK";
        public static final String TAB_USERCENTER_CLICK = "TAB_USERCENTER_CLICK";

        // 3
        public static final String FACEBOOK_LOGIN_CLICK = "FACEBOOK_LOGIN_CLICK";
        /**
         * Group 3 pairs a click, success and failure name for each social login provider; the
         * generic "other" provider has click and success names but no failure name.
         */
        public static final String FACEBOOK_LOGIN_SUCCESS = "FACEBOOK_LOGIN_SUCCESS";
        public static final String FACEBOOK_LOGIN_FAILED = "FACEBOOK_LOGIN_FAILED";
        public static final String GOOGLE_LOGIN_CLICK = "GOOGLE_LOGIN_CLICK";
        public static final String GOOGLE_LOGIN_SUCCESS = "GOOGLE_LOGIN_SUCCESS";
        public static final String GOOGLE_LOGIN_FAILED = "GOOGLE_LOGIN_FAILED";
        public static final String INSTAGRAM_LOGIN_CLICK = "INSTAGRAM_LOGIN_CLICK";
        public static final String INSTAGRAM_LOGIN_SUCCESS = "INSTAGRAM_LOGIN_SUCCESS";
        public static final String INSTAGRAM_LOGIN_FAILED = "INSTAGRAM_LOGIN_FAILED";
        public static final String TWITTER_LOGIN_CLICK = "TWITTER_LOGIN_CLICK";
        public static final String TWITTER_LOGIN_SUCCESS = "TWITTER_LOGIN_SUCCESS";
        public static final String TWITTER_LOGIN_FAILED = "TWITTER_LOGIN_FAILED";
        public static final String OTHER_LOGIN_CLICK = "OTHER_LOGIN_CLICK";
        public static final String OTHER_LOGIN_SUCCESS = "OTHER_LOGIN_SUCCESS";

        // 4
        public static final String HOME_ANNOUNCED_PRIZE_CLICK = "HOME_ANNOUNCED_PRIZE_CLICK";
        public static final String HOME_NOT_ANNOUNCED_PRIZE_CLICK = "HOME_NOT_ANNUNCED_PRIZE_CLICK";
        public static final String HOME_SERVICE_CLICK = "HOME_SERVICE_CLICK";
        public static final String HOME_SERVICE_DOUBLE_CLICK = "HOME_SERVICE_DOUBLE_CLICK";
        public static final String HOME_TEN_CLICK ="HOME_TEN_CLICK";
        public static final String HOME_SHARE_CLICK = "HOME_SHARE_CLICK";
        public static final String HOME_RED_PACK_CLICK = "HOME_RED_PACK_CLICK";


        // 5
        public static final String HOME_BANNER_CLICK = "HOME_BANNER_CLICK";
        /**
         * Group 5 covers home banner and list navigation, including a banner that leads straight
         * into a prize detail screen.
         */
        public static final String HOME_PRIZE_LIST_CLICK = "HOME_PRIZE_LIST_CLICK";
        public static final String HOME_BANNER_TO_PRIZE_DETAIL = "HOME_BANNER_TO_PRIZE_DETAIL";
        public static final String HOME_BOTTOM_TAB_CLICK = "HOME_BOTTOM_TAB_CLICK";

        // 6
        public static final String RECHARGE_SUCCESS = "RECHARGE_SUCCESS";
        /**
         * Group 6 holds level-style names, which are likely sent with a level value in the event's
         * parameter map.
         */
        public static final String RECHARGE_LEVEL = "RECHARGE_LEVEL";
        public static final String PRIZE_LEVEL = "PRIZE_LEVEL";

        // 7
        public static final String PRIZE_TO_LOGIN = "PRIZE_TO_LOGIN";
        /**
         * Groups 7 and 9 name funnel steps by chaining each stage onto the previous one, so each
         * longer name marks a later step of the same path.
         */
        public static final String PRIZE_TO_LOGIN_TO_REGISTER = "PRIZE_TO_LOGIN_TO_REGISTER";
        public static final String PRIZE_TO_LOGIN_TO_REGISTER_TO_SUCCESS = "PRIZE_TO_LOGIN_TO_REGISTER_TO_SUCCESS";

        // 8
        public static final String FOUND_ITEM = "FOUND_ITEM";
        public static final String CHANGE_ID = "CHANGE_ID";

        // 9
        public static final String HOME_RED_PACKAGE_TO_REGISTER_SUCCESS = "HOME_RED_PACKAGE_TO_REGISTER_SUCCESS";
        public static final String HOME_RED_PACKAGE_TO_REGISTER_SUCCESS_TO_RECHARGE = "HOME_RED_PACKAGE_TO_REGISTER_SUCCESS_TO_RECHARGE";
        public static final String HOME_RED_PACKAGE_TO_REGISTER_SUCCESS_TO_RECHARGE_SUCCESS = "HOME_RED_PACKAGE_TO_REGISTER_SUCCESS_TO_RECHARGE_SUCCESS";

        // 10 页面show
        public static final String LOGIN_PAGE_SHOW = "LOGIN_PAGE_SHOW";
        public static final String FORGET_PASSWORD_CLICK = "FORGET_PASSWORD_CLICK";
        public static final String LOGIN_CLICK = "LOGIN_CLICK";
        /**
         * Login email-check results are reported as separate success and failure names rather than
         * as one event with a status parameter.
         */
        public static final String LOGIN_EMAIL_CHECK_SUCCESS = "LOGIN_EMAIL_CHECK_SUCCESS";
        public static final String LOGIN_EMAIL_CHECK_FAIL = "LOGIN_EMAIL_CHECK_FAIL";

        // 11
        public static final String REGISTER_CLICK = "REGISTER_CLICK";
        public static final String REGISTER_EMAIL_CHECK_FAIL = "REGISTER_EMAIL_CHECK_FAIL";
        public static final String REGISTER_EMAIL_CHECK_SUCCESS = "REIGSTER_EMAIL_CHECK_SUCCESS";
        public static final String REGISTER_SUCCESS = "REGISTER_SUCCESS";

        // 12
        public static final String GOODS_DETAIL_PAGE_SHOW = "GOODS_DETAIL_PAGE_SHOW";
        public static final String PRIZE_DETAIL_BUY_CLICK = "PRIZE_DETAIL_BUY_CLICK";
        public static final String PRIZE_DETAIL_GOTO = "PRIZE_DETAIL_GOTO";
        public static final String SHOPCAR_PAGE_SHOW = "SHOPCAR_PAGE_SHOW";
        public static final String SHOPPING_CAR_BUY_ALL_CLICK = "SHOPPING_CAR_BUY_ALL_CLICK"; // 确认购买
        public static final String FOUND_PAGE_SHOW = "FOUND_PAGE_SHOW";
        public static final String USER_PAGE_SHOW = "USER_PAGE_SHOW";
        public static final String RECHARGE_PAGE_SHOW = "RECHARGE_PAGE_SHOW";
        public static final String RECHARGE_SUBMIT_CLICK = "RECHARGE_SUBMIT_CLICK";
        public static final String ANNOUNCED_PAGE_SHOW = "ANNOUNCED_PAGE_SHOW";
        //13
        public static final String MESSAGE_CENTER="MESSAGE_CENTER";
        public static final String SERVICE_CENTER="SERVICE_CENTER";

        //14
        public static final String SHOW_WELCOME="SHOW_WELCOME";
        public static final String WELCOME_CLICK="WELCOME_CLICK";
        public static final String WELCOME_REGISTER="WELCOME_REGISTER";
        public static final String WELCOME_REGISTER_RECHARGE="WELCOME_REGISTER_RECHARGE";
        public static final String WELCOME_REGISTER_RECHARGE_SUCCESS="WELCOME_REGISTER_RECHARGE_SUCCESS";
        public static final String WELCOME_REGISTER_SUCCESS="WELCOME_REGISTER_SUCCESS";

        //15 主页面遮罩
        public static final String MASK_TO_REGISTER_SUCCESS="MASK_TO_REGISTER_SUCCESS";
        public static final String MASK_TO_REGISTER_SUCCESS_TO_RECHARGE="MASK_TO_REGISTER_SUCCESS_TO_RECHARGE";
        public static final String MASK_TO_REGISTER_SUCCESS_TO_RECHARGE_SUCCESS="MASK_TO_REGISTER_SUCCESS_TO_RECHARGE_SUCCESS";

        //16更新
        public static final String UPDATE_DIALOG="UPDATE_DIALOG";
        public static final String UPDATE_CANCEL="UPDATE_CANCEL";
        public static final String UPDATE_OK="UPDATE_OK";
        public static final String UPDATE_SUCCESS="UPDATE_SUCCESS";
        public static final String UPDATE_FAIL="UPDATE_FAIL";
        /**
         * The forced-update names mirror the optional update path, with their own success and
         * failure names so both flows can be counted apart.
         */
        public static final String UPDATE_FORCE="UPDATE_FORCE";
        public static final String UPDATE_FORCE_SUCCESS="UPDATE_FORCE_SUCCESS";
        public static final String UPDATE_FORCE_FAIL="UPDATE_FORCE_FAIL";


        //20 切换语言
        public static final String CHANGE_LANGUAGE="CHANGE_LANGUAGE";
        //20 切换中文
        public static final String CHANGE_ZH="CHANGE_ZH";
        //19 主页面遮罩
        public static final String MAIN_MASK_SHOW = "MAIN_MASK_SHOW";
        public static final String MAIN_MASK_ACTION_CLICK ="MAIN_MASK_ACTION_CLICK";
        public static final String MAIN_MASK_CLOSE="MAIN_MASK_CLOSE";
        public static final String MAIN_NAV_MENU = "MAIN_NAV_MENU";

        //20 切換语言
        public static final String LANGUAGE_SETTING="LANGUAGE_SWITCH";

        //21 退出应用反馈
        public static final String SHOWED_EXIT_APP_FEED_BACK="SHOWED_EXIT_APP_FEED_BACK";
        /**
         * These three names are the ones the leave-app dialog below reports; each is sent with an
         * "exit_app_feed_back" entry of "showed", "submitted" or "closed".
         */
        public static final String SUBMITTED_EXIT_APP_FEED_BACK="SUBMITTED_EXIT_APP_FEED_BACK";
        public static final String CLOSED_EXIT_APP_FEED_BACK="CLOSED_EXIT_APP_FEED_BACK";

        //全部开奖点击
        public static final String ALL_ANNOUNCED_CLICK="ALL_ANNOUNCED_CLICK";

        //开奖商品点击
        public static final String ANNOUNCED_PRIZE_CLICK="ANNOUNCED_PRIZE_CLICK";

        //开奖商品详情
        public static final String ANNOUNCED_DETAIL_SHOW="ANNOUNCED_DETAIL_SHOW";

        //充值点击
        public static final String USER_RECHARGE_CLICK="USER_RECHARGE_CLICK";

        //登录点击统计
        public static final String USER_LOGIN_CLICK="USER_LOGIN_CLICK";

        //服务条款点击
        public static final String SERVER_PROTOCOL_CLICK="SERVER_PROTOCOL_CLICK";

        //注册下一步点击
        public static final String REGISTER_NEXT_CLICK ="REGISTER_NEXT_CLICK";
    }


    /**
     * Returns the user-center menu as parsed JSON, using a server-provided list cached under a key
     * when one exists. For a logged-in user the key is "menu_items_" plus the user id, so each
     * account has its own cache entry. A logged-out user reads the shared "menu_items" key.
     */
    public static Object[] get_user_menu_items() {
        Object[] menu_items = null;
        if (User.isLogin()) {
            menu_items = Json.parse_arr(MyApp.get_cache("menu_items_" + MyApp.user.user_id()));
            // A missing cache entry, a failed parse and an empty array are all treated the same
            // way and fall back to the built-in list.
            if (null == menu_items || menu_items.length <= 0) {
                // The logged-in fallback returns the shared static array itself, so a caller that
                // modifies it changes the default for later calls.
                menu_items = user_menu_items;
            }
        } else {
            menu_items = Json.parse_arr(MyApp.get_cache("menu_items"));
            if (null == menu_items || menu_items.length <= 0) {
                MyApp.log("user_menu_items:" + (user_menu_items != null));
                MyApp.log("items_count:" + user_menu_items.length);
                // The logged-out fallback copies the first two top-level elements into a new outer
                // array; in the default list those are its two groups, so the caller gets a fresh
                // outer array that still references the same group entries.
                Object[] items = new Object[2];
                items[0] = user_menu_items[0];
                items[1] = user_menu_items[1];
                menu_items = items;
            }
        }
        return menu_items;
    }

    /**
     * Default menu: a JSON array of two groups, each holding item objects with an icon resource
     * id, a localized title, and either an activity name or a "url". This field is declared before
     * the static block on purpose; Java runs static initializers in source order, so moving the
     * block above this line would let the "= null" overwrite the parsed list.
     */
    public static Object[] user_menu_items = null;
    static {
        // The JSON is assembled by string concatenation when the class loads. Drawable ids are
        // spliced in as bare numbers, and localized titles are spliced in quoted but unescaped, so
        // a title containing a double quote or backslash would change the JSON structure. Titles
        // are resolved once, in whatever language is active at class load, and are not refreshed
        // later.
        user_menu_items = Json.parse_arr(""
                + "[[{\"ico\":" + R.drawable.list_control_item_ico_check_list + ", "
                + "\"title\":\"" + MyApp.getResString(R.string.zj_list) + "\", "
                + "\"require_login\":true, "
                + "\"activity\":\"UserWinHistory\"}, "
                + "{\"ico\":" + R.drawable.list_control_item_ico_show_prize + ", "
                + "\"title\":\"" + MyApp.getResString(R.string.my_shaidan) + "\", "
                + "\"require_login\":true, "
                + "\"activity\":\"UserShowPrize\"}, "
                + "{\"ico\":" + R.drawable.list_control_item_ico_address_manage + ", "
                + "\"title\":\"" + MyApp.getResString(R.string.sh_address_mh) + "\", "
                + "\"require_login\":true, "
                + "\"activity\":\"UserAddressList\"}],"
                + "[{\"ico\":" + R.drawable.list_control_item_ico_user_message + ", "
                + "\"title\":\"" + MyApp.getResString(R.string.my_message) + "\", "
                + "\"require_login\":true, \"activity\":\"Messages\"},"
                + "{\"ico\":" + R.drawable.list_control_item_ico_contact_kf + ", "
                + "\"title\":\"" + MyApp.getResString(R.string.kefu_center) + "\", "
                + "\"url\":\"/customer_service_center.html\"}]]");
    }



    /**
     * Email completion patterns; each is a format string whose %1$s is replaced by the typed
     * prefix, which must already end in "@" because the pattern adds only the domain. For example,
     * String.format(EMAIL[0], "abc@") yields "abc@" followed by the first domain.
     */
    public static final String[] EMAIL = {"%1$sgmail.com",
            "%1$shotmail.com", "%1$sfoxmail.com", "%1$syahoo.cn",
            "%1$sqq.com", "%1$syeah.net", "%1$s163.com", "%1$s126.com",
            "%1$s139.com", "%1$ssina.com", "%1$ssohu.com",
            "%1$svip.qq.com", "%1$svip.sina.com"};


    /**
     * Shows the feedback dialog offered when the user leaves the app, and reports that it was
     * shown. Both closing and submitting finish the given activity and store the same cache
     * marker. A submitted text is also sent to the feedback endpoint. Sizes are all proportional
     * to the screen, computed with getSize.
     */
    public static void showAppLeaveDialog(final Activity activity){
        // 上报事件
        Map<String, String> map = new HashMap<String, String>();
        map.put("exit_app_feed_back", "showed");
        OtherSDK.event(activity.getApplicationContext(), ConstData.Event.SHOWED_EXIT_APP_FEED_BACK, map);

        final Pdialog pdialog = new Pdialog(activity, R.style.CustomProgressDialog);

        pdialog.setCancelable(true);
        pdialog.setCanceledOnTouchOutside(true);
        pdialog.setContentView(R.layout.app_leave_feedback);
        WindowManager.LayoutParams lp = pdialog.getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        // The dialog takes 80% of the screen width and 70% of its height; on a 1080x1920 screen
        // that gives width 864 and height 1344.
        int width = getSize(MyApp.screen_width, 0.8f);
        int height = getSize(MyApp.screen_height, 0.7f);
        lp.width = width;
        lp.height = height;

        LinearLayout content = (LinearLayout) pdialog.findViewById(R.id.dialog_feedback_content);
        LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams) content.getLayoutParams();
        // Inner margins scale with the dialog: with height 1344 the top margin is 269, and with
        // width 864 the left, right and bottom margins are each 86. The bottom margin is taken
        // from the width, not the height.
        contentParams.topMargin = getSize(height, 0.2f);
        contentParams.leftMargin = getSize(width, 0.1f);
        contentParams.rightMargin = getSize(width, 0.1f);
        contentParams.bottomMargin = getSize(width, 0.1f);
        content.setLayoutParams(contentParams);

        TextView des = (TextView) pdialog.findViewById(R.id.app_leave_dialog_des);
        LinearLayout.LayoutParams desParams = (LinearLayout.LayoutParams) des.getLayoutParams();
        desParams.topMargin = getSize(height, 0.02f);
        des.setLayoutParams(desParams);

        View line = pdialog.findViewById(R.id.line);
        LinearLayout.LayoutParams lineParams = (LinearLayout.LayoutParams) line.getLayoutParams();
        // The separator line, subtitle and input field each receive a top margin of 3% of the
        // dialog height (40 for height 1344) on their existing params objects.
        lineParams.topMargin = getSize(height, 0.03f);

        TextView title = (TextView) pdialog.findViewById(R.id.app_leave_dialog_sub_title);
        LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) title.getLayoutParams();
        titleParams.topMargin = getSize(height, 0.03f);

        final EditText feedbackInput = (EditText) pdialog.findViewById(R.id.app_leave_dialog_content);
        LinearLayout.LayoutParams feedbackParams = (LinearLayout.LayoutParams) feedbackInput.getLayoutParams();
        feedbackParams.topMargin = getSize(height, 0.03f);

        RelativeLayout rl = (RelativeLayout) pdialog.findViewById(R.id.layout_btn_control);
        LinearLayout.LayoutParams rlParams = (LinearLayout.LayoutParams) rl.getLayoutParams();
        // The button row is 10% of the dialog height tall, for example 134 for height 1344.
        rlParams.height = getSize(height, 0.1f);
        rlParams.topMargin = getSize(height, 0.03f);
        rl.setLayoutParams(rlParams);

        View btnClose = pdialog.findViewById(R.id.btn_close);
        // Closing dismisses the dialog and reports "closed". It stores "1" under the MD5 of
        // "showFirstFeedback", the same marker the submit path writes. It then sets the global
        // exit flag before finishing the activity, so other code can tell this finish is an app
        // exit.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pdialog != null){
                    pdialog.dismiss();
                }

                // 上报日志
                Map<String, String> map = new HashMap<String, String>();
                map.put("exit_app_feed_back", "closed");
                MyApp.set_cache(Str.MD5("showFirstFeedback"), "1");
                OtherSDK.event(activity.getApplicationContext(), ConstData.Event.CLOSED_EXIT_APP_FEED_BACK, map);

                // The flag is set before finish() so that anything reacting to the activity
                // closing already sees it.
                MyApp.isProgramExit = true;
                //关闭应用
                activity.finish();
            }
        });



        Button btnSubmit = (Button) pdialog.findViewById(R.id.btn_submit);
        RelativeLayout.LayoutParams submitParams = (RelativeLayout.LayoutParams) btnSubmit.getLayoutParams();
        // The submit button is half the dialog width, for example 432 for width 864.
        submitParams.width = getSize(width, 0.5f);

        btnSubmit.setLayoutParams(submitParams);
        // Submitting requires non-blank text after trimming; whitespace-only input shows a prompt
        // and leaves the dialog open with nothing reported.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String txt= feedbackInput.getText().toString().trim();
                if(!Str.isEmpty(txt)){
                    // 上报日志
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("exit_app_feed_back", "submitted");
                    OtherSDK.event(activity.getApplicationContext(), ConstData.Event.SUBMITTED_EXIT_APP_FEED_BACK, map);


                    if(pdialog != null){
                        pdialog.dismiss();
                    }
                    // The toast, the cache marker and finishing the activity happen before the
                    // feedback request is created, so the user leaves right away whether or not
                    // the upload later succeeds.
                    if(activity != null){
                        MyApp.toast("Thank you for your feedback.");
                        MyApp.set_cache(Str.MD5("showFirstFeedback"), "1");
                        activity.finish();
                    }
                    // The trimmed text is passed to Pthread as its parameter and read back as
                    // params[0] inside run. It is posted to the feedback endpoint as "detail" with
                    // a fixed "fb_type" of 3.
                    new Pthread(txt) {
                        @Override
                        public void run() {
                            String content = "" + params[0];
                            MyApp.http("/other/feedback_add2", Json.parse("detail:" + content, "fb_type:3"));
                        }
                    };
                }else {
                    MyApp.toast("Please feedback your question.");
                }
            }
        });
        pdialog.show();
    }

    /**
     * Scales a pixel size by a ratio and rounds half up for non-negative inputs; for example, 1001
     * at 0.5 gives 500.5 + 0.5 = 501, and 864 at 0.1 gives 86.4 + 0.5, which truncates to 86.
     */
    private static int getSize(int src, float rate){
        return (int)(src * rate + 0.5f);
    }

    /**
     * Opens the sign-in screen with the default "login timed out or not logged in" message.
     */
    public static void login(Context context) {
        login(context, MyApp.getResString(R.string.login_timeout_or_no_login));
    }

    /**
     * A null or empty message skips the toast but still opens sign-in.
     */
    public static void login(Context context, String msg) {
        if (!Str.isEmpty(msg)) {
            MyApp.toast(msg);
        }
        Intent intent = new Intent(context, UserSignIn.class);
        context.startActivity(intent);
    }

    /**
     * Same as the two-argument form, but passes the caller's class name as the "from" extra so the
     * sign-in screen can tell where the request came from.
     */
    public static void login(Context context, String from_cls, String msg) {
        if (!Str.isEmpty(msg)) {
            MyApp.toast(msg);
        }
        Intent intent = new Intent(context, UserSignIn.class);
        intent.putExtra("from", from_cls);
        context.startActivity(intent);
    }

    /**
     * Resolves a short page key to a destination. The key "is_login" is first replaced by
     * "user_center" or "login" according to the current login state. "login" switches the target
     * to the native sign-in activity. Other known keys open Web with a title and a site-relative
     * page.
     */
    public static void page_to_old(Context context, String url) {
        Intent intent = new Intent(context, Web.class);
        if ("is_login".equals(url)) {
            if (User.isLogin()) {
                url = "user_center";
            } else {
                url = "login";
            }
        }
        String title = "";
        String web_url = "";
        // An unrecognised key leaves title and web_url empty, but the Web activity is still
        // started with those empty extras.
        if (url.equals("login")) {
            title = MyApp.getResString(R.string.login);
            web_url = "/auth_login.html";
            intent.setClass(context, UserSignIn.class);
        } else if (url.equals("user_center")) {
            title = MyApp.getResString(R.string.user_center);
            web_url = "/accounts_center.html";
            // Only the user-center page asks the web screen to fetch user info, passed as the
            // string "true" rather than a boolean.
            intent.putExtra("is_get_userinfo", "true");
        } else if (url.equals("order_buys")) {
            title = MyApp.getResString(R.string.duobao_list);
            web_url = "/buy_history.html";
        }
        intent.putExtra("title", title);
        intent.putExtra("web_url", web_url);
        context.startActivity(intent);
    }

    /**
     * Opens the native prize list. A category_id starting with "search:" becomes a search: for
     * example, "search:ring" sets search_key to "ring" and replaces the caller's title with the
     * localized search title. category_id must not be null, because startsWith is called before
     * the emptiness check.
     */
    public static void prize_list(Context context, String title, String category_id) {
        Intent intent = new Intent(context, PrizeList.class);
        if (category_id.startsWith("search:")) {
            title = MyApp.getResString(R.string.prize_search);
            intent.putExtra("search_key", category_id.substring(7));
        } else if (!Str.isEmpty(category_id)) {
            intent.putExtra("category_id", category_id);
        }
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    /**
     * Web-page equivalent of prize_list. It encodes the same choices as query parameters; for
     * example, "search:ring" gives "/prize_list.html?key=search&search=ring". The search text is
     * appended without URL encoding.
     */
    public static void prize_list_bak(Context context, String title, String category_id) {
        Intent intent = new Intent(context, Web.class);
        String web_url = "/prize_list.html";
        if (category_id.startsWith("search:")) {
            title = MyApp.getResString(R.string.product_search);
            web_url += "?key=search&search=" + category_id.substring(7);
        } else if (!Str.isEmpty(category_id)) {
            web_url += "?category_id=" + category_id;
        }
        intent.putExtra("title", title);
        intent.putExtra("web_url", web_url);
        context.startActivity(intent);
    }

    /**
     * Attaches a PclickListener built from the context and URL to the view; a null view is
     * ignored. The overridden onclick is empty, so whatever a click does is left to PclickListener
     * itself.
     */
    public static void onclick_page_to_old(Context context, View view, String url) {
        if (view != null) {
            view.setOnClickListener(new PclickListener(context, url) {
                @Override
                public void onclick() {}
            });
        }
    }

    /**
     * Web-page variant of the other-user center, with the user id placed in the page's query
     * string.
     */
    public static void page_to_other_user_center_bak(Context context, String user_id) {
        Intent intent = new Intent(context, Web.class);
        intent.putExtra("title", MyApp.getResString(R.string.ta_user_center));
        intent.putExtra("web_url", "/other_center.html?user_id=" + user_id);
        context.startActivity(intent);
    }

    public static void page_to_other_user_center(Context context, String user_id) {
        Intent intent = new Intent(context, UserOther.class);
        intent.putExtra("user_id", user_id);
        context.startActivity(intent);
    }

    /**
     * Same as the two-argument form, plus an int "index" extra that the other-user screen can use
     * to pick its initial tab or section.
     */
    public static void page_to_other_user_center(Context context, String user_id, int show_prize) {
        Intent intent = new Intent(context, UserOther.class);
        intent.putExtra("user_id", user_id);
        intent.putExtra("index", show_prize);
        context.startActivity(intent);
    }

    public static void page_to_prize_address_confirm_notice(Context context) {
        Intent intent = new Intent(context, Web.class);
        intent.putExtra("title", "webtitle");
        intent.putExtra("web_url", "/track_none.html");
        context.startActivity(intent);
    }

    public static void page_to_show_prize(Context context, String show_prize_id) {
        Intent intent = new Intent(context, ShowPrizeDetail.class);
        intent.putExtra("show_prize_id", show_prize_id);
        context.startActivity(intent);
    }

    public static void page_to_exchange(Context context) {
        Intent intent = new Intent(context, Web.class);
        intent.putExtra("title", MyApp.getResString(R.string.free_money));
        intent.putExtra("web_url", "/points_center.html");
        intent.putExtra("has_integral", true);
        context.startActivity(intent);
    }

    public static void integral_rule(Context context) {
        Intent intent = new Intent(context, Web.class);
        intent.putExtra("title", MyApp.getResString(R.string.integral_rule));
        intent.putExtra("web_url", "/integral_rule.html");
        context.startActivity(intent);
    }

    public static void page_to_prize_by_prizeid(Context context, String gid) {
        Intent intent = new Intent(context, PrizeDetail.class);
        intent.putExtra("prize_id", gid);
        context.startActivity(intent);
    }

    /**
     * Opens prize detail with every non-empty key of params copied as a string extra, then adds
     * the int "curr_status". Because curr_status is put last, it replaces any "curr_status" entry
     * that came from params. A null params sends only the status.
     */
    public static void page_to_prize(Context context, int status, Json params) {
        Intent intent = new Intent(context, PrizeDetail.class);
        if (null != params) {
            String[] ks = params.key_names();
            for (int i = 0; i < ks.length; i++) {
                if (!Str.isEmpty(ks[i])) {
                    intent.putExtra(ks[i], params.str(ks[i]));
                }
            }
        }
        intent.putExtra("curr_status", status);
        context.startActivity(intent);
    }

    public static void page_to_prize_by_goods(Context context, String goods_id) {
        Intent intent = new Intent(context, PrizeDetail.class);
        intent.putExtra("goods_id", goods_id);
        context.startActivity(intent);
    }

    /**
     * Copies each non-empty key of extra into the intent as a string value; if either argument is
     * null nothing is copied. Keys whose name is empty are skipped.
     */
    private static void bindIntent(Intent intent, Json extra) {
        if (null != extra && null != intent) {
            String[] ks = extra.key_names();
            for (int i = 0; i < ks.length; i++) {
                if (!Str.isEmpty(ks[i])) {
                    intent.putExtra(ks[i], extra.str(ks[i]));
                }
            }
        }
    }

    public static void page_to_prize_bak(Context context, String gid) {
        Intent intent = new Intent(context, Web.class);
        intent.putExtra("title", MyApp.getResString(R.string.prize_detail));
        intent.putExtra("web_url", "/prize_detail.html?prize_id=" + gid);
        context.startActivity(intent);
    }

    public static void page_to_relationship(Context context) {
        Intent intent = new Intent(context, Web.class);
        intent.putExtra("title", "webtitle");
        intent.putExtra("web_url", "/activity/friending/relationship.html");
        context.startActivity(intent);
    }

    /**
     * Passes null extras, which bindIntent ignores, so the history screen opens with no filters.
     */
    public static void page_to_buy_history(Context context) {
        page_to_buy_history(context, null);
    }

    public static void page_to_buy_history(Context context, Json extra) {
        Intent intent = new Intent(context, UserBuyHistory.class);
        bindIntent(intent, extra);
        context.startActivity(intent);
    }

    public static void page_to_show_prize_by_goods(Context context, String goods_id) {
        Intent intent = new Intent(context, ShowPrize.class);
        intent.putExtra("goods_id", goods_id);
        context.startActivity(intent);
    }

    public static void page_to_goods_notice(Context context, String goods_id, String prize_id) {
        Intent intent = new Intent(context, Web.class);
        intent.putExtra("title", "webtitle");
        intent.putExtra("web_url", "/goods_notice.html?goods_id=" + goods_id + "&prize_id=" + prize_id);
        context.startActivity(intent);
    }

    public static void page_to_win_history_by_prize(Context context, String goods_id) {
        Intent intent = new Intent(context, PrizeLottery.class);
        intent.putExtra("goods_id", goods_id);
        context.startActivity(intent);
    }

    public static void page_to_address(Context context) {
        Intent intent = new Intent(context, UserAddressList.class);
        context.startActivity(intent);
    }

    public static void page_to_invite_friends(Context context) {
        Intent intent = new Intent(context, Web.class);
        intent.putExtra("title", MyApp.getResString(R.string.invite_friend));
        intent.putExtra("web_url", "/accounts_friends.html");
        context.startActivity(intent);
    }

    public static void page_to_setup(Context context) {
        Intent intent = new Intent(context, UserSetup.class);
        context.startActivity(intent);
    }

    /**
     * Unlike the site-relative pages, this URL is absolute, built from the server API base, so it
     * follows whichever server MyApp reports.
     */
    public static void page_to_user_qr(Context context) {
        Intent intent = new Intent(context, Web.class);
        intent.putExtra("title", MyApp.getResString(R.string.qr_code));
        intent.putExtra("web_url", MyApp.server_api() + "/friend/qr_code");
        context.startActivity(intent);
    }

    /**
     * Also an absolute API URL with the prize id in the query string; the "set_cookie" flag, sent
     * as the string "true", asks the web screen to attach session cookies to the request.
     */
    public static void page_to_logistics(Context context, String prize_id) {
        Intent intent = new Intent(context, Web.class);
        intent.putExtra("title", MyApp.getResString(R.string.logistics_search));
        intent.putExtra("set_cookie", "true");
        intent.putExtra("web_url", MyApp.server_api() + "/lottery/track_page?prize_id=" + prize_id);
        context.startActivity(intent);
    }

    public static void page_to_faq(Context context) {
        Intent intent = new Intent(context, Web.class);
        intent.putExtra("title", MyApp.getResString(R.string.common_issue));
        intent.putExtra("web_url", "/faq.html");
        context.startActivity(intent);
    }

    /**
     * This page and the next are opened without a title extra, so the web screen's own default
     * title applies.
     */
    public static void page_to_atm(Context context) {
        Intent intent = new Intent(context, Web.class);
        intent.putExtra("web_url", "/dokupay/index.html");
        context.startActivity(intent);
    }

    public static void page_to_market(Context context) {
        Intent intent = new Intent(context, Web.class);
        intent.putExtra("web_url", "/dokupay/how_pay.html");
        context.startActivity(intent);
    }

    /**
     * The URL is passed through unchanged, so the caller decides whether it is relative or
     * absolute.
     */
    public static void page_to_graphic_details(Context context, String webUrl) {
        Intent intent = new Intent(context, Web.class);
        intent.putExtra("title", MyApp.getResString(R.string.twxq));
        intent.putExtra("web_url",webUrl);
        context.startActivity(intent);
    }

    public static void page_to_lottery_rule(Context context) {
        Intent intent = new Intent(context, Web.class);
        intent.putExtra("title", MyApp.getResString(R.string.run_lottery));
        intent.putExtra("web_url", "/rules.html");
        context.startActivity(intent);
    }

    /**
     * The guide type goes into the "state" query parameter; for example, type 2 gives
     * "/novice_guide.html?state=2".
     */
    public static void page_to_novice_guide(Context context, int type) {
        Intent intent = new Intent(context, Web.class);
        intent.putExtra("title", MyApp.getResString(R.string.novice_help));
        intent.putExtra("web_url", "/novice_guide.html?state=" + type);
        context.startActivity(intent);
    }

    public static void page_to_agreement_1(Context context) {
        Intent intent = new Intent(context, Web.class);
        intent.putExtra("title", MyApp.getResString(R.string.terms_of_service));
        intent.putExtra("web_url", "/agreement.html");
        context.startActivity(intent);
    }

    public static void page_to_agreement_2(Context context) {
        Intent intent = new Intent(context, Web.class);
        intent.putExtra("title", MyApp.getResString(R.string.privacy_policy));
        intent.putExtra("web_url", "/privacy_policy.html");
        context.startActivity(intent);
    }

    public static void page_to_about(Context context) {
        Intent intent = new Intent(context, Web.class);
        intent.putExtra("title", MyApp.getResString(R.string.about_us));
        intent.putExtra("web_url", "/about.html");
        context.startActivity(intent);
    }

    public static void page_to_level(Context context) {
        Intent intent = new Intent(context, Web.class);
        intent.putExtra("title", MyApp.getResString(R.string.user_level));
        intent.putExtra("web_url", "/activity/level/index.html");
        context.startActivity(intent);
    }

    /**
     * The prize id is appended unencoded to the rules page query string.
     */
    public static void page_to_calculation_rules(Context context, String prize_id) {
        Intent intent = new Intent(context, Web.class);
        intent.putExtra("title", MyApp.getResString(R.string.calc_result));
        intent.putExtra("web_url", "/lottery_rules.html?prize_id=" + prize_id);
        context.startActivity(intent);
    }

    /**
     * Maps a level from 1 to 12 to its display title; anything outside that range, including 0 and
     * negatives, is treated as level 1. Index 0 of the table is an unused empty placeholder, so a
     * level indexes its title directly, for example level 3 returns titles[3].
     */
    public static String user_level_title(int userLevel) {
        if (userLevel < 1 || userLevel > 12) {
            userLevel = 1;
        }
        String[] titles = {
            "",
            "Lv1 填坑新秀",
            "Lv2 锋芒初露",
            "Lv3 财华横溢",
            "Lv4 业界标杆",
            "Lv5 我辈楷模",
            "Lv6 一届领袖",
            "Lv7 声名远播",
            "Lv8 淘购元老",
            "Lv9 请叫我壕",
            "Lv10 壕中至尊",
            "Lv11 绝代芳华",
            "Lv12 唯我独尊",
        };
        return titles[userLevel];
    }
    /**
     * Levels 1 to 5 use white text and 6 to 12 use the level color; out-of-range levels become 1
     * and so get white.
     */
    public static int user_level_color(int userLevel) {
        if (userLevel < 1 || userLevel > 12) {
            userLevel = 1;
        }
        if(userLevel<6){
            return MyApp.color(R.color.white);
        }else{
            return MyApp.color(R.color.level_color);
        }

    }

    /**
     * Groups levels into four background drawables: 1 uses the first, 2 and 3 the second, 4 and 5
     * the third, and 6 to 12 the fourth. For example, level 5 fails the first two tests and
     * matches the third, giving index 2. Out-of-range input is first clamped to level 1.
     */
    public static int user_level_background(int userLevel) {
        if (userLevel < 1 || userLevel > 12) {
            userLevel = 1;
        }

        int level = 0;

        if(userLevel==1){
            level = 0;
        }
        else if(userLevel>=1&&userLevel<4){
            level = 1;
        }
        else if(userLevel>=4&&userLevel<6){
            level = 2;
        }
        else{
            level = 3;
        }
        int[] users_levels = {R.drawable.bingo_user_level_1,R.drawable.bingo_user_level_2,R.drawable.bingo_user_level_3,R.drawable.bingo_user_level_4};
        return users_levels[level];
    }
}
