/*
 * Drives the sign-in screen: it accepts a phone number or email plus a password, or hands off to a
 * third-party sign-in through OAuthLogin, and sends the user on once a login succeeds. create
 * builds the views in a fixed order (fields, popup, OAuthLogin, listeners), and the two text
 * watchers keep the login button enabled only while both fields hold text. A one-'@' entry opens a
 * popup of address suggestions whose MyAdapter writes the pick back into the email field. Password
 * logins and OAuth callbacks both end in login_ok, which stores the user, saves the typed account
 * and uses go_act to pick where to go next.
 */
package net.us.goldrushgo.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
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
import android.widget.RelativeLayout;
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
import net.us.goldrushgo.oauth.OAuthLogin;
import net.us.goldrushgo.util.SPUtils;

public class LoginFragment extends BaseFragment 
{
    /**
     * Created in create with a callback that sends every successful third-party sign-in to
     * login_ok; it is released in ondestroy.
     */
    private OAuthLogin oauthLogin;

    private      Button btn_login;

    private      MyAdapter adapter;

    private      EditText et_email;//手机号，email
    private      EditText et_password;
    private      RelativeLayout content;

    private      ListView listview;
    private      PopupWindow popupWindow;

    private String from;

    /**
     * Static, so it is shared by every instance; onstart resets it to false.
     */
    public static boolean is_oauth_loading = false;

    private static int RC_SIGN_IN = 10001;

    /**
     * complete_1 tracks a non-empty account field and complete_2 a non-empty password field; the
     * login button is enabled only when both are true.
     */
    private boolean complete_1 = false;
    private boolean complete_2 = false;

    /**
     * Static handle to the most recently created instance; ondestroy clears it only if it still
     * points to the instance being destroyed.
     */
    public static LoginFragment mFragment = null;

    /**
     * Read from the arguments in create, defaulting to "back"; login_ok branches on it after a
     * successful login.
     */
    public static String go_act = "";//back  user_center  accounts_center  other_page


    @Override
    public View create(LayoutInflater inflater) 
    {

		view = inflater.inflate(R.layout.login, null);
        mFragment = this;

        Bundle b = getArguments();
        // getString's second argument is the fallback, so a caller that passes no "go_act" gets
        // "back" and no "user" gets an empty string.
        go_act = b.getString("go_act","back");
        String user = b.getString("user","");
        
		// The fields must be looked up here, because clear_focus and the prefill below both use
		// them.
		initAccount(view);
        clear_focus();
		
		if(!Str.isEmpty(user))
        {
            et_email.setText(user);
            et_email.setSelection(et_email.getText().length());
            set_focus(et_password);
            // The text watchers are only attached later in initListener, so this setText fires
            // none of them and complete_1 has to be set by hand.
            complete_1 = true;
        }
        else
        {
            // With no account passed in, the address stored by login_ok under "login_email" is
            // restored instead.
            SPUtils.getPrefsInstance(context);
            String email = SPUtils.getString("login_email");
            if (email!=null && !"".equals(email))
            {
                et_email.setText(email);
                et_email.setSelection(email.length());
                set_focus(et_password);
                complete_1 = true;
            }
        }

        btn_login = (Button) find(R.id.btn_login);
        // Starts disabled even after a prefill, because complete_2 is still false until a password
        // is typed.
        btn_login.setEnabled(false);

        View v = View.inflate(context, R.layout.app_scroll_list, null);
        // init must run before initPopupWindow, since MyAdapter keeps the PopupWindow reference it
        // is given and would otherwise get null.
        init(v);
        initPopupWindow(v);

        oauthLogin = new OAuthLogin(context, new OAuthLogin.OAuthLoginCallback() {
            @Override
            public void loginSuc(Json json, boolean has_register, String goods_id) {
                login_ok(json, has_register, goods_id);
            }
        });

        initListener();
        // Cleared on every build so that onstart does not close the screen until login_ok sets it
        // again.
        MyApp.ag_load_user_center = false;
		
		return view;
	}

    private void initPopupWindow(View v) 
    {
        listview = (ListView) v.findViewById(R.id.app_list);
        
        // The adapter starts with an empty list; update later replaces its contents with the
        // suggestions.
        adapter = new MyAdapter(context, et_email, popupWindow);
        adapter.add(new ArrayList<String>());
        listview.setAdapter(adapter);
    }

