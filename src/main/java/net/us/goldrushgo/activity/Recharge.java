/*
 * Shows a recharge page with a grid of payment methods taken from the app config, a second grid of
 * fixed amounts for methods that offer them, labels for the chosen amount, and a submit button
 * that posts the order on a worker thread. Data flows from MyApp.sys_data "pay_list" into
 * PayTypeAdapter. Selecting a method fills PayMoneyAdapter, whose selected amount reports back
 * through OnCompleteListener to set pay_mode, money and payParams on the activity. Methods without
 * fixed amounts report with startPay true, which calls recharge() at once. Both adapters pad their
 * lists with empty Json cells to a multiple of three and keep selection as a "selected" flag
 * inside each Json item.
 */
package net.us.goldrushgo.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentenix.Json;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.rentenix.Str;
import com.umeng.analytics.game.UMGameAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.BaseActivity;
import net.us.goldrushgo.common.ConstData;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.common.OtherSDK;
import net.us.goldrushgo.common.PayHandler;
import net.us.goldrushgo.common.Pfile;
import net.us.goldrushgo.common.User;
import net.us.goldrushgo.widget.CustomHeightGridView;

/**
 * Activity holding the current choice in pay_mode, money and payParams, which the adapter
 * callbacks write and recharge() reads.
 */
public class Recharge extends BaseActivity{
	/**
	 * Dialog button id; dialog_btn_onclick closes the page when it receives this value.
	 */
	private final static int CLOSE_ACTIVITY = 0x124;
	
	CustomHeightGridView layout_pay_type;//充值方式
	LinearLayout layout_money_container;//充值金额
	CustomHeightGridView layout_pay_money;//充值金额选择
	
	private TextView tvPayRp;
	private TextView tvPayTkoin;
	
	/**
	 * Amount as text, sent as the money parameter; set to rate times tk when an amount is picked,
	 * or to "0" for methods that pay at once.
	 */
	String money = "";
	String pay_item_cache = "";
	/**
	 * Type string of the chosen method; empty until a method reports through OnCompleteListener,
	 * and recharge() refuses to run while it is empty.
	 */
	String pay_mode = "";
	
	/**
	 * True until the first onstart() completes; the first pass loads the config, later passes
	 * check the login and refresh the user.
	 */
	boolean is_first_call = true;
	PayTypeAdapter mPayTypeAdapter;
	static String CURR_TITLE = "";//标题

	/**
	 * Request code passed when the PayPal web page is opened for a result.
	 */
	private final static int REQUEST_PAY = 0x1111110; //请求码

	private Button mBtnSubmit;
	/**
	 * Extra data the chosen method hands over through OnCompleteListener, such as the mimopay key.
	 */
	private Json payParams = new Json();//充值参数

	@Override
	public void create() { start(); }

	/**
	 * Builds the page once from create(): binds the views, shows the user, wires submit, fills the
	 * method grid and starts the page timer that ondestroy() reads back.
	 */
	private void start() {
		layout(R.layout.recharge);

		CURR_TITLE = MyApp.getResString(R.string.recharge);
		set_text(R.id.title, CURR_TITLE);
		
		layout_pay_type = (CustomHeightGridView)find(R.id.layout_pay_type);

		layout_money_container = linear_layout(R.id.layout_money_container);
		layout_pay_money = (CustomHeightGridView)find(R.id.layout_pay_money);
		// Placeholder that the amount grid shows while its adapter has no cells.
		TextView tv = new TextView(context);
		tv.setText("empty");
		tv.setHeight(50);
		tv.setWidth(100);
		layout_pay_money.setEmptyView(tv);

		tvPayRp = text_view(R.id.tv_pay_rp);
		tvPayTkoin = text_view(R.id.tv_pay_tkoin);
		
		showUserInfo();
		
		mBtnSubmit = (Button) find(R.id.btn_submit);
		mBtnSubmit.setOnClickListener(submit);
		
		setup_pay_mode();

		UMGameAgent.init(context);
		// Starts the timer whose elapsed value ondestroy() turns into the RECHARGE_LEVEL event.
		OtherSDK.TimeUtil.start();

		Map<String, Object> map = new HashMap<>();
		map.put("recharge","show");
		OtherSDK.event(context, "RECHARGE_PAGE_SHOW", map);
		// An extra event marks visits that come right after a successful welcome registration.
		if (MyApp.WELCOME_REGISTER_SUCCESS) {
			map = new HashMap<>();
			map.put("recharge","show");
			OtherSDK.event(context, "WELCOME_REGISTER_RECHARGE", map);
		}
	}

