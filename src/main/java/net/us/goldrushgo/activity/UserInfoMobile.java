/*
 * Binds a notification phone number using an SMS code. get_smscode checks the number, asks the
 * server to send a code, and on success starts a 60-second countdown that blocks repeat requests
 * and labels the button. submit_data checks the number again, requires a code and posts both to
 * /accounts/update_info; on success it updates the cached user and flags the profile screen to
 * reload. chk_mobile refreshes the shared mobile field from the input on every call, and ondestroy
 * cancels any running countdown.
 */
package net.us.goldrushgo.activity;

import android.os.CountDownTimer;

import com.rentenix.Json;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.rentenix.Str;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.BaseActivity;
import net.us.goldrushgo.common.MyApp;

public class UserInfoMobile extends BaseActivity
{
    static String CURR_TITLE = "";
    String mobile = "";
    /**
     * True from a successful send until the countdown ends; while true, get_smscode returns at
     * once.
     */
    boolean is_getting_code = false;
    /**
     * Kept so ondestroy can cancel the countdown.
     */
    CountDownTimer code_timer;

    public void create()
    {
        layout(R.layout.user_info_mobile);

        CURR_TITLE = MyApp.getResString(R.string.binding_phone_number);
        set_text(R.id.title, CURR_TITLE);

        show(R.id.action);
        set_text(R.id.action_title, MyApp.getResString(R.string.save));
        onclick(R.id.action, "submit_data");
        // The getting string goes as the tip argument to get_smscode and is shown in its loading
        // dialog.
        onclick(R.id.btn_get_code, context,"get_smscode", new Object[]{MyApp.getResString(R.string.getting)});
    }

    public void get_smscode(final String tip)
    {
        if (is_getting_code)
        {
            return;
        }

        if (!chk_mobile())
        {
            return;
        }

        dialog_loading(tip, false);

        new Pthread()
        {
            public void run()
            {
                // mobile holds the spaceless number that chk_mobile just accepted.
                String result = MyApp.http_get("/accounts/send_set_notify_phone_sms?phone=" + mobile);
                MyApp.ui_handler.post(new Prunnable(result)
                {
                    public void run()
                    {
                        dialog_hide();

                        Json json = Json.parse("" + params[0]);

                        if (json.num("code") == 0)
                        {
                            is_getting_code = true;
                            // 60 * 1000 ms in total, ticking every 1000 ms.
                            code_timer = new getCodeTimer(60 * 1000, 1000).start();
                            MyApp.toast(MyApp.getResString(R.string.sended_verify_code));

                        } else
                        {
                            MyApp.toast(json.str("msg", MyApp.getResString(R.string.appear_error)));
                        }
                    }
                });
            }
        };
    }


    public void submit_data()
    {
        if (chk_mobile())
        {
            String code = get_text(R.id.et_sms_code);
            if (Str.isEmpty(code))
            {
                MyApp.toast(MyApp.getResString(R.string.please_your_check_code));
                set_focus(R.id.et_sms_code);
            } else
            {
                // Sends the code together with the number checked by this call.
                Json json = Json.parse("sms_captcha:" + code, "notify_phone:" + mobile);

                dialog_loading(MyApp.getResString(R.string.submiting_now), false);

                new Pthread(json)
                {
                    public void run()
                    {
                        String result = MyApp.http("/accounts/update_info", (Json) params[0]);
                        MyApp.ui_handler.post(new Prunnable(result)
                        {
                            public void run()
                            {
                                dialog_hide();
                                Json json = Json.parse("" + params[0]);

                                if (json.num("code") == 0)
                                {
                                    MyApp.is_change_user_info = true;
                                    MyApp.ag_load_user_center = true;
                                    MyApp.user.set("notify_phone", mobile);

                                    MyApp.toast(MyApp.getResString(R.string.save_success));
                                    finish();
                                } else
                                {
                                    MyApp.toast(json.str("msg", MyApp.getResString(R.string.save_fail)));
                                }
                            }
                        });
                    }
                };

            }

        }
    }


    public boolean chk_mobile()
    {
        boolean chk = false;
        // Spaces are stripped first, so "138 0013 8000" is checked as 13800138000.
        mobile = get_text(R.id.et_mobile).replace(" ", "");
        if (Str.isEmpty(mobile))
        {
            MyApp.toast(MyApp.getResString(R.string.please_input_your_phone_number));
            set_focus(R.id.et_mobile);
        } else if (!Str.is_mobile(mobile))
        {
            MyApp.toast(MyApp.getResString(R.string.please_input_phone_number_illegal));
            set_focus(R.id.et_mobile);
        } else
        {
            chk = true;
        }

        // True only when the number is not empty and passes Str.is_mobile; otherwise the user sees
        // a toast and the field gets focus.
        return chk;
    }

    @Override
    public void ondestroy()
    {
        super.ondestroy();
        if (code_timer != null)
        {
            // Stops the ticks once the screen is gone.
            code_timer.cancel();
        }
    }

    class getCodeTimer extends CountDownTimer
    {
        public getCodeTimer(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
            //参数依次为总时长,和计时的时间间隔   
        }

        public void onTick(long millisUntilFinished)
        {
            // Integer division gives whole seconds: with 59500 ms left, the label reads "(59)"
            // before the re-get text.
            set_text(R.id.btn_get_code, "(" + millisUntilFinished / 1000 + ")" + MyApp.getResString(R.string.re_get));
        }

        public void onFinish()
        {
            // Lets the user request a code again.
            is_getting_code = false;
            set_text(R.id.btn_get_code, MyApp.getResString(R.string.re_get));
        }
    }

}
