/*
 * Form for adding or editing one delivery address: when the intent carries an address_id it
 * prefills the fields and offers deletion, otherwise it creates a new entry. The region is picked
 * level by level (province, city, area, street) through repeated get_city requests and list
 * dialogs. citys holds the list positions picked so far, which form the next request key, and
 * city_names holds the picked names, which are shown and submitted. data_submit checks the four
 * inputs, posts to the add or update endpoint on a Pthread and handles the reply on the UI thread.
 * Deletion goes through a yes/no dialog into dialog_btn_onclick.
 */
package net.us.goldrushgo.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentenix.Json;
import com.rentenix.PclickListener;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.rentenix.Str;
import com.rentenix.StringArray;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.BaseActivity;
import net.us.goldrushgo.common.MyApp;

public class UserAddressEdit extends BaseActivity {
    static String CURR_TITLE = "";
    ImageView switch_default = null;
    String address_id = "";
    /**
     * Per level, the list position picked in the region dialog, stored as a string; empty means
     * that level is not picked yet, and the filled prefix forms the get_address key.
     */
    String[] citys = new String[4];
    /**
     * Per level, the region name, filled from the intent in edit mode or from the dialog; shown
     * joined by spaces and sent as province, city, area and street.
     */
    String[] city_names = new String[4];
    /**
     * Mirrors the default switch image and is sent as default 1 or 0.
     */
    private boolean isDefaultAdd = false;

    @Override
    public void create() {
        layout(R.layout.user_delivery_address_edit);
        CURR_TITLE = MyApp.getResString(R.string.edit_address);
        set_text(R.id.title, CURR_TITLE);
        switch_default = (ImageView) find(R.id.switch_default);

        address_id = intent.str("address_id");//address_id 存在表示 编辑，不存在表示新增
        if (!Str.isEmpty(address_id)) {
            set_text(R.id.et_name, intent.str("name"));
            set_text(R.id.et_contact, intent.str("mobile"));
            set_text(R.id.et_address, intent.str("address"));
            // Only 1 counts as default; any other value starts the switch off.
            int defaultFlag = intent.num("default");
            if (defaultFlag == 1) {
                switch_default.setImageResource(R.drawable.checked_add);
                isDefaultAdd = true;
            } else {
                switch_default.setImageResource(R.drawable.unchecked_add);
                isDefaultAdd = false;
            }
            city_names[0] = intent.str("province");
            city_names[1] = intent.str("city");
            city_names[2] = intent.str("area");
            city_names[3] = intent.str("street");
            // Besides showing the stored region, this clears citys, so the picker starts again
            // from the top level.
            show_city_name();// 所在地

            show(R.id.action);//显示删除按钮
            set_text(R.id.action_title, MyApp.getResString(R.string.delete));
            // The confirmation's answer is handled in dialog_btn_onclick below, which performs the
            // delete.
            onclick(R.id.action, new PclickListener() {
                @Override
                public void onclick() {
                    dialog_yes_no(MyApp.getResString(R.string.warm_prompt),MyApp.getResString(R.string.your_confirm_delete_address));//显示确认删除的dialog
                }
            });
        }
        //给EditText 添加监听事件
        TextView name = (TextView)find(R.id.et_name);
        // Each watcher recolours only its own field as its text changes.
        name.addTextChangedListener(new MyTextWatch(name));

        TextView et_contact = (TextView)find(R.id.et_contact);
        et_contact.addTextChangedListener(new MyTextWatch(et_contact));

        TextView tv_citys = (TextView)find(R.id.tv_citys);
        tv_citys.addTextChangedListener(new MyTextWatch(tv_citys));

        TextView et_address = (TextView)find(R.id.et_address);
        et_address.addTextChangedListener(new MyTextWatch(et_address));

        onclick(R.id.rl_cities, new PclickListener() {// 地址选择
            @Override
            public void onclick() {
                // Clears only the positions and keeps the names, so the request starts from the
                // top-level list while the old region stays shown until a new province is picked.
                into_city_ids(false);
                get_city();//获取地区并显示dialog
            }
        });

        onclick(R.id.switch_default, new PclickListener() {
            @Override
            public void onclick() {
                // 判断默认地址的开关状态
                if (isDefaultAdd) {
                    isDefaultAdd = false;
                    switch_default.setImageResource(R.drawable.unchecked_add);
                } else {
                    isDefaultAdd = true;
                    switch_default.setImageResource(R.drawable.checked_add);
                }
            }
        });
        // data_submit is bound here by its name as a string, so renaming the method means changing
        // this string too.
        onclick(R.id.btn_submit, "data_submit");
    }

