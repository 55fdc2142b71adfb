/*
 * Takes one phone number for the recharge address, prefilled from the intent when an address_id is
 * present, and posts it to /ship/vddress on a Pthread. The reply is handled on the UI thread, and
 * code 0 hands a success result back to the caller.
 */
package net.us.goldrushgo.activity;

import com.rentenix.Json;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.rentenix.Str;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.BaseActivity;
import net.us.goldrushgo.common.MyApp;

/*
 * 用户虚拟手机收货地址
 */
public class UserAddressNumber extends BaseActivity {
	static String CURR_TITLE = "";
	String address_id = "";

	@Override
	public void create() {
		layout(R.layout.user_address_number);
		CURR_TITLE = MyApp.getResString(R.string.input_number);// 输入号码
		set_text(R.id.title, CURR_TITLE);

		// A non-empty address_id means an existing number is being changed, so its phone is
		// prefilled.
		address_id = intent.str("address_id");
		if (!Str.isEmpty(address_id)) {
			set_text(R.id.et_mobile, intent.str("phone"));
		}

		onclick(R.id.btn_submit, "data_submit");
	}

	public void data_submit() {
		String et_mobile = get_text(R.id.et_mobile);
		if (Str.isEmpty(et_mobile)) {
			set_focus(R.id.et_mobile);
			MyApp.toast(MyApp.getResString(R.string.please_input_phone_number));// 请输入手机号码
			return;
		}

		Json params = Json.parse("phone:" + et_mobile);

		dialog_loading(MyApp.getResString(R.string.submiting_now));
		new Pthread(params) {

			@Override
			public void run() {
				// Only the phone is sent, for both new and existing numbers, to the same path the
				// list reads from.
				final String result = MyApp.http("/ship/vddress",
						(Json) params[0]);
				MyApp.ui_handler.post(new Prunnable(result) {

					@Override
					public void run() {
						dialog_hide();
						Json json = Json.parse("" + params[0]);
						if (json.num("code") == 0) {
							MyApp.toast(MyApp.getResString(R.string.data_save_success));// 数据保存成功
							start_activity_set_result(true, new Json());
						} else
							MyApp.toast(json.str("msg", MyApp.getResString(R.string.data_save_fail)));
					}
				});
			}
		};
	}
}
