/*
 * Shows the outcome of a purchase identified by the query_key intent extra. When the Pthread built
 * in onstart runs, it sleeps SLEEP_TIME, requests the bought items from /shopcart/query and checks
 * /activity/bonus_query for the red-money flag. databand takes a reply holding a data array and
 * rebuilds the item rows and the summary line. Pull-down reloads the list while has_refresh is
 * true, and has_loading blocks a second request until databand runs. RefreshTime clears
 * has_refresh after sixty seconds. Leaving sets MyApp.goto_index_fragment_idx to 0, and onStart
 * closes the page whenever that index is above -1.
 */
package net.us.goldrushgo.activity;

import android.os.CountDownTimer;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.rentenix.Json;
import com.rentenix.PclickListener;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.BaseActivity;
import net.us.goldrushgo.common.ConstData;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.util.Utils;

public class BuySuccessTip extends BaseActivity {
	
	/**
	 * Milliseconds the loader thread in onstart sleeps before it sends the list and bonus queries.
	 */
	final int SLEEP_TIME = 2000;		///等待时间
	String query_key = "";				///下单根据query_key去查询
	LinearLayout layout_items;			///购买列表
	int[] luckynum_ids = new int[]{R.id.tv_lucynum_1, R.id.tv_lucynum_2, R.id.tv_lucynum_3};		///前三个幸运号的id
	boolean has_loading = false;		///表示正在加载购买列表，防止重复点击重复触发加载
	@Override
	public void create() {
		layout(R.layout.buy_success_tip);
		set_text(R.id.title, MyApp.getResString(R.string.pay_result));
		layout_items = linear_layout(R.id.layout_items);
		query_key = intent.str("query_key");
		log(query_key);	
		bindPhone();
		
		/**
		 * 下拉刷新
		 */
        pullScrollView = (PullToRefreshScrollView) find(R.id.pull_refresh_scrollview);
        pullScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Once RefreshTime has finished, a pull only plays its animation: the indicator is
				// closed 100 ms later and nothing is fetched.
				if(!has_refresh){
					refreshView.postDelayed(new Runnable() {
						@Override
						public void run() {
							pullScrollView.onRefreshComplete();
						}
					}, 100L);
				}else{
					// While a query is in flight, a pull shows a toast instead of sending a
					// duplicate request.
					if(has_loading) MyApp.toast(MyApp.getResString(R.string.loading));					
					else get_data();				
				}
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				
			}
		});
        //立即跳转到继续购买列表
		onclick(R.id.btn_buy, new PclickListener(){
			@Override
			public void onclick() {
				onback(0);
			}
		});
		//跳转到购买记录列表
		onclick(R.id.btn_buy_logs, new PclickListener(){
			@Override
			public void onclick() {				
 				// The flag is set before onback, so it is already true by the time this page
 				// finishes.
 				MyApp.goto_user_buy_history = true;
				onback(0);
			}			
		});
		//绑定手机
		onclick(R.id.btn_band_mobile, new PclickListener(){
			@Override
			public void onclick() {
				start_activity(UserInfoMobile.class);
			}
		});
		RefreshTime refreshTime =new RefreshTime();
		refreshTime.start();
	}
	///未绑定通知手机时显示绑定提示
	private void bindPhone(){
		// Compares with the literal string "null", not a null reference; any other value,
		// including an empty string, hides the tip.
		if("null".equals(MyApp.user.str("notify_phone"))){
			show(R.id.layout_band_mobile_tip);
		}else{
			hide(R.id.layout_band_mobile_tip);
		}
	}
	
	@Override
	public void databand(Json json) {		
		pullScrollView.onRefreshComplete();
		// Lowering the flag here lets the next pull send a new query; get_data raises it again.
		has_loading = false;
		hide(R.id.layout_loading);
		Json[] jsons = json.jarr("data");
		// An empty data array leaves the rows from an earlier reply in place and only asks the
		// user to pull again.
		if (jsons.length == 0){
			MyApp.toast(MyApp.getResString(R.string.get_buy_list_timeout_please_pull_refresh));
			return;
		}
		show(R.id.layout_stat);						///提示语
		show(layout_items);							///抢购列表
		// Rows are rebuilt from scratch on each reply, so repeated refreshes don't stack duplicate
		// items.
		layout_items.removeAllViews();
		boolean is_first = true;					//判断是不是第一个item,去掉分割线
		int buy_count = 0;							///购买一共多少夺宝币											    	
		for(Json j : jsons){						///遍历购买列表各项
			// A missing count adds 0; the sum is the coin total shown in the summary line.
			buy_count += j.num("count", 0);			///每项购买几夺宝币，并计算总共
			View view = MyApp.inflate(R.layout.buy_success_tip_item);
			if(is_first){
				is_first = false;
				hide(view.findViewById(R.id.item_line));
			}
			Json prize_detail = j.json_ok("prize_detail");
			//设置奖品标题
			TextView tvTitle = (TextView) view.findViewById(R.id.tv_prize_title);
			//设置期号
			String noPhase=MyApp.getResString(R.string.no_phase, prize_detail.str("peroid"));
			String prize_title=noPhase + " " + prize_detail.str("title");
			Utils.showPrizeTitle(tvTitle, noPhase, prize_title);
			//每项购买了几次
			String count = j.str("count");
			set_text(view.findViewById(R.id.tv_prize_buy_count), MyApp.getResString(R.string.pepole_ci, count));
			Object[] lucynums = j.arr("luck_nums");			
			// Only three number slots exist (luckynum_ids), so at most three numbers are shown.
			// When more than three were bought, the button below opens the full list.
			for(int k = 0; k < lucynums.length && k < 3; k++){
				View num_view = view.findViewById(luckynum_ids[k]);
				show(num_view);
				set_text(num_view, "" + lucynums[k]);				
			}
			// The more button depends on count, not on how many luck_nums came back: count 5 shows
			// it, count 3 hides it even if luck_nums is longer.
			if(j.num("count", 0) > 3){
				show(view.findViewById(R.id.btn_lucynum_more));
				// order_id, prize_title and count are passed as params, so each row's button opens
				// the history of its own order, read back as params[0] to params[2].
				onclick(view.findViewById(R.id.btn_lucynum_more), new PclickListener(j.str("order_id"), prize_title, count){
					@Override
					public void onclick() {
						lookNums(
							"/buy/buy_history_by_luck_nums?order_id=" + params[0] + "&user_id=" + MyApp.user.user_id(),
							   "" + params[1], 
							   "" + params[2],
							MyApp.getResString(R.string.curr_qi_canyu_mh) + MyApp.getResString(R.string.pepole_ci, params[2])
						);
					}
				});
			}
			// params[0] is 0 when count_else is above 0 and 1 otherwise; page_to_prize gets it
			// together with the prize detail when the title is tapped.
			PclickListener open_prize=new PclickListener(
					(prize_detail.num("count_else")>0?0:1),
					prize_detail){@Override
			public void onclick() {
				ConstData.page_to_prize(context, (Integer)params[0], (Json)params[1]);
				
			}};
			onclick(tvTitle,open_prize);
			layout_items.addView(view);
		}		
		String prefix = MyApp.getResString(R.string.your_success_cy) + " ";
		String middle = " " + MyApp.getResString(R.string.j_prize) + " ";
		String suffix = MyApp.getResString(R.string.rc_db_info);
		String tips = prefix + jsons.length + middle;
		// Example: 3 items and 12 coins give prefix + "3" + middle + "12" + suffix.
		String text = prefix + jsons.length +middle+ buy_count + suffix;
		SpannableStringBuilder builder = new SpannableStringBuilder(text);		
		ForegroundColorSpan text_1 = new ForegroundColorSpan(MyApp.color(R.color.text_86));
		ForegroundColorSpan text_2 = new ForegroundColorSpan(MyApp.color(R.color.text_86));
		builder.setSpan(text_1, 0, prefix.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The offsets count one character for jsons.length. With a 10-character prefix and 3 items,
		// index 10 is "3" and index 11 is the space that opens middle.
		builder.setSpan(text_2, prefix.length() + 1, prefix.length() +2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		// With a 10-character prefix, this range starts at index 13 and runs to the end of text,
		// so it takes in buy_count and suffix.
		builder.setSpan(text_2, prefix.length() + 3, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		TextView tv = (TextView) findViewById(R.id.buy_success_tips);
		tv.setText(builder);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		//已指定要跳转的首页标签时直接关闭本页
		if(MyApp.goto_index_fragment_idx > -1){
			finish();
		}
	}
	@Override
	public void onstart() {
		final Thread load_later =  new Pthread(){
			public void run(){
				try {
					Thread.sleep(SLEEP_TIME);
					get_data();
					query_red_money_mask();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		onstart_no_call = true;
	}
	private void get_data(){
		has_loading = true;
		// has_loading goes up before the request and only comes down in databand.
		get_server_data("/shopcart/query?query_key=" + query_key, new Json(), false);
	}
	///查询是否需要显示红包弹框
	private void query_red_money_mask(){
		// The blocking request runs on the calling thread, which in onstart is the loader thread;
		// only the flag update is posted to ui_handler.
		String result = MyApp.http_get("/activity/bonus_query?query_key=" + query_key);
		MyApp.ui_handler.post(new Prunnable(result){
			@Override
			public void run() {
				Json json = Json.parse("" + params[0]);
				// The flag is set only when code is 0 and data is non-empty; nothing here clears
				// it.
				if(json.num("code") == 0 && json.jarr("data").length > 0){
					MyApp.is_show_red_money_mask = true;
				}
			}
		});
	}
	@Override
	public boolean onback(int t){
		// Both buttons end here, so each leaves index 0 set for onStart to act on.
		MyApp.goto_index_fragment_idx = 0;
		finish();
		return false;
	}
	/**
	 * 计时结束后不再允许下拉刷新购买记录
	 */
	class RefreshTime extends CountDownTimer{

		public RefreshTime() {
			// 60*1000 gives 60000 ms in total; the 21 ms tick interval has no effect because
			// onTick is empty.
			super(60*1000, 7*3);
		}
		/**
		 * Callback fired on regular interval.
		 * 
		 * @param millisUntilFinished
		 *            The amount of time until finished.
		 */
		@Override
		public void onTick(long millisUntilFinished) {
			
		}
		/**
		 * Callback fired when the time is up.
		 */
		@Override
		public void onFinish() {
			// From here on, a pull only closes its indicator. cancel is called on a timer that has
			// already finished.
			has_refresh = false;
			this.cancel();
		}
	}
	///表示刷新允许开启
	boolean has_refresh = true;
}
