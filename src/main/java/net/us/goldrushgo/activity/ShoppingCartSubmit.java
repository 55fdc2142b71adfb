/*
 * Shows a confirmation screen for the shopping-cart items picked in
 * ShoppingCartFragment.buyIdList, totals their counts against the user's balance, and submits the
 * order. data_show builds the order string and total once, and the optional voucher list comes
 * from the intent or is fetched on demand. Voucher and pay-mode choices change red_money_num and
 * pay_mode, which submit_data and success_tip later read. A successful buy removes the items from
 * MyApp.shopping_cart_prizes, adjusts the local balance and opens BuySuccessTip.
 */
package net.us.goldrushgo.activity;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rentenix.Json;
import com.rentenix.JsonArray;
import com.rentenix.PclickListener;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.rentenix.Str;
import com.rentenix.StringArray;
import com.umeng.analytics.game.UMGameAgent;

import java.net.URLEncoder;
import java.util.ArrayList;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.BaseActivity;
import net.us.goldrushgo.common.ConstData;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.common.Pfile;
import net.us.goldrushgo.common.User;
import net.us.goldrushgo.widget.Pdialog;

public class ShoppingCartSubmit extends BaseActivity {

	final static int JDWY_RECHARGE_RESULT = 1;
	/**
	 * Static, so the confirm-order title set in create stays readable from outside this instance.
	 */
	static String CURR_TITLE = "";
	
	Pdialog buy_success_pdialog;
	boolean enoughPay;

	private final int DIALOG_CANCEL_TIP = 1;
	private final int DIALOG_BUY_SUCCESS_TIP = 2;

	LinearLayout layout_prizes;
	ImageView ico_all_count;
	String query_key, user_id, pay_item_cache = "", pay_mode = "", online_pay_mode = "";
	Drawable ico_top, ico_bottom;

	int user_money = 0, curr_buy_num = 0;
	LinearLayout layout_prize_pay, layout_pay_items;
	ImageView ico_pay_count;

	int color_86 = MyApp.color(R.color.text_86);
	int color_51 = MyApp.color(R.color.menu_text);
	int color_cc = MyApp.color(R.color.hint);

	LinearLayout layout_red_moneys;
	ImageView ico_red_money;
	/**
	 * red_money_idx is -1 when no voucher is chosen; red_money_id and red_money_num are 0 in that
	 * case, so the buy request sends bonus_id 0 and the full total is charged.
	 */
	int red_money_idx = -1, red_money_id = 0, red_money_num = 0;
	/**
	 * has_get_red_money is false only when the intent brought no voucher data, which makes the
	 * first tap on the voucher row fetch the list from the server.
	 */
	boolean has_get_red_money = true, red_money_data_loading = false;
	ArrayList<View> red_money_icos = new ArrayList<View>();
	String str_buy_data = "", str_red_money_tip = "";

	@Override
	public void create() {
		layout(R.layout.shopping_cart_submit);
		
		set_stat_name("提交购物车订单");

		CURR_TITLE = MyApp.getResString(R.string.comfirm_order);
		set_text(R.id.title, CURR_TITLE);
		
		show(find(R.id.action));
		hide(find(R.id.action_title));
		show(find(R.id.action_image));
		Pfile.image_show((ImageView) find(R.id.action_image), R.drawable.ico_help_right_tip);
		onclick(find(R.id.action), new PclickListener() {			
			@Override
			public void onclick() {
				dialog_tip(MyApp.getResString(R.string.warm_prompt), 
						MyApp.getResString(R.string.recharge_content),
						StringArray.from_str(MyApp.getResString(R.string.i_know)));
			}
		});
		
		// An empty cart has nothing to confirm, so the screen closes before any layout is filled.
		if (MyApp.shopping_cart_prizes.size() == 0) {
			MyApp.toast(MyApp.getResString(R.string.shop_no_data));
			finish();
		} else {

			if (!User.isLogin()) {
				ConstData.login(context);
			}

			hide(R.id.tv_pay_type_title);
			ico_top = getResources().getDrawable(R.drawable.ico_arrow_top);
			ico_bottom = getResources().getDrawable(R.drawable.ico_arrow_bottom);
			ico_red_money = image_view(R.id.ico_red_money);

			layout_prizes = linear_layout(R.id.layout_prizes);

			data_show();

			show(layout_prizes);

			layout_pay_items = linear_layout(R.id.layout_pay_items);
			onclick(R.id.cb_balance, context, "select_pay_mode", new Object[]{""});

			layout_red_moneys = linear_layout(R.id.layout_red_moneys);
			onclick(R.id.layout_red_money, "select_red_money");
			// Intent code 0 means the caller already loaded the voucher list and passed it in
			// "data"; any other code defers loading to select_red_money.
			if (intent.num("code") == 0) {
				Json[] red_money_datas = Json.parse_jarr(intent.str("data"));
				red_money_data_band(red_money_datas);
				if (red_money_datas != null && red_money_datas.length > 0) {
					set_text(R.id.tv_pay_red_money_count, str_red_money_tip);
				} else {
					set_text(R.id.tv_pay_red_money_count, "");
				}
			} else {
				has_get_red_money = false;
			}

			// The submit button pays from the balance or opens Recharge, depending on enoughPay
			// set by data_show.
			onclick(R.id.btn_submit, "submit_data");

			UMGameAgent.init(context);
		}
	}

