/*
 * Shows a paged list of prizes for one category or for a search keyword, with pull-to-refresh and
 * loading of the next page when the list is scrolled near the bottom. create reads the intent
 * extras and sets up the views, the adapter and the refresh listener, then loads cached data.
 * onstart sends the first request once, and get_data builds the request URL. Results come back
 * through databand, which appends rows and a loading footer, or through load_data_err. The scroll,
 * pull and bind handlers share page, is_more, isLoading and exec_count to decide whether another
 * page is requested.
 */
package net.us.goldrushgo.activity;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rentenix.BaseViewHolder;
import com.rentenix.Json;
import com.rentenix.PclickListener;
import com.rentenix.Str;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.BaseActivity;
import net.us.goldrushgo.common.ConstData;
import net.us.goldrushgo.common.ListAdapter;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.common.Shopcart;
import net.us.goldrushgo.util.Utils;

public class PrizeList extends BaseActivity {
	
	static String CURR_TITLE = "";
	
	ListView list_view;
	
	private BaseViewHolder holder_loading;
	
	private ImageView shopCart;
	
	/**
	 * Cache key for page 1. create changes it to a per-category key, or to an empty name for a
	 * keyword search.
	 */
	private String temp_cache_name = "prize_list";
	
	int category_id = 0;
	
	String search_key = "";
	
	private int page = 1;
	
	/**
	 * Set in databand when a full page of 20 rows came back, and cleared on error; every next-page
	 * request checks it first.
	 */
	boolean is_more = false;
	
	/**
	 * Stays true until the first non-empty page is bound, so the adapter is cleared once more when
	 * that page arrives.
	 */
	boolean is_data_null = true;
	
	boolean first_call = true;
	
	/**
	 * Counts bottom or pull-up events that found no further page, and databand resets it; the
	 * no-more-data toast appears only from the third such event on.
	 */
	int exec_count = 0;
	
	private boolean isLoading = false;
	
