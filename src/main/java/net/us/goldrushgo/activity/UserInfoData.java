/*
 * Edits a single profile value, chosen by the intent's "type": nickname, notify_phone,
 * notify_email or friend. create sets the title, the prefilled text, a type-specific hint and
 * input limits. Save calls submit_data, which checks the input for that type and posts it on a
 * background thread. On code 0 it updates the cached MyApp.user and sets
 * MyApp.is_change_user_info, so UserInfo reloads in its onstart, then closes.
 */
package net.us.goldrushgo.activity;

import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import com.rentenix.Json;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.rentenix.Str;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.BaseActivity;
import net.us.goldrushgo.common.MyApp;

public class UserInfoData extends BaseActivity
{
    static String CURR_TITLE = "";
    private EditText et_txt;
    /**
     * Defaults to "nickname" when the intent has no type.
     */
    private String type = "";

    public void create()
    {
        layout(R.layout.user_info_data);

        CURR_TITLE = MyApp.getResString(R.string.setting);
        type = intent.str("type", "nickname");
        // The title extra wins, with the setting string as the fallback.
        CURR_TITLE = intent.str("title", MyApp.getResString(R.string.setting));
        set_text(R.id.title, CURR_TITLE);

        show(R.id.action);
        set_text(R.id.action_title, MyApp.getResString(R.string.save));
        onclick(R.id.action, "submit_data");

        et_txt = edit_text(R.id.et_txt);
        et_txt.setHint(MyApp.getResString(R.string.please_inpit));
        et_txt.setText(intent.str("body"));

        // Replaces the generic hint for the three profile types; other types keep the generic one.
        setHint();

        if ("nickname".equals(type))
        {
            // Nicknames are capped at 12 characters; phones at 13 with a phone keypad; other types
            // have no cap.
            et_txt.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(12) });
        } else if ("notify_phone".equals(type))
        {
            et_txt.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(13) });
            et_txt.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        // The clear button empties the field, and each text change runs input_check.
        onclick(R.id.btn_clear, "set_text", R.id.et_txt, "");
        on_text_changed(et_txt, context, "input_check");
    }

    private void setHint()
    {
        if ("nickname".equals(type))
        {
            et_txt.setHint(MyApp.getResString(R.string.please_input_nickname));
        } else if ("notify_phone".equals(type))
        {
            et_txt.setHint(MyApp.getResString(R.string.please_input_phone));
        } else if ("notify_email".equals(type))
        {
            et_txt.setHint(MyApp.getResString(R.string.please_input_mail));
        }
    }

    public void input_check()
    {
        // The clear button shows only while the field has text.
        if (Str.isEmpty(get_text(R.id.et_txt)))
        {
            hide(R.id.btn_clear);
        } else
        {
            show(R.id.btn_clear);
        }
    }


    public void submit_data()
    {
        // Input is trimmed first, so text of only spaces counts as empty; for friend, empty input
        // sets focus without a toast.
        String txt = get_text(R.id.et_txt).trim().toString();
        String url = "";
        Json json = new Json();

        if (Str.isEmpty(txt))
        {
            if ("nickname".equals(type))
            {
                MyApp.toast(MyApp.getResString(R.string.please_input_nickname));
            } else if ("notify_phone".equals(type))
            {
                MyApp.toast(MyApp.getResString(R.string.please_input_phone));
            } else if ("notify_email".equals(type))
            {
                MyApp.toast(MyApp.getResString(R.string.please_input_mail));
            } else if ("friend".equals(type))
            {
            }
            set_focus(R.id.et_txt);
        } else
        {
            if ("nickname".equals(type))
            {
                url = "/accounts/update_info";
                json.set("nickname", txt);
            } else if ("notify_phone".equals(type))
            {
                // Spaces are removed before the length rule of 8 to 13: "138 0013 8000" becomes 11
                // digits and passes, while "1234 567" becomes 7 and is rejected.
                txt = txt.replace(" ", "");
                if (txt.length() < 8 || txt.length() > 13)
                {
                    MyApp.toast(MyApp.getResString(R.string.phone_number_illegal));
                    set_focus(R.id.et_txt);
                    return;
                }
                url = "/accounts/update_info";
                json.set("notify_phone", txt);

            } else if ("notify_email".equals(type))
            {
                if (!Str.is_email(txt))
                {
                    MyApp.toast(MyApp.getResString(R.string.please_input_email_illegal));
                    set_focus(R.id.et_txt);
                    return;
                }
                url = "/accounts/update_info";
                json.set("notify_email", txt);

            } else if ("friend".equals(type))
            {
                // Friend requests post the text as inviter_id to a different endpoint.
                url = "/friend/friend_add";
                json.set("inviter_id", txt);
            }
            dialog_loading(MyApp.getResString(R.string.submiting_now), false);

            new Pthread(url, json)
            {
                public void run()
                {
                    String result = MyApp.http("" + params[0], (Json) params[1]);
                    MyApp.ui_handler.post(new Prunnable(result)
                    {
                        public void run()
                        {
                            dialog_hide();
                            Json json = Json.parse("" + params[0]);

                            if (json.num("code") == 0)
                            {
                                // These flags are set on any success, including friend, though
                                // only the three profile types update a cached field below.
                                MyApp.is_change_user_info = true;
                                MyApp.ag_load_user_center = true;

                                // The cached value is read again from the field here, not taken
                                // from the txt that was sent; the phone drops its spaces again.
                                if ("nickname".equals(type))
                                {
                                    MyApp.user.set("nickname", get_text(R.id.et_txt));
                                } else if ("notify_phone".equals(type))
                                {
                                    MyApp.user.set("notify_phone", get_text(R.id.et_txt).replace(" ", ""));
                                } else if ("notify_email".equals(type))
                                {
                                    MyApp.user.set("notify_email", get_text(R.id.et_txt));
                                }
                                MyApp.toast(MyApp.getResString(R.string.save_success));
                                // Only success closes the editor; a failure toast keeps it open
                                // for another try.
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
