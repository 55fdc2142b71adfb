/*
 * Runs the registration screen: it reads its arguments, wires the user, password and confirm
 * fields, and keeps three completion flags that enable the register button only when all are true.
 * While the user field holds one '@' but not yet a full address, a popup list built from
 * ConstData.EMAIL templates offers completions. Touching the password or confirm field sends one
 * availability check for the typed email or phone. register_submit validates the input and posts
 * the account, then register_ok logs events and closes the host activity. Social sign-in buttons
 * go through OAuthLogin, whose callback lands in login_ok, which routes on the shared static
 * go_act.
 */
package net.us.goldrushgo.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.rentenix.Json;
import com.rentenix.PclickListener;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.rentenix.Str;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.BaseFragment;
import net.us.goldrushgo.common.ConstData;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.common.OtherSDK;
import net.us.goldrushgo.common.User;
import net.us.goldrushgo.oauth.GoogleAdwordsBuilder;
import net.us.goldrushgo.oauth.OAuthLogin;
import net.us.goldrushgo.util.SPUtils;

/**
 * Touch handlers cast mActivity to UserSignIn, so this fragment must be hosted by that activity.
 */
public class RegisterFragment extends BaseFragment {

    /**
     * Set to the newest instance in create, so it points at whichever register screen was built
     * last.
     */
    public static RegisterFragment mAct = null;
    int btn_backcolor = R.drawable.btn_1;
    int btn_backcolor_un = R.drawable.app_btn_1_3;
    int[] step_tip_color = new int[]{
            MyApp.color(R.color.menu_text),
            MyApp.color(R.color.text),
            MyApp.color(R.color.text_2),
    };
    /**
     * Static, so the routing target read by login_ok and register_ok is shared across instances;
     * create overwrites it from the arguments, defaulting to "back".
     */
    public static String go_act = "";
    /**
     * Guards onstart so the register info request is sent only once per fragment instance.
     */
    boolean is_first_call = true;
    boolean has_back = true;
    /**
     * True once an availability request has been sent for the current user text; the user field's
     * watcher resets it on every edit, so each new value is checked at most once.
     */
    boolean check;
    String user = "";
    String password = "";
    String confirm = "";
    private Button btn_register;
    private EditText et_user;
    boolean isOk = false;
    /**
     * Readiness of the user, password and confirm fields; the button is enabled only when all
     * three are true.
     */
    boolean complete_1, complete_2, complete_3;
    private OAuthLogin oauthLogin;
    private static int RC_SIGN_IN = 10001;
    private PopupWindow popupWindow;
    private MyAdapter adapter;
    private EditText et_pass;
    private EditText et_confirm;
    private ListView listview;
    private String from;
    private boolean mIsClickRedPackage;

    @Override
    public View create(LayoutInflater inflater) {
        // getArguments must not be null here, since bd is read without a check.
        view = inflater.inflate(R.layout.register, null);
        mAct = this;
        Bundle bd = getArguments();
        go_act = bd.getString("go_act", "back");
        from = bd.getString("from");
        mIsClickRedPackage = bd.getBoolean("isClickRedPackage",false);
        // This local shadows the user field; it only prefills the input.
        String user = bd.getString("user", "");
        et_user = (EditText) find(R.id.et_user);
        et_pass = (EditText) find(R.id.et_pass);
        et_confirm = (EditText) find(R.id.et_confirm);
          /*禁用注册按钮*/
        btn_register = (Button) find(R.id.btn_register);
        btn_register.setEnabled(false);
        // Fields start without their focused background until touched.
        clear_focus();
        // The text watchers are not attached until initListener runs below, so this setText does
        // not update complete_1; it is set by hand when a prefilled user exists.
        et_user.setText(user);
        et_user.setSelection(et_user.getText().length());
        if (!Str.isEmpty(user)) {
            set_focus(et_pass);
            complete_1 = true;
        }
        // This inflated list view becomes the popup's content; init must run before
        // initPopupWindow so popupWindow is non-null when handed to the adapter.
        View v = View.inflate(context, R.layout.app_scroll_list, null);
        oauthLogin = new OAuthLogin(context, new OAuthLogin.OAuthLoginCallback() {
            @Override
            public void loginSuc(Json result, boolean is_register, String new_user_order_id) {
                login_ok(result, is_register, new_user_order_id);
            }
        });
        init(v);
        initPopupWindow(v);
        //添加事件
        initListener();
        return view;
    }