	/**
	 * 返回页面
	 */
	@Override
	public void onstart() {
		// A pending jump to a home tab closes this page before anything else runs.
		if(MyApp.goto_index_fragment_idx > -1){
			finish();
		}else{
			//重加载配置
			if(is_first_call){
				// On the first visit the app config is reloaded with the setup_pay_mode tag;
				// returning visits skip this and only check the session.
				MyApp.app_config(context, "setup_pay_mode");
			}else{
				//用户已经退出登录时，关闭当前窗口
				if(!User.isLogin()){
					finish();
				}else if(MyApp.ag_load_user_center){
					//载入用户中心
					getUserInfo();
				}
			}

			// A state extra of "1" flags that the page was reached from the main mask.
			String state = intent.str("state");
			if(!Str.isEmpty(state) && "1".equals(state)){
				MyApp.MAIN_MASK_CLICK = true;
			}

			//进入充值埋点
			if(MyApp.MAIN_MASK_TO_REGISTER_SUCCESS) {
				Map<String, String> map = new HashMap<>();
				map.put("recharge", "show");
				OtherSDK.event(context, "MASK_TO_REGISTER_SUCCESS_TO_RECHARGE", map);
			}
			if(MyApp.HOME_RED_PACKAGE_TO_REGISTER_SUCCESS) {
				Map<String, String> map = new HashMap<>();
				map.put("recharge", "show");
				OtherSDK.event(context, "HOME_RED_PACKAGE_TO_REGISTER_SUCCESS_TO_RECHARGE", map);
			}
			is_first_call = false;
		}
	}

	@Override
	public void ondestroy() {
		super.ondestroy();
		// Pairs with TimeUtil.start() in start(); the duration picks the event name through
		// calcDuration.
		long duration = OtherSDK.TimeUtil.end();
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("recharge", "stop");
		OtherSDK.event(context, OtherSDK.calcDuration(duration, "RECHARGE_LEVEL"), map);
	}


	/**
	 * 支付方式
	 */
	public void setup_pay_mode() {
		// 缓存Pay项，判断该项是否已改变
		if(Str.isEmpty(pay_item_cache)){
			// The first call stores the raw list text; later calls compare the current list with
			// it and return early when it matches, so the grids and the current choice are not
			// rebuilt.
			pay_item_cache = MyApp.sys_data.str("pay_list");
		}else if(pay_item_cache.equals(MyApp.sys_data.str("pay_list"))){
			//若已缓存且相同,则不执行数据重载
			return;
		}
		
		// Cleared before the rebuild and set again only when a redraw reports a method: a
		// preselected method with fixed amounts does so through its first amount, a pay-at-once
		// method does not.
		pay_mode = "";

		Json[] list = MyApp.sys_data.jarr("pay_list");
		// With no methods the grids keep what they already show, and the user only sees a network
		// error toast.
		if(list == null || list.length == 0){
			MyApp.toast(MyApp.getResString(R.string.load_error_please_network_ok));
		}else{
			// The adapter and its listener are created once; later calls only reload the list.
			if(mPayTypeAdapter == null) {
				mPayTypeAdapter = new PayTypeAdapter(context);
				layout_pay_type.setAdapter(mPayTypeAdapter);
				mPayTypeAdapter.setChild(layout_pay_money);
				mPayTypeAdapter.setListener(new PayTypeAdapter.OnCompleteListener() {
					@Override
					public void onComplete(boolean startPay, String type, int rp, int tk, Json params) {
						pay_mode = type;
						payParams = params;
						// startPay means the method has no fixed amounts, so the order is
						// submitted at once with money "0", the submit button is detached, and
						// both labels read zero.
						if (startPay) {
							money = "0";
							recharge();
							mBtnSubmit.setOnClickListener(null);//取消充值点击事件
							tvPayRp.setText(MyApp.getResString(R.string.recharge_money, 0));
							tvPayTkoin.setText(MyApp.getResString(R.string.recharge_qiangbi1, 0));
						} else {
							// An amount pick reattaches the submit button and shows rp and tk; for
							// example rate 100 and tk 5 arrive as rp 500, so money becomes "500".
							mBtnSubmit.setOnClickListener(submit);
							money = rp + "";
							tvPayRp.setText(MyApp.getResString(R.string.recharge_money, rp));
							tvPayTkoin.setText(MyApp.getResString(R.string.recharge_qiangbi1, tk));
						}
					}
				});
			}
			mPayTypeAdapter.reLoad(Arrays.asList(list));
		}
	}
	