    //提交数据
    public void data_submit() {
        String et_name = get_text(R.id.et_name);
        if (Str.isEmpty(et_name)) {
            set_focus(R.id.et_name);//聚焦输入框里
            MyApp.toast(MyApp.getResString(R.string.please_input_name));
            return;
        }

        String et_contact = get_text(R.id.et_contact);
        if (Str.isEmpty(et_contact)) {
            set_focus(R.id.et_contact);//聚焦输入框里
            MyApp.toast(MyApp.getResString(R.string.please_input_contact));
            return;
        }

        // The region has no text input to focus, so only a toast is shown.
        String tv_citys = get_text(R.id.tv_citys);
        if (Str.isEmpty(tv_citys)) {
            MyApp.toast(MyApp.getResString(R.string.please_select_city_loc));//请选择城市区域
            return;
        }

        String et_address = get_text(R.id.et_address);
        if (Str.isEmpty(et_address)) {
            set_focus(R.id.et_address);//聚焦输入框里
            MyApp.toast(MyApp.getResString(R.string.please_input_detail_address));
            return;
        }

        // The detail address is trimmed here before sending.
        Json params = Json.parse("name:" + et_name, "mobile:" + et_contact, "address:" + et_address.toString().trim(),
                "default:" + (isDefaultAdd ? 1 : 0)); //默认地址
        // Copies the four names in level order; after a pick in this screen, unpicked levels hold
        // empty strings.
        String[] level_keys = {"province", "city", "area", "street"};
        for (int i = 0; i < city_names.length && i < level_keys.length; i++)
            params.set(level_keys[i], city_names[i]);

        String api = "/ship/address/add";//添加地址
        //address_id 为空表示添加地址
        if (!Str.isEmpty(address_id)) {
            // An update sends the same fields plus address_id.
            api = "/ship/address";//更新地址
            params.set("address_id", address_id);//就传id
        }
        dialog_loading(MyApp.getResString(R.string.submiting_now));
        // The request runs off the UI thread; the reply is posted back through ui_handler because
        // dialogs and toasts must be touched on the UI thread.
        new Pthread(api, params) {
            @Override
            public void run() {
                final String result = MyApp.http((String) params[0], (Json) params[1]);
                MyApp.ui_handler.post(new Prunnable(result) {
                    @Override
                    public void run() {
                        dialog_hide();
                        // Inside the Prunnable, params[0] is the reply text given to its
                        // constructor; code 0 means success, and on failure the server's msg is
                        // shown, or the stock failure text when there is none.
                        Json json = Json.parse("" + params[0]);
                        if (json.num("code") == 0) {
                            MyApp.toast(MyApp.getResString(R.string.data_save_success));
                            // Returns a success result so the caller can reload its list.
                            start_activity_set_result(true, new Json());
                        } else
                            MyApp.toast(json.str("msg", MyApp.getResString(R.string.data_save_fial)));
                    }
                });
            }
        };
    }

    private void get_city() {
        dialog_loading(MyApp.getResString(R.string.getting));
        new Pthread() {
            @Override
            public void run() {
                // Joins the picked positions of at most three levels, stopping at the first empty
                // one: with citys {"2","5","",""} the key is 0_2_5, and with nothing picked it is
                // just 0.
                String key = "0";
                for (int i = 0; i < citys.length && i < 3 && !Str.isEmpty(citys[i]); i++)
                    key += "_" + citys[i];
                String result = MyApp.http_get("/other/get_address?key=" + key);
                MyApp.ui_handler.post(new Prunnable(result) {
                    @Override
                    public void run() {
                        dialog_hide();
                        Json json = Json.parse("" + params[0]);
                        if (json.num("code") == 0) {
                            StringArray arr = StringArray.parse(json.sarr("data"));
                            // An empty list means the previous level was the last one, so the
                            // picked names are shown instead.
                            if (arr.size() == 0) {//data为空时，显示已选的地区
                                show_city_name();
                            } else {
                                // The whole reply is handed on so dialog_item_onclick can read
                                // both data and ending from it.
                                dialog_item(-1, arr, json);//省市区dialog
                            }
                        }
                    }
                });
            }
        };
    }