	@Override
	public void onstart() {
		// Either flag means the user has moved on to another flow, so this screen closes;
		// otherwise, after a user-center reload, the shown balance is refreshed.
		if (MyApp.goto_user_buy_history) {
			finish();
		} else if (MyApp.is_from_register) {
			finish();
		} else if (MyApp.ag_load_user_center) {
			user_money = MyApp.user.num("balance", 0);
			set_text(R.id.tv_user_balance, "" + user_money);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (MyApp.is_wx_pay_status) {
			MyApp.is_wx_pay_status = false;
		}
	}
	
	public void show_or_hide_pay_mode() {
		if (layout_prize_pay.getVisibility() == View.GONE) {
			show(layout_prize_pay);
			ico_pay_count.setBackgroundDrawable(ico_top);
		} else {
			hide(layout_prize_pay);
			ico_pay_count.setBackgroundDrawable(ico_bottom);
		}
	}
	
	public void data_show() {
		
		// For each id in buyIdList order, every cart entry with that goods_id adds its count to
		// the total and a row to the list. For example, ids [7, 9] with counts 2 and 1 give a
		// total of 3 and the string "7|3|2,9|4|1" (goods_id|prize_id|count), after the leading
		// comma is cut.
		user_money = MyApp.user.num("balance", 0);
		set_text(R.id.tv_user_balance, "" + user_money);

		JsonArray jsons = MyApp.shopping_cart_prizes;
		LinearLayout layout_prize_list = linear_layout(R.id.layout_prize_list);
		layout_prize_list.removeAllViews();

		View view_prize_item;

		str_buy_data = "";

		for (int j = 0; j < ShoppingCartFragment.buyIdList.size(); j++) {
			for (int i = 0; i < jsons.size(); i++) {
				Json json = jsons.get(i);
				if (ShoppingCartFragment.buyIdList.get(j).intValue() != json.num("goods_id")) continue;

				curr_buy_num += json.num("count", 0);

				view_prize_item = MyApp.inflate(R.layout.shopping_cart_submit_item);
				set_text(view_prize_item.findViewById(R.id.tv_prize_title), json.str("title"));
				set_text(view_prize_item.findViewById(R.id.tv_buy_count), MyApp.getResString(R.string.pepole_ci, json.str("count")));

				layout_prize_list.addView(view_prize_item);

				str_buy_data += "," + json.num("goods_id") + "|" + json.num("prize_id") + "|" + json.str("count");
			}
		}

		// Only strip the leading comma when at least one entry matched; an empty string stays
		// empty.
		if (str_buy_data.length() > 1) {
			str_buy_data = str_buy_data.substring(1);
		}

		set_text(R.id.tv_all_count, curr_buy_num + " " + MyApp.getResString(R.string.qiangbi_1));
		set_text(R.id.tv_pay_balance_count, curr_buy_num + " " + MyApp.getResString(R.string.qiangbi_1));

		// The button reads as pay when the balance covers the whole total, ignoring any voucher;
		// otherwise it offers recharge.
		enoughPay = user_money >= curr_buy_num;
		set_text(R.id.btn_submit, enoughPay ? MyApp.getResString(R.string.pay) : MyApp.getResString(R.string.go_to_recharge));
	}

	public void select_pay_mode(String type) {
		// Tapping the balance option while it is already selected opens the pay panel and falls
		// through to the online mode, if one has been set.
		if (Str.isEmpty(type)
				&& pay_mode.equals(type)) {

			if (layout_prize_pay.getVisibility() == View.GONE) {
				show(layout_prize_pay);
				ico_pay_count.setBackgroundDrawable(ico_top);
			}

			select_online_pay_mode();

			return;
		}

		if (curr_buy_num - red_money_num < 1) {
			pay_mode = "";
		}

		pay_mode = type;
		View v;
		for (int i = 0; i < layout_pay_items.getChildCount(); i++) {
			v = layout_pay_items.getChildAt(i);
			// Each pay-item view is tagged with its mode string, and only the matching one gets
			// the checked box.
			if (v.getTag().toString().equals(type)) {
				set_background(v.findViewById(R.id.ico_selected), R.drawable.checkbox_pressed_on);
			} else {
				set_background(v.findViewById(R.id.ico_selected), R.drawable.checkbox_pressed_off);
			}
		}

		if (Str.isEmpty(type)) {
			show(R.id.tv_pay_balance_count);
		} else {
			hide(R.id.tv_pay_balance_count);
		}

		// In balance mode, if the amount left after the voucher is more than the balance (say
		// total 10, voucher 2, balance 5: 8 > 5), the user is told and moved to the online mode.
		if (Str.isEmpty(pay_mode)) {
			int pay_money = curr_buy_num - red_money_num;
			if (pay_money > 0 && pay_money > user_money) {
				MyApp.toast(MyApp.getResString(R.string.your_qiangbi_bz_please_pay));
				select_online_pay_mode();
			}
		}

	}

	public void select_online_pay_mode() {
		if (!Str.isEmpty(online_pay_mode)) {
			select_pay_mode(online_pay_mode);
		}
	}

	public void select_red_money() {
		// Repeated taps while the request runs only show a toast, so a second request is never
		// started.
		if (red_money_data_loading) {
			MyApp.toast(MyApp.getResString(R.string.red_back_data_getting));
			return;
		}

		if (has_get_red_money) {

			if (layout_red_moneys.getVisibility() == View.GONE) {
				show(layout_red_moneys);
				ico_red_money.setBackgroundDrawable(ico_top);
			} else {
				hide(layout_red_moneys);
				ico_red_money.setBackgroundDrawable(ico_bottom);
			}

		} else {

			red_money_data_loading = true;

			dialog_loading(MyApp.getResString(R.string.getting));

			new Pthread() {
				@Override
				public void run() {

					// The order string is URL-encoded because it holds the '|' and ',' separators.
					final String result = MyApp.http_get("/activity/bonus_list?q=200&string=" + URLEncoder.encode(str_buy_data));

					MyApp.ui_handler.post(new Prunnable(result) {
						@Override
						public void run() {
							dialog_hide();
							red_money_data_loading = false;

							Json json = Json.parse("" + params[0]);
							// -100 is the fallback when the reply has no code, so a missing or
							// unparsable reply counts as a load error and loading can be retried.
							int code = json.num("code", -100);
							if (code == -100) {

								MyApp.toast(MyApp.getResString(R.string.get_data_error));
							} else {

								has_get_red_money = true;

								if (code == 0) {

									red_money_data_band(json.jarr("data"));
									// Calling back in now that has_get_red_money is true takes the
									// toggle branch and opens the freshly filled list.
									select_red_money();

								} else {
									MyApp.toast(json.str("msg"));
								}
							}
						}
					});
				}
			};

		}
	}

	private void red_money_data_band(Json[] datas) {
		// An empty or null list leaves the existing rows and icons untouched.
		if (datas != null && datas.length > 0) {

			red_money_icos.clear();

			layout_red_moneys.removeAllViews();
			for (int i = 0; i < datas.length; i++) {

				Json j = datas[i];

				View v = MyApp.inflate(R.layout.shopping_cart_sumbit_red_money_item);
				set_text(v.findViewById(R.id.tv_money_1), j.str("value"));
				set_text(v.findViewById(R.id.tv_money_2), j.str("value") + MyApp.getResString(R.string.qiangbi_1));
				set_text(v.findViewById(R.id.tv_title), j.str("desc"));
				set_text(v.findViewById(R.id.tv_time), get_date(j.str("end")) + MyApp.getResString(R.string.expire));
				red_money_icos.add(v.findViewById(R.id.ico_selected));

				// Each row passes its own index, id and value, which selected_red_money uses to
				// track and toggle the choice.
				onclick(v, context, "selected_red_money", new Object[]{i, j.num("id"), j.num("value")});

				layout_red_moneys.addView(v);
			}
		}
	}

	public void selected_red_money(int idx, int id, int money) {
		// A voucher worth more than the total is refused: setting red_money_idx to idx makes the
		// next check treat the tap as a deselect, so the choice is cleared.
		if (money > curr_buy_num) {

			MyApp.toast(MyApp.getResString(R.string.red_money_dy_dot_by));

			if (red_money_idx > -1 && red_money_idx < red_money_icos.size()) {
				hide(red_money_icos.get(red_money_idx));
			}
			red_money_idx = idx;
		}

		// Tapping the chosen voucher again clears it and restores the full total as the balance
		// amount.
		if (red_money_idx == idx) {

			set_text(R.id.tv_pay_balance_count, curr_buy_num + " " + MyApp.getResString(R.string.qiangbi_1));
			set_background(R.id.ico_balance, R.drawable.checkbox_pressed_on);

			idx = -1;
			id = 0;
			money = 0;
		} else {

			// With total 10, a voucher of 3 leaves "7" to pay from the balance; a voucher of
			// exactly 10 leaves nothing, so the balance amount is blanked and its checkbox
			// unticked.
			boolean fully_covered = curr_buy_num == money;
			set_text(R.id.tv_pay_balance_count, fully_covered ? "" : (curr_buy_num - money) + " " + MyApp.getResString(R.string.qiangbi_1));
			if (fully_covered) {
				set_background(R.id.ico_balance, R.drawable.checkbox_pressed_off);
			}
		}

		// The previous voucher's tick is hidden before the new index is stored, so at most one
		// tick is visible.
		if (red_money_idx > -1 && red_money_idx < red_money_icos.size()) {
			hide(red_money_icos.get(red_money_idx));
		}

		red_money_idx = idx;
		red_money_id = id;
		red_money_num = money;

		if (idx > -1) {
			show(red_money_icos.get(idx));
		}

		set_text(R.id.tv_pay_red_money_count, money > 0 ? money + " " + MyApp.getResString(R.string.qiangbi_1) : str_red_money_tip);
	}

	public void submit_data() {
		if (!enoughPay) {

			// When the balance is short, submitting goes to recharge instead of placing the order.
			start_activity(Recharge.class);

		} else {

			String str = "";

			for (int j = 0; j < ShoppingCartFragment.buyIdList.size(); j++) {
				for (int i = 0; i < MyApp.shopping_cart_prizes.size(); i++) {
					Json json = MyApp.shopping_cart_prizes.get(i);
					if (ShoppingCartFragment.buyIdList.get(j).intValue() != json.num("goods_id")) continue;
					str += "," + json.num("goods_id") + "|" + json.num("prize_id") + "|" + json.num("count");
				}
			}
			// This substring assumes at least one cart entry matched buyIdList; it rebuilds the
			// same string as data_show but with the count read as a number.
			str = str.substring(1);

			dialog_loading(MyApp.getResString(R.string.submiting_now), false);

			// The buy request is sent only in balance mode.
			if (Str.isEmpty(pay_mode)) {

				new Pthread(str) {
					@Override
					public void run() {

						final String result = MyApp.http("/shopcart/buy", Json.parse("string:" + params[0],
								"bonus_id:" + red_money_id));

						MyApp.ui_handler.post(new Prunnable(result) {
							@Override
							public void run() {
								dialog_hide();
								Json json = Json.parse("" + params[0]);
								// Code 0 carries the query_key that success_tip forwards; 2 means
								// the balance is too low; -111 sends the user to log in.
								if (json.num("code") == 0) {

									query_key = json.str("query_key");

									success_tip();

								} else if (json.num("code") == 2) {
									MyApp.toast(json.str("msg", MyApp.getResString(R.string.your_qiangbi_bz_please_pay)));
								} else if (json.num("code") == -111) {
									ConstData.login(context);
								} else {
									MyApp.toast(json.str("msg", MyApp.getResString(R.string.server_busy)));
								}
							}
						});

					};
				};
			}
		}
	}

	/**
	 * Marks the purchase as bought through a recharge and records the payment amount and type in
	 * analytics before the common success handling.
	 */
	public void success_tip(int money, int type) {
		// 标记为充值购买
		MyApp.is_recharge_buy = true;
		// 友盟统计
		UMGameAgent.pay(money, money, type);

		success_tip();
	}

	public void success_tip() {

		// Taken before the removal loop, so it is the number of bought ids, not what is left in
		// the cart.
		int order_buy_count = ShoppingCartFragment.buyIdList.size();

		for (int j = 0; j < ShoppingCartFragment.buyIdList.size(); j++) {
			for (int i = 0; i < MyApp.shopping_cart_prizes.size(); i++) {
				Json json = MyApp.shopping_cart_prizes.get(i);
				if (ShoppingCartFragment.buyIdList.get(j).intValue() != json.num("goods_id")) continue;

				MyApp.shopping_cart_prizes.remove(i);
			}
		}

		ShoppingCartFragment.get_stat_num_other();

		// Makes onstart reload the balance and makes later screens refresh the user center.
		MyApp.ag_load_user_center = true;

		// 非直接充值购买时
		if (Str.isEmpty(pay_mode)) {
			// Balance 8 after buying 5 with a voucher of 2 leaves 5. A negative result is stored as
			// 0, and the local user is updated before the user center reloads.
			int user_money = MyApp.user.num("balance") - (curr_buy_num - red_money_num);
			if (user_money < 0) {
				user_money = 0;
			}
			MyApp.user.set("balance", user_money);
			User.set_user(MyApp.user);
		}

		start_activity(BuySuccessTip.class, true, Json.parse("query_key:" + query_key, "order_buy_count:" + order_buy_count));

	}

	@Override
	public void dialog_btn_onclick(int t, int item, Json json) {
		dialog_hide();
		// Item 0 of the leave-order confirmation closes the screen; other items keep it open.
		if (t == DIALOG_CANCEL_TIP) {
			if (item == 0) {
				finish();
			}
		} else if (t == DIALOG_BUY_SUCCESS_TIP) {
			if (buy_success_pdialog != null) {
				buy_success_pdialog.close();
				buy_success_pdialog = null;
			}

			// Item 0 returns to the caller with ag_load:true so it reloads; item 1 opens the buy
			// history and closes this screen.
			if (item == 0) {
				start_activity_set_result(true, Json.parse("ag_load:true"));
			} else if (item == 1) {
				ConstData.page_to_buy_history(context);

				finish();
			}
		}
	}

	@Override
	public boolean onback(int t) {
		// Back presses open the leave confirmation instead of closing at once; its answer arrives
		// in dialog_btn_onclick as DIALOG_CANCEL_TIP.
		dialog_yes_no(DIALOG_CANCEL_TIP, MyApp.getResString(R.string.dialog_tip), 
                MyApp.getResString(R.string.jihuibudengren_qingsansierxing),
                StringArray.from_str(MyApp.getResString(R.string.out_i_xx)), 
                (t == 0 ? 2 : 1), 
                new Json());
		return false;
	}

	private String get_date(String date_time) {
		// Keeps the text up to and including the first space, for example "day time" becomes "day
		// ", and returns text with no space unchanged.
		return date_time.contains(" ") ? date_time.substring(0, date_time.indexOf(" ") + 1) : date_time;
	}

}
