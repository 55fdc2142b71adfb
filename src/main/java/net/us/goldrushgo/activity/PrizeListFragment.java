/*
 * Home-page prize list: a row of category tabs above a paged prize list, with pull-to-refresh and
 * loading of the next page near the bottom. create builds the views and the adapter, then binds
 * the cached first page and the cached categories. On the first start only, onStart fetches the
 * categories through a Pthread and requests page 1. Tapping a category changes category_id and
 * reloads page 1 through get_data; the results arrive in databand or load_data_err. The scroll,
 * pull and bind handlers share page, is_more, isLoading and exec_count to decide whether another
 * page is requested.
 */
package net.us.goldrushgo.activity;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rentenix.BaseViewHolder;
import com.rentenix.Json;
import com.rentenix.PclickListener;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.rentenix.Str;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.BaseFragment;
import net.us.goldrushgo.common.ConstData;
import net.us.goldrushgo.common.ListAdapter;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.common.Shopcart;
import net.us.goldrushgo.util.Utils;

public class PrizeListFragment extends BaseFragment {
	
	LinearLayout layout_categorys;
	
	ListView list_view;
	
	private BaseViewHolder holder_loading;
	
	private String temp_cache_name = "prize_list";
	
	private int page = 1;
	
	/**
	 * True only after a full page of 20 rows, and cleared on error; it gates every next-page
	 * request.
	 */
	boolean is_more = false;
	
	/**
	 * Stays true until the first non-empty page is bound, so the adapter is cleared once more when
	 * that page arrives.
	 */
	boolean is_data_null = true;
	
	boolean is_first_load = true;
	
	/**
	 * Counts bottom or pull-up events with no further page and is reset by databand; the toast
	 * shows only from the third such event.
	 */
	int exec_count = 0;
	
	private boolean isLoading = false;

	private int category_id = 0;
	
	private int color_tran = MyApp.color(R.color.transparent);
	private int color_white = MyApp.color(R.color.white);
	private int category_idx = 0; //当前选中大类索引
	