	@SuppressLint("NewApi")
	@Override
	public void create() {
		layout(R.layout.app_list);

		CURR_TITLE = MyApp.getResString(R.string.prize_list);
		CURR_TITLE = intent.str("title", MyApp.getResString(R.string.prize_list));
		set_text(R.id.title, CURR_TITLE);
		
		bar = (ProgressBar) find(R.id.pro_header);
		bar.setIndeterminate(true);

		show(R.id.action);
		
		hide(R.id.action_title);
		show(R.id.action_image);
		
		shopCart = image_view(R.id.action_image);
		show_shopcart_ico_num();
		
		((ImageView)findViewById(R.id.action_image)).setImageResource(R.drawable.shape_nav_shapcar);
		
		onclick(R.id.action, new PclickListener() {
			@Override public void onclick() {
				// Closes the screen after setting a tab index; onstart also finishes this activity
				// whenever that index is above -1.
				MyApp.goto_index_fragment_idx = 3;
				finish();
			}
		});
		
		category_id = intent.num("category_id", 0);
		search_key = intent.str("search_key");
		
		// A positive category gets its own cache key. A keyword search shows the search bar
		// instead of the title and uses an empty cache name.
		if (category_id > 0) {
			temp_cache_name = "prize_list_"+category_id;
		} else if (!Str.isEmpty(search_key)) {
			temp_cache_name = "";
			hide(R.id.title);
			View search = findViewById(R.id.layout_search);
			search.setVisibility(View.VISIBLE);
			search.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					start_activity(SearchPrize.class);
					finish();
				}
			});
		}
		
		holder_loading = new BaseViewHolder(R.layout.loading_bottom);
		
		pullListView = (PullToRefreshListView) find(R.id.pull_refresh_list);
		pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		list_view = pullListView.getRefreshableView();
		
		adaptor = new ListAdapter(list_view) {
			Drawable ico_area_10 = getResources().getDrawable(R.drawable.ico_area_10);
			Drawable ico_area = getResources().getDrawable(R.drawable.ico_area);
			@Override
			public void update_view(BaseViewHolder holder) {
				// The loading footer row has no prize data, so it is left as inflated.
				if (holder.layout == R.layout.loading_bottom) return;
				showImage(R.drawable.loading_2, holder.str("thumb_nail"), holder.image_view(R.id.prize_img));
				// 期
				String noPhase = MyApp.getResString(R.string.no_phase, holder.str("peroid"));
				String prize_title = noPhase + " " + holder.str("title");
				// 设置期 和 奖品 titile颜色不同
				Utils.showPrizeTitle(holder.text_view(R.id.tv_prize_title), noPhase, prize_title);
				// 价格(份)
				holder.set_text(R.id.tv_buy_count, holder.str("price"));
				// 剩余
				holder.set_text(R.id.tv_surplus_buy_count, holder.str("count_else"));
				// 专区场次:1:普通场; 10:十元场;
				int price_tag = holder.num("price_tag", 1);
				// price_tag defaults to 1, which hides the badge. Any value above 1 shows it, with
				// the area_10 icon for exactly 10 and the general area icon otherwise.
				if (price_tag > 1) {
					holder.show(R.id.ico_characteristic);
					if (price_tag == 10) {
						holder.find(R.id.ico_characteristic).setBackgroundDrawable(ico_area_10);
					} else {
						holder.find(R.id.ico_characteristic).setBackgroundDrawable(ico_area);
					}
				} else {
					holder.hide(R.id.ico_characteristic);
				}
				ProgressBar pro_buy = (ProgressBar)holder.find(R.id.pro_buy_count);
				int znum = holder.num("price");
				int cnum = holder.num("count_buyed");
				// Shows the percentage of shares bought. Bought equal to or above price gives 100,
				// zero or below gives 0, and otherwise integer division, e.g. 7 of 20 is 700/20 =
				// 35 and 1 of 3 is 33.
				if (znum <= cnum) {
					pro_buy.setProgress(100);
				} else if (cnum <= 0) {
					pro_buy.setProgress(0);
				} else {
					int progress = (cnum*100/znum);
					pro_buy.setProgress(progress);
				}
				
				//加入购物车
				holder.onclick(R.id.btn_shopcart, new PclickListener(holder) {
					@Override public void onclick() {
						// The cart badge is refreshed only when the add reports success.
						if (Shopcart.setAnimShopping(PrizeList.this, shopCart, view, (Json)params[0], "list")) {
							show_shopcart_ico_num();
						}
					}
				});
			}
			@Override
			public void onclick(BaseViewHolder holder) {
				ConstData.page_to_prize(context, 0, holder); //点击item前往的页面
			}
			@Override public void onscroll_bottom() {
				MyApp.log("-------------------onscroll_bottom---------------------");
				if (!isLoading) {
					// Cleared in databand, or at once when there is no next page, so further
					// bottom-scroll events are ignored until a page has been bound.
					isLoading = true;
					// With no next page the guard is released at once and no request is sent.
					if (!is_more) {
						hide(bar);
						isLoading = false;
						exec_count++;
						if (exec_count > 2)
							MyApp.toast(MyApp.getResString(R.string.no_more_data));
					} else {
						page++;
						get_data(true, page);
					}
				}
			}
		};
		adaptor.view_text_tip_1 = R.layout.app_list_nodata_tip;
		adaptor.has_scroll_event = true;
		adaptor.scroll_down_num = 3;
		list_view.setSelector(R.drawable.app_blank);
		list_view.setDividerHeight(1);
		list_view.setAdapter(adaptor);
		
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				get_data(true, 1);
			}
			@Override
			public void onPullUpToRefresh(final PullToRefreshBase<ListView> refreshView) {
				// Mirrors onscroll_bottom, but also closes the pull indicator 100 ms later,
				// because no request will close it.
				if (!is_more) {
					hide(bar);
					refreshView.postDelayed(new Runnable() {
						public void run() {
							pullListView.onRefreshComplete();
						}
					}, 100);
					exec_count++;
					if (exec_count > 2)
						MyApp.toast(MyApp.getResString(R.string.no_more_data));
				} else {
					page++;
					get_data(true, page);
				}
			}
		});
		
		MyApp.clear_goto();
		// Loads cached data for temp_cache_name, which is empty for searches, before onstart asks
		// the server.
		load_cache_data(temp_cache_name);
	}
	
	@Override
	public void onstart() {
		// A pending tab index closes the screen instead of loading. Otherwise page 1 is fetched
		// only on the first start, not on every return to this screen.
		if (MyApp.goto_index_fragment_idx > -1) {
			finish();
		} else if (first_call) {
			first_call = false;
			show(bar);
			get_data(false, 1);
		}
	}
	
	private void get_data(boolean force_refresh, int p) {
		// Page 1 resets the counter and uses the cache key; later pages get an empty cache name,
		// so only the first page is tied to the cache.
		if (p == 1) {
			cache_name = temp_cache_name;
			page = p;
		} else {
			cache_name = "";
		}
		// Both URLs ask for 20 rows per page, the same size databand uses to decide whether more
		// pages exist; the keyword is URI-encoded.
		if (Str.isEmpty(search_key))
			get_server_data("/prize/prize_list?category_id="+category_id+"&page_size=20&page_no="+p, new Json(), force_refresh);
		else //关键字搜索
			get_server_data("/prize/prize_search?keyword="+android.net.Uri.encode(search_key)+"&page_size=20&page_no="+p, new Json(), force_refresh);
	}
	
	@Override
	public void databand(Json json) {
		hide(bar);
		pullListView.onRefreshComplete();
		// A first page replaces the list; later pages are appended.
		if (page == 1) adaptor.clear();
		exec_count = 0;
		Json[] jsons = json.jarr("data");
		is_more = jsons.length >= 20;
		if (is_data_null) {
			is_data_null = jsons.length == 0;
			if (!is_data_null) adaptor.clear();
		}
		// The footer added for the previous page is removed before the new rows and re-added at
		// the end only if this page was full.
		if (page > 1) adaptor.remove(holder_loading);
		if (jsons.length > 0) {
			list_view.setDividerHeight(1);
			for (Json j: jsons) {
				adaptor.add(new BaseViewHolder(R.layout.prize_list_item, j));
			}
		} else {
			list_view.setDividerHeight(0);
		}
		if (is_more)
			adaptor.add(holder_loading);
		// Releases the onscroll_bottom guard now that the page is bound.
		isLoading = false;
		if (page == 1) {
			adaptor.refresh_pos(page == 1 ? 0 : 60);
		} else adaptor.notifyDataSetChanged();
	}
	
	@Override
	public void load_data_err(String result) {
		hide(bar);
		is_more = false;
		pullListView.onRefreshComplete();
		// A positive code is a server refusal: its msg, or a default text, is toasted and the list
		// is emptied. Any other result hides the list behind a retry panel that reloads page 1
		// when tapped.
		if (Json.parse(result).num("code") > 0) {
			MyApp.toast(Json.parse(result).str("msg", MyApp.getResString(R.string.no_list)));
			list_view.setDividerHeight(0);
			adaptor.clear();
			adaptor.refresh_pos();
		} else {
			show(R.id.layout_refresh);
			hide(R.id.pull_refresh_list);
			onclick(R.id.layout_refresh, new PclickListener() {
				@Override public void onclick() {
					hide(R.id.layout_refresh);
					show(R.id.pull_refresh_list);
					get_data(true, 1);
				}
			});
		}
	}

	private void show_shopcart_ico_num() {
		// The badge is only shown here, never hidden, so an empty cart leaves it as it was.
		if(MyApp.shopping_cart_prizes.size()>0){
		 show(R.id.action_tip);
		 set_text(R.id.action_tip_num,MyApp.shopping_cart_prizes.size()+"");
		}
	}
}