    public void clear_focus()
    {
        showFocus(et_email, false);
        showFocus(et_password, false);
    }
    
    private void initAccount(View view)
    {
        et_email = (EditText) view.findViewById(R.id.et_user);
        et_password = (EditText) view.findViewById(R.id.et_password);
    }
    
    private void initListener() 
    {
        et_email.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) 
            {
                check = false;
                // one '@' but not yet a complete address: offer domain suggestions
                if (hasOnceKeyChar(s.toString(), '@') && !emailFormat(s.toString()))
                {
                    if (s.length() > 0)
                    {
                        update(s.toString());
                        showPopup(et_email, s.toString());
                    }
                    else
                    {
                        hide();
                    }
                } 
                else
                {
                    hide();
                    // Only reached when the text is not a partial address, so while suggestions
                    // are showing complete_1 keeps its earlier value; for "bob" it becomes true,
                    // for "" false.
                    complete_1 = s.length()>0;
                    btn_login.setEnabled(complete_1 && complete_2);
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) 
            {
                
            }
            
            @Override
            public void afterTextChanged(Editable s) 
            {
                
            }
            
            // Returns true only when the character occurs exactly once: "a@b" gives true, "a@@b"
            // and "" give false.
            private boolean hasOnceKeyChar(String txt, char keyChar)
            {
                if (!TextUtils.isEmpty(txt))
                {
                    char[] arrChar = txt.toCharArray();
                    int count = 0;
                    for (char c : arrChar) 
                    {
                        if (c == keyChar)
                        {
                            count++;
                        }
                    }
                    return count == 1;
                }
                return false;
            }
            
            private boolean emailFormat(String email)
            {
                Pattern pattern = Pattern
                        .compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
                Matcher mc = pattern.matcher(email);
                return mc.matches();
            }
        });

        et_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) 
            {
                complete_2 = s.length()>0;
                btn_login.setEnabled(complete_1 && complete_2);
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) 
            {
                
            }
            
            @Override
            public void afterTextChanged(Editable s) 
            {
                
            }
        });

        et_email.setOnTouchListener(new View.OnTouchListener()
        {  
            // These flags are never reset, so once any ACTION_DOWN and any ACTION_UP have been
            // seen, every later touch on this field also hides the header.
            boolean down=false,up=false;

            @Override  
            public boolean onTouch(View v, MotionEvent event) {  
                showFocus(et_email, true);  

                switch (event.getAction())
                {  
                    case MotionEvent.ACTION_DOWN :  
                    {
                       down = true;
                       break;  
                    }  
                    case MotionEvent.ACTION_UP :   
                    {
                       up = true;
                       break;  
                    }     
                }
                if(down && up)
                {
                    ((UserSignIn)mActivity).hideHead();
                }

                // Returning true consumes the event, so the EditText's own touch handling does not
                // run; focus is shown through showFocus instead.
                return true;  
            }  
        });

        et_password.setOnTouchListener(new View.OnTouchListener()
        {

            boolean down=false,up=false;

            @Override  
            public boolean onTouch(View v, MotionEvent event) {  
                showFocus(et_password, true);

                switch (event.getAction())
                {  
                    case MotionEvent.ACTION_DOWN :  
                    {
                       down = true;
                       break;  
                    }  
                    case MotionEvent.ACTION_UP :   
                    {
                       up = true;
                       break;  
                    }     
                }
                if(down && up)
                {
                    ((UserSignIn)mActivity).hideHead();
                }
  
                return true;  
            }  
        });
        
        // Each social button passes its own platform index to OAuthLogin, and any success comes
        // back through the callback built in create.
        onclick(R.id.rl_facebook, new PclickListener() {
                    @Override
                    public void onclick() {
                        // 调用集成登录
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
                    @SuppressLint("NewApi")
                    @Override
                    public void onclick() {
                        oauthLogin.loginPlatform(4);
                    }
                });


        // Replaces the adapter built in initPopupWindow with a new empty one bound to the same
        // field and popup.
        adapter = new MyAdapter(context, et_email, popupWindow);
        adapter.add(new ArrayList<String>());
        listview.setAdapter(adapter);

        onclick(R.id.tv_get_password,
                new PclickListener() {

                    @Override
                    public void onclick() {
                        Map<String,Object> map = new  HashMap<String,Object>();
                        map.put("forget", "click");
                        OtherSDK.event(context,"FORGET_PASSWORD_CLICK",map);

                        // Opens the Web screen with a title and a relative page path for password
                        // recovery.
                        Json j =Json.parse("title:" + MyApp.getResString(R.string.forget_password),
                                "url:/auth_send_password_smscaptcha.html");
                        start_activity(Web.class, j);
                    }
                });
        
        onclick(R.id.btn_login, "login");
    }

    @Override
    public void onStart() {
        super.onStart();

        hide_key();
    }


    boolean check;
    int keyHeight;
    int screenHeight;
    boolean isOk = false;
    
    private void init(View v)
    {
        // The popup has a fixed size of 250 by 120 dp, converted to pixels; the background
        // drawable is set together with outside touch.
        popupWindow = new PopupWindow(v,MyApp.dip2pix(250),MyApp.dip2pix(120));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
    }
    
    private void hide()
    {
        popupWindow.dismiss();
    }
    
    private void showPopup(View parent,String s)
    {
        // Skipped when the popup is already open, so typing more characters only refreshes the
        // list through update.
        if(!popupWindow.isShowing())
        {
            popupWindow.showAsDropDown(parent, 0,0);
        }
    }
    
    private void update(String text)
    {
        List<String> emails = new ArrayList<String>();
        
        if (!TextUtils.isEmpty(text))
        {
            // Keeps the text up to and including the first '@', so "bob@ma" becomes "bob@", and
            // each ConstData.EMAIL template is filled with that prefix through String.format.
            text = text.substring(0,text.indexOf('@') + 1);
        }
        
        for(int i=0;i<ConstData.EMAIL.length;i++)
        {
            emails.add(String.format(ConstData.EMAIL[i], text));
        }
        adapter.add(emails);
    }
    
    /**
     * Static nested adapter, so it keeps its own references to the field and popup rather than
     * reaching into the fragment.
     */
    static class MyAdapter extends BaseAdapter 
    {
        private List<String> list = new ArrayList<String>();
        private EditText etxt;
        private PopupWindow popupWindow;
        private Context mContext;
        private LayoutInflater inflater;
        
        public MyAdapter(Context context,EditText etxt,PopupWindow popupWindow)
        {
            this.mContext = context;
            this.etxt = etxt;
            this.popupWindow = popupWindow;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        /**
         * Copies the given list into its own list, so later changes to the caller's list do not
         * reach the adapter.
         */
        public void add(List<String> list)
        {
            this.list.clear();
            this.list.addAll(list);
            notifyDataSetChanged();
        }
        
        @Override
        public int getCount()
        {
            return list != null ? list.size() : 0;
        }

        @Override
        public Object getItem(int position)
        {
            return list != null ? list.get(position) : null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            // A new row is inflated on every call and convertView is not reused; the suggestion
            // text is kept in the tag for the click handler.
            TextView textView = (TextView) inflater.inflate(R.layout.auto_complete_text, parent,false);
            textView.setText(list.get(position));
            textView.setTag(list.get(position));
            textView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The popup is closed before the field is filled, and the chosen text replaces
                    // the whole field with the cursor moved to the end.
                    popupWindow.dismiss();
                    if (v != null)
                    {
                        Object obj = v.getTag();
                        if (obj != null)
                        {
                            etxt.setText(obj.toString());
                            etxt.setSelection(etxt.getText().length());
                            etxt.setFocusable(true);
                        }
                    }
                }
            });
            return textView;
        }
        
    }
    
    void startRegister()
    {
        Intent i = new Intent(context,UserSignIn.class);
        i.putExtra("from", from);
        context.startActivity(i);
    }

    /**
     * Validates the account and password on the UI thread, then posts them to "/accounts/login" on
     * a Pthread and handles the reply back on ui_handler.
     */
    public void login() {

        HashMap<String,Object> map = new HashMap<String,Object>();
        map.put("login", "click");
        OtherSDK.event(context, "LOGIN_CLICK", map);


        hide_key();
        ((UserSignIn)mActivity).showHead();

        // All spaces are removed, so "555 123 4567" is checked as the 10-character "5551234567".
        String user = get_text(R.id.et_user).replace(" ", "");
        String password = get_text(R.id.et_password);



        boolean is_phone = true;

        // Any value without '@' is treated as a phone number, so a mistyped address without '@' is
        // reported as an illegal phone number.
        if(Str.isEmpty(user) || !user.contains("@"))
        {
            is_phone = true;
        }
        else
        {
            is_phone = false;
        }

        if (is_phone)
        {
            if(Str.isEmpty(user))
            {
                MyApp.toast(MyApp.getResString(R.string.please_input_phone_number_illegal));
                set_focus(R.id.et_user);
                return;
            }
            // Phone numbers must be 8 to 13 characters long after the spaces are removed; 7 or 14
            // characters are rejected.
            if (user.length() < 8 || user.length() > 13)
            {
                MyApp.toast(MyApp.getResString(R.string.please_input_phone_number_illegal));
                set_focus(R.id.et_user);
                return;
            }
        }
        else
        {
            if (Str.isEmpty(user))
            {
                MyApp.toast(MyApp.getResString(R.string.please_input_email));
                set_focus(R.id.et_user);
                return;
            }
            if (!Str.is_email(user)) 
            {
                MyApp.toast(MyApp.getResString(R.string.please_input_email_illegal));
                set_focus(R.id.et_user);
                return;
            }
        }

        if(Str.isEmpty(password))
        {
            MyApp.toast(MyApp.getResString(R.string.please_input_your_password));
            set_focus(R.id.et_password);
            return;
        }

        dialog_loading(MyApp.getResString(R.string.loginning), false);

        // Copied into a final local so the anonymous Pthread can read it.
        final boolean login_by_phone = is_phone;

        new Pthread(user, password) 
        {
            @Override
            public void run() 
            {
                // params[0] and params[1] are the user and password passed to the Pthread
                // constructor; the key is "phone" or "email" depending on the branch chosen above.
                String content_str = MyApp.http("/accounts/login", 
                        Json.parse(login_by_phone ? "phone:"+params[0] : "email:"+params[0],
                                "password:" + params[1]),true,false);
                // The reply is handed to the UI thread, since it dismisses the dialog and shows
                // toasts.
                MyApp.ui_handler.post(new Prunnable(content_str) 
                {
                    @Override
                    public void run() 
                    {
                        dialog_hide();
                        Json json = Json.parse(""+params[0]);
                        // Only code 0 counts as success, and a password login is never treated as
                        // a new registration; any other code or an unparsable reply shows the
                        // generic failure toast.
                        if (json.num("code") == 0) {
                            login_ok(json.json("data"), false, "");
                        } else {
                            MyApp.toast(MyApp.getResString(R.string.login_fail));
                        }
                    }
                });
            }
        };
    }


    /**
     * check keeps a second lookup from starting until the email watcher resets it to false on the
     * next edit.
     */
    private synchronized void checkUser(final String user){
        if(!TextUtils.isEmpty(et_email.getText()) && !check && user.contains("@")){
            check = true;

            new Pthread(user){
                @Override
                public void run() {
                    String content = MyApp.http_get("/accounts/check_email",
                            Json.parse("email:"+params[0]));

                    MyApp.ui_handler.post(new Prunnable(content, params[0]) {
                        @Override
                        public void run() 
                        {

                            Json json = Json.parse(""+params[0]);
                            int code = json.num("code");

                            Map<String,Object> map = new HashMap<String,Object>();
                            map.put("email", params[1]);

                            // Codes 1 and 2 show the server's message and log a failed check; any
                            // other non-zero code falls back to the network-error string when no
                            // message is present.
                            if(code==0)
                            {
                                isOk = true;

                                OtherSDK.event(context,"LOGIN_EMAIL_CHECK_SUCCESS",map);
                            }
                            else if(code==1)
                            {
                                isOk = false;
                                MyApp.toast(json.str("msg"));
                                OtherSDK.event(context,"LOGIN_EMAIL_CHECK_FAIL",map);
                            }
                            else if(code==2)
                            {
                                isOk = false;
                                MyApp.toast(json.str("msg"));
                                OtherSDK.event(context,"LOGIN_EMAIL_CHECK_FAIL",map);
                            }
                            else
                            {
                                isOk = false;
                                MyApp.toast(json.str("msg",MyApp.getResString(R.string.network_sending_error)));
                            }
                        }
                    });
                }
            };
        }
    }
	
	@Override
	public void onstart()
	{

        // Each return to this screen clears the static OAuth-loading flag.
        is_oauth_loading = false;

        // login_ok sets this flag, so returning here after a successful login closes the activity
        // instead of logging another page view.
        if(MyApp.ag_load_user_center)
        {
            mActivity.finish();
        }
        else
        {
            Map<String,String> m = new HashMap<String,String>();
            m.put("login", "go");
            OtherSDK.event(context, "LOGIN_PAGE_SHOW",m);
        }
	}

	// 登录
    public void login_ok(Json json, boolean has_register, String goods_id)
    {
        // 存储登录成功的用户信息和email信息
        MyApp.ag_load_user_center = true;
        // Set before the user is stored and before any finish call below, so onstart on any screen
        // that reads these flags sees the new state.
        MyApp.is_finish_from_activity = false;        
        
        // The user is stored first, because the cart sync and app config refresh that follow come
        // after it.
        User.set_user(json);            
        ShoppingCartFragment.sync_shopcart_data();
        MyApp.app_config();

        SPUtils.getPrefsInstance(context);
        // The trimmed field text is saved even for OAuth logins, so whatever is in the account
        // field is prefilled next time by create.
        SPUtils.putString("login_email", et_email.getText().toString().trim());


        // A new registration always closes the screen and leaves the goods id and from-register
        // flag for the next screen to read.
        if(has_register)
        {
            MyApp.register_result_goods_id = goods_id;
            MyApp.is_from_register = true;
            MyApp.toast(MyApp.getResString(R.string.register_success));
            mActivity.finish();
        }
        else
        {                    
            // 判断是否从个人中心进入,直接回到个人中心去
            if(go_act.equals("user_center") || go_act.equals("accounts_center"))
            {
                // Index 4 is written to a shared app field before the activity finishes.
                MyApp.goto_index_fragment_idx = 4;
                mActivity.finish();
            }
            else if(go_act.equals("back"))
            {
                MyApp.toast(MyApp.getResString(R.string.login_success));
                mActivity.finish();
            }
            else if(go_act.equals("other_page"))
            {
                // With "other_page" the screen stays open and the fields keep their text.
                MyApp.toast(MyApp.getResString(R.string.login_success));
            }
            else
            {
                // Any go_act value not handled above clears both fields and keeps the screen open.
                set_text(R.id.et_user, "");
                set_text(R.id.et_password, "");
                MyApp.toast(MyApp.getResString(R.string.login_success));
            }
        }
    }
    

    /**
     * A null id stops the login before any request is sent; otherwise the source and id are posted
     * to "/accounts/oauth_login".
     */
    private void oauthLogin(String from, String id, boolean isFromWeb) {
        if (id == null) {
            MyApp.toast(MyApp.getResString(R.string.login_fail));
            return;
        }
        dialog_loading(MyApp.getResString(R.string.loginning), false);
        new Pthread(from, id) {
            @Override
            public void run() {
                String content_str = MyApp.http(
                        "/accounts/oauth_login",
                        Json.parse("oauth_from:" + params[0],
                                "oauth_openid:" + params[1]),true,false);

                MyApp.ui_handler.post(new Prunnable(content_str) {
                    @Override
                    public void run() {
                        dialog_hide();
                        Json json = Json.parse(""+params[0]);
                        if (json.num("code") == 0) {

                            // A "msg" of "register", compared case-insensitively, marks the login
                            // as a new account, and the server's goods_id is passed on to
                            // login_ok.
                            login_ok(json.json("data"), json.str("msg").toLowerCase().equals("register"), json.str("goods_id"));
                        } else {
                            MyApp.toast(MyApp.getResString(R.string.login_fail));
                        }
                    }
                });
            }
        };
    }

    @Override
    public void ondestroy() 
    {
        super.ondestroy();

        oauthLogin.destroy();
        // The check keeps a newer instance, created before this one is destroyed, from losing its
        // static reference.
        if (mFragment == this)
        {
            mFragment = null;
        }

    }

}