    /****
     * 清除输入框焦点（背景恢复）
     */
    public void clear_focus() {
        showFocus(et_user, false);
        showFocus(et_pass, false);
        showFocus(et_confirm, false);
    }


    /******
     * 邮箱后缀提示列表
     *
     * @param v
     */
    private void initPopupWindow(View v) {
        listview = (ListView) v.findViewById(R.id.app_list);
        // The adapter keeps the same PopupWindow reference so a tapped suggestion can dismiss it.
        adapter = new MyAdapter(context, et_user, popupWindow);
        // Starts empty; update fills it once the user types an '@'.
        adapter.add(new ArrayList<String>());
        listview.setAdapter(adapter);
    }

    /*******
     * 输入框及按钮监听
     */
    private void initListener() {
        //邮箱自动填充
        et_user.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit makes the new text eligible for another availability check.
                check = false;
                if (hasOnceKeyChar(s.toString(), '@') && !emailFormat(s.toString())) {
                    if (s.length() > 0) {
                        update(s.toString());
                        showPopup(et_user, s.toString());
                    } else {
                        hide();
                    }
                } else {
                    // complete_1 only needs non-empty text; phone versus email rules are applied
                    // in register_submit.
                    complete_1 = (s.length() > 0);
                    btn_register.setEnabled(complete_1 && complete_2 && complete_3);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            //判断字符串s中是否含有且仅含有一个keyChar字符
            private boolean hasOnceKeyChar(String s, char keyChar) {
                // Counts every occurrence, so "a@b@c" gives 2 and returns false; null or empty
                // text also returns false.
                boolean result = false;
                if (!TextUtils.isEmpty(s)) {
                    char[] c = s.toCharArray();
                    int count = 0;
                    for (char cs : c) {
                        if (cs == keyChar) {
                            count++;
                        }
                    }
                    result = count == 1;
                }
                return result;
            }

            /**
             * 判断邮箱格式
             * @param email
             * @return
             */
            private boolean emailFormat(String email) {
                Pattern pattern = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
                Matcher mc = pattern.matcher(email);
                return mc.matches();
            }
        });
        //密码是否符合条件
        et_pass.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same 6 to 20 length range that register_submit enforces.
                complete_2 = s.length() >= 6 && s.length() <= 20;
                btn_register.setEnabled(complete_1 && complete_2 && complete_3);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // down and up are never reset, so after the first full tap every later touch event also
        // reaches checkUser, where the check flag stops repeat requests for unchanged text.
        et_pass.setOnTouchListener(new View.OnTouchListener() {

            boolean down = false;
            boolean up = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showFocus(et_pass, true);
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    down = true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    up = true;
                }
                if (down && up) {
                    checkUser(et_user.getText().toString());
                    ((UserSignIn) mActivity).hideHead();
                }
                // Returning true consumes the event, so the default EditText touch handling does
                // not run for this field.
                return true;
            }
        });
        //检查密码输入是否符合制定
        et_confirm.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only length is checked here; matching the password is left to register_submit.
                complete_3 = s.length() >= 6 && s.length() <= 20;
                btn_register.setEnabled(complete_1 && complete_2 && complete_3);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        et_confirm.setOnTouchListener(new View.OnTouchListener() {
            boolean down = false;
            boolean up = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showFocus(et_confirm, true);
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    down = true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    up = true;
                }
                if (down && up) {
                    // Leaving the user field for the confirm field also triggers the availability
                    // check on the typed user.
                    checkUser(et_user.getText().toString());
                    ((UserSignIn) mActivity).hideHead();
                }
                return true;
            }
        });
        et_user.setOnTouchListener(new View.OnTouchListener() {

            boolean down = false;
            boolean up = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showFocus(et_user, true);
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    down = true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    up = true;
                }
                // The user field only hides the header on touch; it never starts an availability
                // check itself.
                if (down && up) {
                    ((UserSignIn) mActivity).hideHead();
                }
                return true;
            }
        });
        // The agreement row is bound by method name rather than by a listener object.
        onclick(R.id.layout_agreement, "agreement");

        onclick(R.id.tv_agreement_1, new PclickListener() {
            @Override
            public void onclick() {
                ConstData.page_to_agreement_1(context);
            }
        });
        onclick(R.id.tv_agreement_2, new PclickListener() {
            @Override
            public void onclick() {
                ConstData.page_to_agreement_2(context);
            }
        });
        // Binds the button to register_submit by its method name.
        onclick(R.id.btn_register, "register_submit");

        onclick(R.id.rl_facebook, new PclickListener() {
            @Override
            public void onclick() {
                // Each social button passes its own platform number (1 to 4) to OAuthLogin;
                // success comes back through the callback built in create.
                oauthLogin.loginPlatform(1);
            }
        });

        onclick(R.id.rl_twitter, new PclickListener() {
            @Override
            public void onclick() {
                oauthLogin.loginPlatform(2);
            }
        });

        onclick(R.id.rl_instagram, new PclickListener() {
            @Override
            public void onclick() {
                oauthLogin.loginPlatform(3);
            }
        });

        onclick(R.id.rl_google, new PclickListener() {
            @Override
            @SuppressLint("NewApi")
            public void onclick() {
                oauthLogin.loginPlatform(4);

            }
        });
    }

    //检查注册的邮箱或手机号是否可用
    private synchronized void checkUser(String user) {
        // Reads the live field rather than the argument, so an emptied field stops the request
        // even if a stale value was passed.
        if (TextUtils.isEmpty(et_user.getText())) return;
        if (check) return;
        check = true;
        String URL;
        Json param;
        final String KEY;
        // Any '@' picks the email endpoint; everything else is checked as a phone number.
        if (user.contains("@")) {
            URL = "/accounts/check_email";
            param = Json.parse("email:" + user);
            KEY = "email";
        } else {
            URL = "/accounts/check_phone";
            param = Json.parse("phone:" + user);
            KEY = "phone";
        }
        // Params are positional: 0 is the path, 1 the query, 2 the key name and 3 the user text.
        new Pthread(URL, param, KEY, user) {
            @Override
            public void run() {
                String response = MyApp.http_get("" + params[0], (Json) params[1]);
                // The reply is handed to MyApp.ui_handler with the order response, user, key, so
                // inside run params[1] is the user and params[2] the key name.
                MyApp.ui_handler.post(new Prunnable(response, params[3], params[2]) {
                    @Override
                    public void run() {
                        Json rs = Json.parse("" + params[0]);
                        int code = rs.num("code");
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("" + params[2], params[1]);
                        // Code 0 means available; codes 1 and 2 show the server's message; any
                        // other code, including a reply that fails to parse, falls back to a
                        // generic network error text.
                        if (code == 0) {
                            isOk = true;
                            OtherSDK.event(context, "REIGSTER_EMAIL_CHECK_SUCCESS", map);
                        } else if (code == 1) {
                            isOk = false;
                            MyApp.toast(rs.str("msg"));
                            OtherSDK.event(context, "REGISTER_EMAIL_CHECK_FAIL", map);
                        } else if (code == 2) {
                            isOk = false;
                            MyApp.toast(rs.str("msg"));
                            OtherSDK.event(context, "REGISTER_EMAIL_CHECK_FAIL", map);
                        } else {
                            isOk = false;
                            MyApp.toast(rs.str("msg", MyApp.getResString(R.string.network_sending_error)));
                        }
                    }
                });
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        // Keeps the soft keyboard closed whenever the fragment becomes visible.
        hide_key();
    }

    /*****
     * 初始化邮箱提示弹窗
     *
     * @param v
     */
    private void init(View v) {
        // Popup size is fixed at 250 by 120 dp, converted to pixels.
        popupWindow = new PopupWindow(
                v,
                MyApp.dip2pix(250.0F),
                MyApp.dip2pix(120.0F)
        );
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        // A background drawable is set together with outside-touchable so taps outside the popup
        // dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
    }

    private void hide() {
        popupWindow.dismiss();
    }

    private void showPopup(View parent, String s) {
        // Skips showing if already open, so each keystroke refreshes the list without reopening
        // the popup.
        if (!popupWindow.isShowing()) {
            popupWindow.showAsDropDown(parent, 0, 0);
        }
    }

    private void update(String text) {
        List<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(text)) {
            // Callers pass text with exactly one '@', so indexOf is non-negative; "bob@gm" becomes
            // "bob@".
            text = text.substring(0, text.indexOf('@')+ 1);
        }
        for (int i = 0; i < ConstData.EMAIL.length; i++) {
            // Each template in ConstData.EMAIL is formatted with that prefix to form one
            // suggestion.
            list.add(String.format(ConstData.EMAIL[i], text));
        }
        adapter.add(list);
    }

    //获取第三方的登陆的信息
    private void oauthLogin(String from, String openId, boolean islogintwitter) {
        // A null openId ends the attempt with a failure toast before any request or loading
        // dialog.
        if (null == openId) {
            MyApp.toast(MyApp.getResString(R.string.login_fail));
            return;
        }
        dialog_loading(MyApp.getResString(R.string.loginning), false);
        new Pthread(from, openId) {
            @Override
            public void run() {
                String post = MyApp.http("/accounts/oauth_login", Json.parse("oauth_from:" + params[0], "oauth_openid:" + params[1]), true, false);
                MyApp.ui_handler.post(new Prunnable(post) {
                    @Override
                    public void run() {
                        dialog_hide();
                        Json rs = Json.parse("" + params[0]);
                        if (rs.num("code") == 0) {
                            // A "msg" of "register" in any letter case marks a new account;
                            // goods_id is passed on as the new user's order id.
                            login_ok(rs.json("data"), rs.str("msg").toLowerCase().equals("register"), rs.str("goods_id"));
                        } else {
                            MyApp.toast(MyApp.getResString(R.string.login_fail));
                        }

                    }
                });
            }
        };
    }

    /**
     * login success and goto account center
     */
    public void login_ok(Json data, boolean is_register, String new_user_order_id) {
        //刷新页面
        MyApp.ag_load_user_center = true;
        // These MyApp flags are read elsewhere to reload the user center after login.
        MyApp.is_finish_from_activity = false;

        //设置用户，保存用户
        User.set_user(data);

        //同步购物车
        ShoppingCartFragment.sync_shopcart_data();
        //获取用户信息
        MyApp.app_config();


        // A new account always closes the activity; otherwise go_act decides. "user_center" or
        // "accounts_center" also selects index 4, "back" closes, "other_page" only shows a toast,
        // and any other value clears the user and password fields and stays.
        if (is_register) {
            MyApp.register_result_goods_id = new_user_order_id;
            MyApp.is_from_register = true;
            MyApp.toast(MyApp.getResString(R.string.register_success));
            mActivity.finish();

        } else if (go_act.equals("user_center") || go_act.equals("accounts_center")) {
            MyApp.goto_index_fragment_idx = 4;
            mActivity.finish();
        } else if (go_act.equals("back")) {
            MyApp.toast(MyApp.getResString(R.string.login_success));
            mActivity.finish();
        } else if (go_act.equals("other_page")) {
            MyApp.toast(MyApp.getResString(R.string.login_success));
        } else {//初始化帐号等内容
            set_text(R.id.et_user, "");
            set_text(R.id.et_pass, "");
            MyApp.toast(MyApp.getResString(R.string.login_success));
        }
    }

    @Override
    public void ondestroy() {
        super.ondestroy();
        // Releases the OAuthLogin helper built in create.
        oauthLogin.destroy();
    }

    @Override
    public void onstart() {
        // Clears the shared OAuth loading flag on LoginFragment each time this page starts.
        LoginFragment.is_oauth_loading = false;
        if (is_first_call) {
            get_server_data("/activity/register_info", new Json(), false);
            is_first_call = false;
        }
    }

    /**
     * Runs the same checks as the text watchers plus stricter ones, stopping at the first failure
     * with a toast and focus on the faulty field.
     */
    public void register_submit() {
        hide_key();
        HashMap<String, Object> map = new HashMap<>();

        map.put("regster", "submit");
        OtherSDK.event(mActivity, "REGISTER_CLICK", map);

        Boolean is_phone;
        // Spaces are stripped, so "555 123 4567" becomes "5551234567" (length 10) and passes the
        // phone range.
        user = get_text(R.id.et_user).replace(" ", "");
        // Empty input is treated as a phone, so it gets the phone-number message rather than the
        // email one.
        if (Str.isEmpty(user) == false && user.contains("@")) {
            is_phone = false;
        } else {
            is_phone = true;
        }
        if (is_phone) {
            if (Str.isEmpty(user)) {
                MyApp.toast(MyApp.getResString(R.string.please_input_phone_number_illegal));
                set_focus(R.id.et_user);
                return;
            }
            // Phone numbers must be 8 to 13 characters; no digit check is made here.
            if (user.length() < 8 || user.length() > 13) {
                MyApp.toast(MyApp.getResString(R.string.please_input_phone_number_illegal));
                set_focus(R.id.et_user);
                return;
            }

        } else {
            if (Str.isEmpty(user)) {
                MyApp.toast(MyApp.getResString(R.string.please_input_email));
                set_focus(R.id.et_user);
                return;
            }
            if (!Str.is_email(user)) {
                MyApp.toast(MyApp.getResString(R.string.please_input_email_illegal));
                set_focus(R.id.et_user);
                return;
            }
        }
        password = get_text(R.id.et_pass);
        confirm = get_text(R.id.et_confirm);
        if (Str.isEmpty(password)) {
            MyApp.toast(MyApp.getResString(R.string.please_input_your_password));
            set_focus(R.id.et_pass);
            return;
        }
        if (password.length() < 6 || password.length() > 20) {
            MyApp.toast(MyApp.getResString(R.string.password_lenth_6_20));
            set_focus(R.id.et_pass);
            return;
        }
        // Confirm must match exactly; its length was already covered by the password check.
        if (!password.equals(confirm)) {
            MyApp.toast(MyApp.getResString(R.string.pass_no_compare));
            set_focus(R.id.et_confirm);
            return;
        }
        dialog_loading(MyApp.getResString(R.string.registering), false);
        // Copied into a final local because the anonymous thread class cannot capture the
        // reassigned is_phone.
        final boolean register_by_phone = is_phone;
        new Pthread() {
            @Override
            public void run() {
                // user and password are fields, so this reads whatever they hold when run
                // executes.
                String post = MyApp.http("/accounts/register", Json.parse((register_by_phone ? "phone:" + user : "email:" + user), "password:" + password), true, false);
                MyApp.ui_handler.post(new Prunnable(post) {
                    @Override
                    public void run() {
                        dialog_hide();
                        Json rs = Json.parse("" + params[0]);
                        if (rs.num("code") == 0) {
                            // Success sets the same MyApp flags and stored user as login_ok, and
                            // also remembers the address as "login_email" in preferences.
                            MyApp.register_result_goods_id = rs.str("goods_id");
                            MyApp.is_from_register = true;
                            MyApp.ag_load_user_center = true;
                            MyApp.is_finish_from_activity = false;
                            User.set_user(rs.json("data"));
                            SPUtils.getPrefsInstance(context);
                            SPUtils.putString("login_email",user);
                            HashMap<String, Object> map = new HashMap<>();
                            String eventId = "REGISTER_SUCCESS";
                            // Arriving from PrizeDetail, as told by the "from" argument, switches
                            // the logged event id.
                            if (PrizeDetail.class.getSimpleName().equals(from)) {
                                eventId = "PRIZE_TO_LOGIN_TO_REGISTER_TO_SUCCESS";
                            }
                            map.put("regster", "success");
                            OtherSDK.event(context, eventId, map);
                            MyApp.toast(MyApp.getResString(R.string.register_success));
                            register_ok();

                        } else {
                            MyApp.toast(rs.str("msg", MyApp.getResString(R.string.appear_error)));
                        }
                    }
                });

            }
        };
    }

    private void register_ok() {
        GoogleAdwordsBuilder.Builder builder = new GoogleAdwordsBuilder.Builder();
        builder.setStatus(true);
        builder.setContext(context).setLabel("YOUR_ADWORDS_CONVERSION_LABEL").build().report();
        // Each attribution block fires only for its source: the "welcome" argument, the global
        // mask-click flag, or the red package argument.
        if (!Str.isEmpty(from) && "welcome".equals(from)) {
            MyApp.WELCOME_REGISTER_SUCCESS = true;
            Map<String, String> map = new HashMap<>();
            map.put("welcome_to_register_success", "ok");
            OtherSDK.event(context, "WELCOME_REGISTER_SUCCESS", map);
        }
        if (MyApp.MAIN_MASK_CLICK) {
            // The mask flag is reset here so that one click is credited to one registration only.
            MyApp.MAIN_MASK_CLICK = false;
            MyApp.MAIN_MASK_TO_REGISTER_SUCCESS = true;
            Map<String, String> map = new HashMap<>();
            map.put("mask_to_register_success", "ok");
            OtherSDK.event(context, "MASK_TO_REGISTER_SUCCESS", map);
        }
        if (mIsClickRedPackage) {
            MyApp.HOME_RED_PACKAGE_TO_REGISTER_SUCCESS = true;
            Map<String, String> map = new HashMap<>();
            map.put("home_red_package_to_register_success", "ok");
            OtherSDK.event(context, "HOME_RED_PACKAGE_TO_REGISTER_SUCCESS", map);
        }
        // Every branch closes the activity; only the user center targets also select index 4
        // first.
        if (go_act.equals("user_center") || go_act.equals("accounts_center")) {
            MyApp.goto_index_fragment_idx = 4;
            mActivity.finish();
        } else if (go_act.equals("back")) {
            mActivity.finish();
        } else {
            mActivity.finish();
        }
    }

    /*****
     * 提供输入的邮箱的快捷选择
     */
    static class MyAdapter extends BaseAdapter {
        private Context mContext;
        private EditText etxt;
        private List<String> list = new ArrayList<>();
        private LayoutInflater inflater;
        private PopupWindow popupWindow;

        public MyAdapter(Context context, EditText etxt, PopupWindow popupWindow) {
            this.mContext = context;
            this.etxt = etxt;
            this.popupWindow = popupWindow;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Replaces the whole list rather than appending, so each update shows only the current
         * suggestions.
         */
        public void add(List<String> list) {
            this.list.clear();
            this.list.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return list != null ? list.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return list != null ? list.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row is inflated for each call; the recycled view argument is not reused.
            TextView textView = (TextView) inflater.inflate(R.layout.auto_complete_text, viewGroup, false);
            textView.setText(list.get(i));
            // The suggestion is kept as the tag so the click handler reads the chosen text from
            // the view.
            textView.setTag(list.get(i));
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    Object tag = v.getTag();
                    if (tag != null) {
                        // Setting the text runs the user field's watcher again; a suggestion that
                        // passes emailFormat takes its else branch and marks complete_1.
                        etxt.setText(tag.toString());
                        // Moves the cursor to the end so typing continues after the completed
                        // address.
                        etxt.setSelection(etxt.getText().length());
                        etxt.setFocusable(true);
                    }

                }
            });
            return textView;
        }
    }
}
