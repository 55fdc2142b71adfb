/*
 * Finishes a successful payment on the main thread. A caller gets a PayHandler from
 * with(activity), sets money and type, and sendRequest posts a message carrying them to
 * handleMessage. payResult then flags the user centre for reload and asks the stats server whether
 * the user is new, to report ad conversions. It logs recharge analytics, including one-shot funnel
 * events, and shows a toast before closing the activity.
 */
package net.us.goldrushgo.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.rentenix.Json;
import com.rentenix.Pthread;
import com.rentenix.SysAction;
import com.umeng.analytics.game.UMGameAgent;

import java.util.HashMap;
import java.util.Map;

import net.us.goldrushgo.R;
import net.us.goldrushgo.oauth.GoogleAdwordsBuilder;

public class PayHandler extends Handler {
	private int mMoney;
	private int mType;
	/**
	 * Returned by the setters so calls can be chained.
	 */
	private PayHandler mHandler = this;
	private Activity mActivity;

	private PayHandler(Activity activity, Looper mainLooper) {
		super(mainLooper);
		mActivity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		// The activity, money and type come back out of obj, arg1 and arg2, as packed by
		// sendRequest.
		payResult((Activity) msg.obj, msg.arg1, msg.arg2);
	}

	public static PayHandler with(Activity activity) {
		return new PayHandler(activity, Looper.getMainLooper());
	}

	public PayHandler money(int money) {
		mMoney = money;
		return mHandler;
	}

	public PayHandler type(int type) {
		mType = type;
		return mHandler;
	}

	public void sendRequest() {
		// Values are read when this runs, so money and type must be set before calling it.
		mHandler.obtainMessage(0, mMoney, mType, mActivity).sendToTarget();
	}

	private void loadUserCenter() {
		MyApp.ag_load_user_center = true;
	}

	private void recordUserRecharge(final Activity context, final int money) {
		new Pthread() {
			public void run() {
				final Json json = new Json();
				json.set("c", SysAction.getDeviceID(context));
				json.set("user_id", MyApp.user.user_id());
				final String new_url = MyApp.server_stat() + "/is_new_user?"
						+ MyApp.http_parameter(json);

				final String new_doc = MyApp.http_get(new_url);
				Json d = Json.parse(new_doc);
				int code = d.num("code");
				// A code of 0 from is_new_user counts as a new user. Only then is a conversion
				// reported, with the paid amount as its value.
				if (code == 0) {
					// new user
					GoogleAdwordsBuilder.Builder builder = new GoogleAdwordsBuilder.Builder();

					builder.setStatus(true).setValue(String.valueOf(money))
							.setContext(context.getApplicationContext())
							.setLabel("O3gTCIrp_GwQicnTngM").build().report();

					// check pay
					json.set("flag", "pay");

					final String new_pay_url = MyApp.server_stat()
							+ "/is_new_user?" + MyApp.http_parameter(json);
					final String new_pay_doc = MyApp.http_get(new_pay_url);
					d = Json.parse(new_pay_doc);
					code = d.num("code");
					if (code == 0) {
						builder.setValue("0.0")
								.setContext(context.getApplicationContext())
								.setLabel("VJK_CPfw_GwQicnTngM").build().report();
					}
				}

			}
		};
	}

	private void payResult(Activity context, int money, int type) {
		loadUserCenter();
		recordUserRecharge(context, money);
		recordRechargeEvent(context, money, type);
		payFinish(context);
	}

	private void recordRechargeEvent(Activity context, int money, int type) {
		// funnel
		if (MyApp.WELCOME_REGISTER_SUCCESS) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("welcome", "ok");
			OtherSDK.event(context, "WELCOME_REGISTER_RECHARGE_SUCCESS", map);
			MyApp.WELCOME_REGISTER_SUCCESS = false;
		}

		if (MyApp.MAIN_MASK_TO_REGISTER_SUCCESS) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("mask", "ok");
			OtherSDK.event(context,
					"MASK_TO_REGISTER_SUCCESS_TO_RECHARGE_SUCCESS", map);
			MyApp.MAIN_MASK_TO_REGISTER_SUCCESS = false;
		}

		if (MyApp.HOME_RED_PACKAGE_TO_REGISTER_SUCCESS) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("red_package", "ok");
			OtherSDK.event(context,
					"HOME_RED_PACKAGE_TO_REGISTER_SUCCESS_TO_RECHARGE_SUCCESS",
					map);
			MyApp.HOME_RED_PACKAGE_TO_REGISTER_SUCCESS = false;
		}

		// Money and type are sent as text; for example, 100 and 2 give recharge=100 and type=2.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("recharge", money + "");
		map.put("type", type + "");
		OtherSDK.event(context, "RECHARGE_SUCCESS", map);

		UMGameAgent.pay(money, money, type);
	}

	private void payFinish(Activity activity) {
		MyApp.toast(MyApp.getResString(R.string.recharge_success),
				Toast.LENGTH_LONG);
		activity.finish();
	}

}