	@SuppressLint("NewApi")
	@Override
	public View create(LayoutInflater inflater) {
		view = inflater.inflate(R.layout.prize_list, null);
		
		set_stat_name("首页奖品列表");
		
		View search = view.findViewById(R.id.layout_search);
		search.setVisibility(View.VISIBLE);
		search.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				start_activity(SearchPrize.class);
			}
		});
		
		bar = (ProgressBar) find(R.id.pro_header);
		bar.setIndeterminate(true);
		
		boolean is_show_back = false;
		Bundle args = getArguments(); 
		// The back button is wired to mActivity's "onback" only when the argument is_show_back is
		// true; without arguments it is hidden.
		if (args != null) is_show_back = args.getBoolean("is_show_back", false);
		if (is_show_back) {
			onclick(R.id.back, mActivity, "onback");
		} else hide(R.id.back);
		
		hide(R.id.action);
		((ImageView) view.findViewById(R.id.action_image)).setImageResource(R.drawable.shape_nav_shapcar);
		
		holder_loading = new BaseViewHolder(R.layout.loading_bottom);
		
		layout_categorys = linear_layout(R.id.layout_categorys);
		
		pullListView = (PullToRefreshListView) find(R.id.pull_refresh_list);
		pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		list_view = pullListView.getRefreshableView();
		
		adaptor = new ListAdapter(list_view) {
			Drawable ico_area_10 = getResources().getDrawable(R.drawable.ico_area_10);
			Drawable ico_area = getResources().getDrawable(R.drawable.ico_area);
			@Override
			public void update_view(BaseViewHolder holder) {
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
				// Only the final row of each bound page carries the last flag, set in databand, so
				// the bottom line shows under that row alone.
				if (holder.boo("last")) {
					holder.show(R.id.v_bottom_line);
				} else {
					holder.hide(R.id.v_bottom_line);
				}
				// 专区场次:1:普通场; 10:十元场;
				int price_tag = holder.num("price_tag", 1);
				// price_tag defaults to 1, which hides the badge; 10 gets the area_10 icon, and
				// any other value above 1 gets the general one.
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
				// Shows the percentage bought: full gives 100, none gives 0, otherwise it is
				// truncated, e.g. 2 of 3 is 200/3 = 66.
				if (znum <= cnum) {
					pro_buy.setProgress(100);
				} else if (cnum <= 0) {
					pro_buy.setProgress(0);
				} else {
					int progress = (cnum*100/znum);
					pro_buy.setProgress(progress);
				}
				
				holder.onclick(R.id.btn_shopcart, new PclickListener(holder) {
					@Override public void onclick() {
						// Adds the prize to the cart with an animation toward the fourth
						// footer-menu icon of Main; no badge count is updated here.
						Shopcart.setAnimShopping(mActivity, Main.foot_menus.images[3], view, (Json)params[0], "home");
					}
				});
			}
			@Override
			public void onclick(BaseViewHolder holder) {
				ConstData.page_to_prize(context, 0, holder); //点击item前往的页面
			}
			@Override public void onscroll_bottom() {
				MyApp.log("-------------------onscroll_bottom---------------------");
				// Cleared in databand, or at once when there is no next page, so further
				// bottom-scroll events are ignored until a page has been bound.
				if (!isLoading) {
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
		list_view.setDividerHeight(0);
		list_view.setAdapter(adaptor);
		
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				get_data(true, 1);
			}
			@Override
			public void onPullUpToRefresh(final PullToRefreshBase<ListView> refreshView) {
				// Same check as onscroll_bottom; the pull indicator is closed after 100 ms because
				// no request will close it.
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
		
		// Cached list and categories are bound at once, and onStart then asks for fresh data.
		// Cached categories are used only when their code is 0.
		load_cache_data(temp_cache_name);
		String prize_category = MyApp.get_cache("prize_category");
		if (!Str.isEmpty(prize_category)) {
			Json json = Json.parse(prize_category);
			if (json.num("code") == 0)
				category_list_band(json);
		}
		
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The category fetch and the first page request run once per fragment instance, not on
		// every start.
		if (is_first_load) {
			is_first_load = false;
			category_list();
			show(bar);
			get_data(false, 1);
		}
	}
	
	/**
	 * 从服务器加载奖品类别列表并缓存
	 */
	private void category_list() {
		new Pthread() {
			@Override
			public void run() {
				String result = MyApp.http_get("/prize/category_list");
				Json json = Json.parse(result);
				// Only a response with code 0 is cached and bound; binding is posted to
				// MyApp.ui_handler so the tab views are changed from that handler, not from this
				// thread.
				if (json.num("code") == 0) {
					MyApp.set_cache("prize_category", result);
					MyApp.ui_handler.post(new Prunnable(json) {
						@Override public void run() {
							category_list_band((Json)params[0]);
						}
					});
				}
			}
		};
	}
	/**
	 * Rebuilds the category tabs from the data array; an empty array leaves the current tabs as
	 * they were. The first tab is drawn as selected, with a white background and its line hidden.
	 */
	public void category_list_band(Json json) {
		Json[] jsons = json.jarr("data");
		if (jsons.length > 0) {
			layout_categorys.removeAllViews();
			for (int i=0; i<jsons.length; i++) {
				Json j = jsons[i];
				View view = MyApp.inflate(R.layout.prize_list_category_item, null);
				//第一个选中状态
				if (i==0) {
					view.findViewById(R.id.layout_category).setBackgroundColor(color_white);
					hide(view.findViewById(R.id.img_category_line));
				}
				set_text(view.findViewById(R.id.tv_category), j.str("name"));
				// The listener's params hold the name, the id and the index; onclick reads the id
				// from params[1] and the index from params[2].
				onclick(view, new PclickListener(j.str("name"), j.num("id"), i) {
					@Override public void onclick() {
						//前一个恢复未选中状态
						if (category_idx<layout_categorys.getChildCount()) {
							if (category_idx > 0) {
								show(layout_categorys.getChildAt(category_idx-1).findViewById(R.id.img_category_line));
							}
							show(layout_categorys.getChildAt(category_idx).findViewById(R.id.img_category_line));
							layout_categorys.getChildAt(category_idx).findViewById(R.id.layout_category)
							.setBackgroundColor(color_tran);
						}
						//当前选中状态
						category_idx = (Integer)params[2];
						// Marks the tapped tab by hiding its line and the line before it, e.g.
						// index 2 hides the lines of children 1 and 2, and by making its
						// background white.
						if (category_idx<layout_categorys.getChildCount()) {
							if (category_idx > 0) {
								hide(layout_categorys.getChildAt(category_idx-1).findViewById(R.id.img_category_line));
							}
							hide(layout_categorys.getChildAt(category_idx).findViewById(R.id.img_category_line));
							layout_categorys.getChildAt(category_idx).findViewById(R.id.layout_category)
							.setBackgroundColor(color_white);
						}
						//赋值新id 获取新类别数据
						category_id = (Integer)params[1];
						dialog_loading(MyApp.getResString(R.string.getting));
						// Reloads page 1 of the chosen category behind a loading dialog, without
						// forcing a refresh.
						get_data(false, 1);
					}
				});
				layout_categorys.addView(view);
			}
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
		// Always the category-list endpoint at 20 rows per page, the size databand tests;
		// category_id starts at 0 until a tab is tapped.
		get_server_data("/prize/prize_list?category_id="+category_id+"&page_size=20&page_no="+p, new Json(), force_refresh);
	}
	
	@Override
	public void databand(Json json) {
		hide(bar);
		pullListView.onRefreshComplete();
		// A first page replaces the list; later pages are appended.
		if (page == 1) adaptor.clear();
		exec_count = 0;
		Json[] jsons = json.jarr("data");
		// A full page of 20 rows means another page may exist; a shorter page ends paging.
		is_more = jsons.length >= 20;
		if (is_data_null) {
			is_data_null = jsons.length == 0;
			if (!is_data_null) adaptor.clear();
		}
		// The previous page's footer is removed before the new rows and re-added only if this page
		// is full.
		if (page > 1) adaptor.remove(holder_loading);
		if (jsons.length > 0) {
			// i counts from 1, so only the row where i equals the length gets the last flag; e.g.
			// a 20-row page marks just the 20th row.
			int i = 1;
			for (Json j: jsons) {
				if (i == jsons.length) j.set("last", true);
				adaptor.add(new BaseViewHolder(R.layout.prize_list_fragment_item, j));
				i++;
			}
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
		// is emptied. Any other result hides the main data behind a retry panel that reloads page
		// 1 when tapped.
		if (Json.parse(result).num("code") > 0) {
			MyApp.toast(Json.parse(result).str("msg", MyApp.getResString(R.string.no_list)));
			list_view.setDividerHeight(0);
			adaptor.clear();
			adaptor.refresh_pos();
		} else {
			show(R.id.layout_refresh);
			hide(R.id.layout_main_data);
			onclick(R.id.layout_refresh, new PclickListener() {
				@Override public void onclick() {
					hide(R.id.layout_refresh);
					show(R.id.layout_main_data);
					get_data(true, 1);
				}
			});
		}
	}
}