    @Override
    public void dialog_item_onclick(int t, int item, Json json) {// <==>onclick(),但和click稍有区别，因为还能迭代
        dialog_hide();
        String[] datas = json.sarr("data");
        // A pick beyond the returned list is ignored.
        if (datas == null || datas.length <= item)
            return;

        // The first empty slot is the level being picked now.
        for (int i = 0; i < citys.length; i++) {
            if (Str.isEmpty(citys[i])) {
                // Picking a new province discards every previously chosen level and name, and
                // the shown region with them until the last level is picked.
                if (i == 0) {
                    into_city_ids(true);
                    set_text(R.id.tv_citys, "");
                }
                // Stores the list position, not a server id; the next key is built from these
                // positions.
                citys[i] = "" + item;
                city_names[i] = datas[item];
                // Stops after the fourth level or when the server marks this list as the last; for
                // example, a province pick with ending false requests the city list.
                if (i < 3 && !json.boo("ending")) {//ending ：true/false 表示是否是最后结束的的一个地区
                    get_city();
                } else {
                    show_city_name();
                }
                return;
            }
        }
        // All four levels are already filled, so only the names are shown.
        show_city_name();
    }

    /**
     * Joins the names with spaces up to the first empty one after the first, so {"A","B","","X"}
     * shows A B; it then clears citys so the next pick starts at the province level.
     */
    private void show_city_name() {
        String name = city_names[0];
        for (int i = 1; i < city_names.length && !Str.isEmpty(city_names[i]); i++)
            name += " " + city_names[i];
        set_text(R.id.tv_citys, name);//通常只用于显示名城市名字
        into_city_ids(false);
    }

    private void into_city_ids(boolean is_all) {//重置citys，is_all时也重置city_names
        for (int i = 0; i < citys.length; i++)
            citys[i] = "";

        if (is_all) for (int i = 0; i < city_names.length; i++)
            city_names[i] = "";
    }

    //删除地址的回调方法
    @Override
    public void dialog_btn_onclick(int t, int item, Json json) {
        // Closes the confirmation first, then deletes the address this screen was opened with
        // through a GET carrying address_id.
        dialog_hide();
        dialog_loading(MyApp.getResString(R.string.deletting));
        new Pthread() {
            @Override
            public void run() {
                String result = MyApp.http_get("/ship/address/del?address_id=" + address_id);
                MyApp.ui_handler.post(new Prunnable(result) {
                    @Override
                    public void run() {
                        dialog_hide();
                        Json json = Json.parse("" + params[0]);
                        if (json.num("code") == 0) {
                            MyApp.toast(MyApp.getResString(R.string.delete_success));// 删除成功
                            start_activity_set_result(true, new Json());
                        } else
                            MyApp.toast(json.str("msg", MyApp.getResString(R.string.delete_fail)));
                    }
                });
            }
        };
    }

    //删除地址的回调方法
    public void address_del_result(Json json) {
        // Same success and failure handling as the delete reply in dialog_btn_onclick.
        if (json.num("code") == 0) {
            MyApp.toast(MyApp.getResString(R.string.delete_success));// 删除成功
            start_activity_set_result(true, new Json());
        } else
            MyApp.toast(json.str("msg", MyApp.getResString(R.string.delete_fail)));
    }

    //编辑框监听事件
    private class MyTextWatch implements TextWatcher {
        /**
         * The field whose colour this watcher updates.
         */
        private TextView textView;

        public MyTextWatch(TextView textView) {
            this.textView = textView;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Empty text gets text_96 and any other text gets text_32; because the watcher also
            // sits on tv_citys, its colour follows when the region is cleared or filled in code.
            if (s.toString().length() == 0) {
                textView.setTextColor(context.getResources().getColor(R.color.text_96));
            } else {
                textView.setTextColor(context.getResources().getColor(R.color.text_32));
            }
        }
    }
}