	/**
	 * 显示用户信息,已登陆注册的用户显示相关的信息
	 */
	private void showUserInfo(){
		MyApp.log("---------------showUserInfo-----------------");

		if(User.isLogin()) {
			set_text(R.id.tv_user_account, MyApp.user.str("nickname"));
			set_text(R.id.tv_user_balance, MyApp.user.str("balance"));
			showImage(R.drawable.icon_period_normal, MyApp.user.str("avatar"), image_view(R.id.user_head), 128);
		}else{
			// A guest is sent to the sign-in page, and the account fields are not filled.
			start_activity(UserSignIn.class);
		}
	}
	
	/**
	 * 
	 *  获取用户信息
	 */
	private void getUserInfo(){
		// Fetches /accounts/userinfo off the UI thread and applies the reply on ui_handler,
		// keeping the loading dialog up until then.
		dialog_loading(MyApp.getResString(R.string.data_updating));
		
		// 更新用户信息
		new Pthread(){ public void run(){
			String data = MyApp.http_get("/accounts/userinfo");
			
			MyApp.ui_handler.post(new Prunnable(data){
				public void run(){
					dialog_hide();
					Json j = Json.parse(""+params[0]);
					// Code 0 stores the new user and redraws the header; code 1 logs out and
					// closes the page; any other code only hides the dialog.
					if(j.num("code") == 0){
						User.set_user(j);
						showUserInfo();
					}else if(j.num("code") == 1){
						// 登录过期，提示重新登录
						User.logout();
						MyApp.toast(MyApp.getResString(R.string.login_timeout));

						finish();
					}
				}
			});
		}};
	}


	/**
	 * 充值确定点击
	 */
	private View.OnClickListener submit = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Shared by the submit button and the onComplete callback, which detaches and
			// reattaches this listener.
			recharge();
		}
	};
	
	/**
	 * 充值
	 */
	public void recharge(){
		// The click event is logged before validation, so rejected submits are counted too.
		Map<String, Object> map = new HashMap<>();
		map.put("recharge","submit");
		OtherSDK.event(context, "RECHARGE_SUBMIT_CLICK", map);

		// Checks run in order: a method must be set, then a whole amount of at least 1 unless the
		// method is bluepay, so the "0" from a pay-at-once method passes only for bluepay.
		if(Str.isEmpty(pay_mode)){
			MyApp.toast(MyApp.getResString(R.string.please_select_pay_select_type));
		}else if(!"bluepay".equals(pay_mode) && (Str.isEmpty(money) || Str.to_i(money) < 1)){
			MyApp.toast(MyApp.getResString(R.string.please_input_or_select_recharge_money));
		}else{
			dialog_loading(MyApp.getResString(R.string.executing), false);
			// 充值
			new Pthread(){public void run(){
				// 根据 pay_mode 选择充值链
				String data = "";
				// The endpoint is built from this prefix according to pay_mode; a mode other than
				// the three names below posts to the bare prefix with only money and user_id.
				String api = "/recharge/";

				// The body starts as key:value pairs for money and user_id; pay_type is added per
				// method from sys_data.
				Json j = Json.parse("money:"+money, "user_id:"+ MyApp.user.user_id());

				//按充值方式追加 "pay_type" 参数
				if("iapppay".equals(pay_mode)){
					api += "recharge_by_iapppay";
					j.set("pay_type", MyApp.sys_data.str("iapppay"));
				}else if("paypal_moblie".equals(pay_mode)){
					api += "recharge_by_paypal_web";
					j.set("pay_type", MyApp.sys_data.str("paypal_moblie"));
				}else if("halopay".equals(pay_mode)){
					api += "recharge_by_halopay";
					j.set("pay_type", MyApp.sys_data.str("halopay"));
				}

				// Runs on the worker thread; the reply reaches the UI thread through ui_handler.
				data = MyApp.http(api, j);

				MyApp.ui_handler.post(new Prunnable(data){public void run(){
					dialog_hide();

					Json j = Json.parse(""+params[0]);
					// Code 0 opens the PayPal web page with the url from data, only for
					// paypal_moblie; -111 hands off to the login flow; any other code shows the
					// server msg or a default failure text.
					if(j.num("code") == 0){

						j = j.json_ok("data");

						if (!"iapppay".equals(pay_mode) && "paypal_moblie".equals(pay_mode)){
							start_activity_for_result(Web.class, REQUEST_PAY, Json.parse(
									"title:" + MyApp.getResString(R.string.paypal_title),
									"url:"+j.str("url"),
									"cancelMsg:" + MyApp.getResString(R.string.recharge_cancel)));
						}

					}else if(j.num("code") == -111){
						ConstData.login(context);
					}else{
						String rsp_msg = j.str("msg", MyApp.getResString(R.string.recharge_fail));
						// 弹出消息
						MyApp.toast(rsp_msg);
					}
				}});

			}};
		}
	}

	/**
	 * 爱贝支付成功
	 **/
	public void iapppaySuccess() {
		// Both success hooks report the stored amount with type 0 through pay_success.
		pay_success(Str.to_i(money), 0);
	}

	public void halopaySuccess() {
		pay_success(Str.to_i(money), 0);
	}

	/**
	 * 完成购买
	 * @param money  充值金额
	 * @param payType 类型
	 **/
	public void pay_success(int money, int payType){
		success_tip_result(money, payType);
	}

	public void success_tip_result(int money, int payType) {
		// pay_success and success_tip_result both end in a single PayHandler request built from
		// the amount and the type.
		PayHandler.with(this).money(money).type(payType).sendRequest();
	}

    @Override
	public void dialog_btn_onclick(int t, int item) {
    	// Every dialog button hides the dialog; only CLOSE_ACTIVITY also closes the page.
    	dialog_hide();

		if(t == CLOSE_ACTIVITY){
			finish();
		}
    }

	/**
	 * Grid adapter for payment methods: each cell is a pay_list Json whose "selected" flag decides
	 * the check mark, and the selected cell also drives the amount grid through its listener.
	 */
	static class PayTypeAdapter extends BaseAdapter {
		private Context mContext;
		private final List<Json> mList = new ArrayList<>();
		/**
		 * Index of the preselected method found on reload, or 0 when no item is flagged.
		 */
		private int defPosition = 0;
		/**
		 * Amount grid whose visibility and adapter the method cells control.
		 */
		private CustomHeightGridView mChild;
		private OnCompleteListener mListener;

		public PayTypeAdapter(Context context) {
			mContext = context;
		}

		/**
		 * Copies the list, pads it with empty Json cells to a multiple of three, keeps only the
		 * first flagged item selected, then redraws; for example 4 methods get 2 padding cells for
		 * 6 in all, and 5 get 1.
		 */
		public void reLoad(List<Json> list) {
			mList.clear();
			mList.addAll(list);
			int size = list.size();
			if (size % 3 == 1) {
				mList.add(Json.parse(""));
				mList.add(Json.parse(""));
			} else if (size % 3 == 2) {
				mList.add(Json.parse(""));
			}
			defPosition = getSelected();
			clearSelected();
			selected(defPosition);
			notifyDataSetChanged();
		}

		public void setChild(CustomHeightGridView gridView) {
			mChild = gridView;
		}

		/**
		 * Returns the first index whose flag is 1, so when several items are flagged only the
		 * first stays selected after reload; returns 0 when none is flagged.
		 */
		public int getSelected() {
			if (mList.size() > 0) {
				for (int i = 0; i < mList.size(); i++) {
					if (mList.get(i).num("selected") == 1) {
						return i;
					}
				}
			}
			return 0;
		}

		/**
		 * Sets the flag only when position lies inside the list; any other position changes
		 * nothing.
		 */
		public void selected(int position) {
			if (mList.size() > 0) {
				for (int i = 0; i< mList.size(); i++) {
					if (i == position) {
						mList.get(position).set("selected", 1);
						break;
					}
				}
			}
		}

		public void clearSelected() {
			if (mList.size() > 0) {
				for (int i = 0; i< mList.size(); i++) {
					// Padding cells, which print as {}, are left without a flag.
					if (! "{}".equals(mList.get(i).toString())) {
						mList.get(i).set("selected", 0);
					}
				}
			}
		}

		public void setListener(OnCompleteListener listener) {
			mListener = listener;
		}

		@Override
		public int getCount() {
			return mList.size() > 0 ? mList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mList.size() > 0 ? mList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PayTypeHolder holder = null;
			// A reused convertView brings its holder back through the tag set in the PayTypeHolder
			// constructor.
			if (convertView == null) {
				holder = new PayTypeHolder(this, mContext, R.layout.recharge_pay_type_item);
			} else {
				holder = (PayTypeHolder) convertView.getTag();
			}
			if (mList.size() > 0) {
				final Json json = mList.get(position);
				// Padding cells draw no icon and ignore taps.
				if ("{}".equals(json.toString())) {
					holder.mIcon.setBackgroundDrawable(null);
					holder.mView.setClickable(false);
				} else {
					holder.setIcon(json.str("icon"));
					holder.mView.setClickable(true);
				}
				// A new listener is made on every getView call, carrying the item, the amount
				// grid, the context and the completion listener as its params, in that order.
				PayTypeHolder.OnItemClickListener listener = new PayTypeHolder.OnItemClickListener(json, mChild, mContext, mListener) {
					// Starts null in each new listener, so every pass through the fixed-amount
					// branch attaches a fresh PayMoneyAdapter to the amount grid.
					PayMoneyAdapter mAdapter;

					@Override
					void onItemClick(View view, boolean clickable, Object... params) {
						Json json = (Json) params[0];
						if (json != null) {
							// The flag is set here because the click handler clears every flag
							// just before calling this.
							json.set("selected", 1);
							CustomHeightGridView mChild = (CustomHeightGridView) params[1];
							Context mContext = (Context) params[2];
							OnCompleteListener listener = (OnCompleteListener) params[3];
							String type = json.str("type");
							String key = "";
							// Only mimopay passes a key on to the amount items and the completion
							// call.
							if("mimopay".equals(type)){
								key = json.str("key");
							}

							int rate = json.num("rate");

							Object[] select_numbers = json.arr("select_numbers");
							// Fixed-amount methods need input_type "select" and a non-empty
							// select_numbers array; they show the amount grid and fill it.
							if ("select".equals(json.str("input_type"))
									&& select_numbers != null && select_numbers.length > 0) {
								((ViewGroup)mChild.getParent()).setVisibility(View.VISIBLE);
								// A redraw of the method whose amounts the grid shows keeps the
								// amount the user picked.
								if (!clickable && mChild.getTag() == json) {
									return;
								}
								mChild.setTag(json);
								if (mChild != null && mAdapter == null) {
									mAdapter = new PayMoneyAdapter(mContext);
									mChild.setAdapter(mAdapter);
									mAdapter.setListener(listener);
								}

								// Each amount becomes a Json with tk from select_numbers plus the
								// method's type, rate and key; the first one starts selected, so
								// loading the grid reports it right away.
								List<Json> amounts = new ArrayList<>();
								for (int i = 0; i < select_numbers.length; i++) {
									Json amount = new Json();
									amount.set("selected", i == 0 ? 1 : 0);
									amount.set("tk", select_numbers[i]);
									amount.set("type", type);
									amount.set("rate", rate);
									amount.set("key", key);

									amounts.add(amount);
								}
								mAdapter.reLoad(amounts);
							}  else if (clickable) {
								((ViewGroup)mChild.getParent()).setVisibility(View.GONE);
								if (listener != null) {
									listener.onComplete(true, type, 0, 0, Json.parse("key:"+key));
								}
							}
						}
					}
				};
				// A selected cell shows the check mark and runs its listener with clickable false,
				// which is how the preselected method fills the amount grid after a reload.
				holder.selected(json.num("selected") == 1, listener);
				holder.setOnItemClickListener(listener);
			}
			return holder.getView();
		}


		/**
		 * Holds one inflated method cell; a tap clears all flags, runs the current listener as a
		 * real tap, then redraws the grid so the new flag shows.
		 */
		static class PayTypeHolder {

			private ImageView mIcon;
			private ImageView mCheckState;
			private View mView;
			private Context mContext;
			OnItemClickListener mOnItemClickListener;
			private final PayTypeAdapter mAdapter;

			public PayTypeHolder(PayTypeAdapter adapter, Context context, int layoutId) {
				mAdapter = adapter;
				mContext = context;
				mView = View.inflate(mContext, layoutId, null);
				mIcon = (ImageView) mView.findViewById(R.id.img_pay_icon);
				mCheckState = (ImageView) mView.findViewById(R.id.img_check_state);
				itemClick();
				mView.setTag(this);
			}

			public View getView() {
				return mView;
			}

			private void itemClick() {
				mView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mAdapter.clearSelected();
						if (mOnItemClickListener != null) {
							mOnItemClickListener.onItemClick(v, true, mOnItemClickListener.getParams());
						}
						// The redraw calls selected() for the tapped cell, where the tag check in
						// the listener leaves the amount grid as the tap set it.
						mAdapter.notifyDataSetChanged();
					}
				});
			}

			public void setOnItemClickListener(OnItemClickListener listener) {
				mOnItemClickListener = listener;
			}

			public void setIcon(String url) {
				// The URL is kept in the view tag, so a redraw with the same icon skips loading it
				// again.
				if (mIcon.getTag() == null || !url.equals(mIcon.getTag())) {
					Pfile.showImage(mContext, R.drawable.loading_2, url, mIcon);
					mIcon.setTag(url);
				}
			}

			public void selected(boolean isSelected, OnItemClickListener listener) {
				if (isSelected) {
					mCheckState.setBackgroundResource(R.drawable.item_checked);
					if (listener != null) {
						listener.onItemClick(mView, false, listener.getParams());
					}
				} else {
					mCheckState.setBackgroundResource(R.drawable.shape_item_gv_no_click);
				}
			}

			/**
			 * Keeps the constructor arguments and returns them through getParams, so callers pass
			 * the same params back into onItemClick.
			 */
			static abstract class OnItemClickListener {
				private Object[] mParams;

				public OnItemClickListener(Object... params) {
					mParams = params;
				}

				public Object[] getParams() {
					return mParams;
				}

				abstract void onItemClick(View view, boolean clickable, Object... params);
			}

		}


		/**
		 * Grid adapter for the amounts of one method; the selected amount reports its value to the
		 * activity through OnCompleteListener whenever it is drawn or tapped.
		 */
		static class PayMoneyAdapter extends BaseAdapter {

			private Context mContext;
			private final List<Json> mList = new ArrayList<>();
			private OnCompleteListener mListener;

			public PayMoneyAdapter(Context context) {
				mContext = context;
			}

			/**
			 * Pads the given list itself, so it must be modifiable, to a multiple of three before
			 * copying it in; for example 2 amounts get one empty cell.
			 */
			public void reLoad(List<Json> list) {
				mList.clear();
				int size = list.size();
				if (size % 3 == 1) {
					list.add(Json.parse(""));
					list.add(Json.parse(""));
				} else if (size % 3 == 2) {
					list.add(Json.parse(""));
				}
				mList.addAll(list);
				notifyDataSetChanged();
			}

			public void setListener(OnCompleteListener listener) {
				mListener = listener;
			}

			public void clearSelected() {
				if (mList.size() > 0) {
					for (int i = 0; i< mList.size(); i++) {
						if (! "{}".equals(mList.get(i).toString())) {
							mList.get(i).set("selected", 0);
						}
					}
				}
			}

			@Override
			public int getCount() {
				return mList.size() > 0 ? mList.size() : 0;
			}

			@Override
			public Object getItem(int position) {
				return mList.size() > 0 ? mList.get(position) : 0;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				PayMoneyHolder holder = null;
				if (convertView == null) {
					holder = new PayMoneyHolder(this, mContext, R.layout.recharge_pay_money_item);
				} else {
					holder = (PayMoneyHolder) convertView.getTag();
				}
				if (mList.size() > 0) {
					final Json json = mList.get(position);
					// Padding cells show no text and ignore taps; real cells show tk through the
					// recharge_qiangbi string.
					if ("{}".equals(json.toString())) {
						holder.setText("");
						holder.mView.setClickable(false);
					} else {
						holder.setText(json.num("tk"));
						holder.mView.setClickable(true);
					}
					PayMoneyHolder.OnItemClickListener listener =
							new PayMoneyHolder.OnItemClickListener(json) {
								@Override
								void onItemClick(View view, Object... params) {
									Json amount = (Json) params[0];
									if (amount != null && ! "{}".equals(amount.toString())) {
										amount.set("selected", 1);
									}
									if (! "{}".equals(amount.toString())) {
										//兑换率
										int rate = amount.num("rate");
										int tk = amount.num("tk");
										if (mListener != null) {
											String type = amount.str("type");
											Json pay = new Json();
											// Only mimopay amounts pass their key on.
											if("mimopay".equals(type)){
												pay.set("key", amount.str("key"));
											}
											// Reports rp as rate times tk along with tk itself;
											// for example rate 2000 and tk 10 give the activity
											// 20000 and 10.
											mListener.onComplete(false, type, rate * tk, tk, pay);
										}
									}
								}
							};
					// A selected cell reports its amount each time it is drawn, so loading a fresh
					// amount list reports the first amount.
					holder.selected(json.num("selected") == 1, listener);
					holder.setOnItemClickListener(listener);
				}
				return holder.getView();
			}

			/**
			 * Holds one amount cell; a tap clears all amount flags, flags and reports the tapped
			 * amount, then redraws.
			 */
			static class PayMoneyHolder {
				private TextView tvMoney;
				private ImageView mCheckState;
				private View mView;
				private Context mContext;
				private PayMoneyAdapter mAdapter;
				OnItemClickListener mOnItemClickListener;

				public PayMoneyHolder(PayMoneyAdapter adapter, Context context, int layoutId) {
					mAdapter = adapter;
					mContext = context;
					mView = View.inflate(mContext, layoutId, null);
					tvMoney = (TextView) mView.findViewById(R.id.tv_pay_money);
					mCheckState = (ImageView) mView.findViewById(R.id.img_check_state);
					itemClick();
					mView.setTag(this);
				}

				public View getView() {
					return mView;
				}

				/**
				 * This int overload formats a real amount; the String overload writes its text as
				 * is and is used to blank padding cells.
				 */
				public void setText(int money) {
					tvMoney.setText(MyApp.getResString(R.string.recharge_qiangbi, money));
				}

				public void setText(String money) {
					tvMoney.setText(money);
				}

				public void itemClick() {
					mView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mAdapter.clearSelected();
							if (mOnItemClickListener != null) {
								mOnItemClickListener.onItemClick(v, mOnItemClickListener.getParams());
							}
							mAdapter.notifyDataSetChanged();
						}
					});
				}

				public void setOnItemClickListener(OnItemClickListener listener) {
					mOnItemClickListener = listener;
				}

				public void selected(boolean isSelected, OnItemClickListener listener) {
					if (isSelected) {
						mCheckState.setBackgroundResource(R.drawable.item_checked);
						if (listener != null) {
							listener.onItemClick(mView, listener.getParams());
						}
					} else {
						mCheckState.setBackgroundResource(R.drawable.shape_item_gv_no_click);
					}
				}

				/**
				 * Carries params the same way as the method listener, but without the clickable
				 * argument.
				 */
				static abstract class OnItemClickListener {
					private Object[] mParams;

					public OnItemClickListener(Object... params) {
						mParams = params;
					}

					public Object[] getParams() {
						return mParams;
					}

					abstract void onItemClick(View view, Object... params);
				}

			}


		}

		/**
		 * Single path by which both grids report a choice to the activity: submit true means pay
		 * at once with no amount, while false carries the picked amount.
		 */
		interface OnCompleteListener {

			/**
			 * 选择充值方式完成
			 * @param submit 是否为提交
			 * @param pay_type 充值方式
			 * @param rp 金额
			 * @param tk 金币
			 * @param params 参数
			 */
			void onComplete(boolean submit, String pay_type, int rp, int tk, Json params);
		}
	}

}
