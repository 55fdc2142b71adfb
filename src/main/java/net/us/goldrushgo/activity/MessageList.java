/*
 * Shows one category's messages from "/other/push_read_log_list", paged 20 at a time with
 * pull-down and pull-up refresh. The title and category come from the starting intent, and the
 * category also names the page-1 cache. Tapping a row opens its url in Web and greys the row. On a
 * load error the list is swapped for a retry panel that restarts from page 1.
 */
package net.us.goldrushgo.activity;

import android.widget.ListView;
import android.widget.ProgressBar;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rentenix.BaseViewHolder;
import com.rentenix.Json;
import com.rentenix.PclickListener;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.BaseActivity;
import net.us.goldrushgo.common.ListAdapter;
import net.us.goldrushgo.common.MyApp;

public class MessageList extends BaseActivity
{
	final static int JDWY_RECHARGE_RESULT = 0x1;
	static String CURR_TITLE = "";
 
	/**
	 * Replaced in create by a per-category name, so each category's page 1 is cached separately.
	 */
	private String temp_cache_name = "message_list";
	
	String category_id = "";
	
	private int page = 1;
	boolean is_more = false;
	boolean is_data_null = true;
	int exec_count = 0;
	
	int color_text = MyApp.color(R.color.text);
	int color_text_2 = MyApp.color(R.color.text_2);
	int color_hint = MyApp.color(R.color.text_86);
	
	@Override
	public void create()
	{
		layout(R.layout.app_list);

		CURR_TITLE = MyApp.getResString(R.string.message_list);
		// A title passed in the intent wins; the resource string is only the fallback, so the line
		// above has no lasting effect.
		CURR_TITLE = intent.str("title", MyApp.getResString(R.string.message_list));
		set_text(R.id.title, CURR_TITLE);
		
		find(R.id.layout_main).setBackgroundColor(MyApp.color(240, 240, 240));
		
		bar = (ProgressBar) find(R.id.pro_header);
		bar.setIndeterminate(true);
		
		// Defaults to win_info when the caller gives no category_id; MessageFragment_2 passes the
		// row's type here.
		category_id = intent.str("category_id", "win_info");
		temp_cache_name = "message_list_" + category_id;
		
		pullListView = (PullToRefreshListView) find(R.id.pull_refresh_list);
		adaptor = new ListAdapter(pullListView.getRefreshableView())
		{
			public void update_view(BaseViewHolder holder)
			{
				holder.set_text(R.id.tv_time, holder.str("created"));
				holder.set_text(R.id.tv_title, holder.str("title"));
				holder.set_text(R.id.tv_body, holder.str("content"));
				
				// Read rows use the hint color for all three texts, unread rows the normal text
				// colors.
				if(holder.boo("is_read"))
				{
					holder.text_view(R.id.tv_title).setTextColor(color_hint);
					holder.text_view(R.id.tv_body).setTextColor(color_hint);
					holder.text_view(R.id.tv_look).setTextColor(color_hint);
				}
				else
				{
					holder.text_view(R.id.tv_title).setTextColor(color_text_2);
					holder.text_view(R.id.tv_body).setTextColor(color_text);
					holder.text_view(R.id.tv_look).setTextColor(color_text_2);
				}
			}
			
			@Override
			public void onclick(BaseViewHolder holder)
			{
				start_activity(Web.class, 
						Json.parse("title:"+MyApp.getResString(R.string.message_detail), "web_url:"+holder.str("url")));
				
				// Only the visible colors change; the row's stored is_read stays as it was, so
				// update_view still colors from the data.
				if(!holder.boo("is_read"))
				{
					holder.text_view(R.id.tv_title).setTextColor(color_hint);
					holder.text_view(R.id.tv_body).setTextColor(color_hint);
					holder.text_view(R.id.tv_look).setTextColor(color_hint);
				}
			}
		};
		
		adaptor.view_text_tip_1 = R.layout.app_list_nodata_tip;
		adaptor.list.setDividerHeight(0);
		adaptor.list.setSelector(R.drawable.app_blank);
		
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
		{
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				get_data(true, 1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				if(!is_more)
				{
					hide(bar);
					
					refreshView.postDelayed(new Runnable() {
						@Override
						public void run() {
							pullListView.onRefreshComplete();
						}
					}, 100);
					
					// The toast appears only from the third pull-up in a row with no further page;
					// databand resets the count.
					exec_count++;
					if(exec_count > 2){
						MyApp.toast(MyApp.getResString(R.string.no_more_data));
					}
				}
				else
				{
					page++;
					get_data(true, page);
				}
			}
		});
		
		//加载缓存数据
		load_cache_data(temp_cache_name);
	}
	
	@Override
	public void onstart()
	{
		show(bar);
		// Runs on every start, not only the first, so each return to this screen reloads page 1
		// without forcing.
		get_data(false, 1);
		
		onstart_no_call = true;
	}
	
	private void get_data(boolean force_refresh, int page_no)
	{
		if(page_no == 1){
			cache_name = temp_cache_name;
			page = page_no;
		}else
			cache_name = "";
		
		// page_size=20 matches the test in databand: a full page of 20 sets is_more so the next
		// pull-up asks for page 2, while a page of 7 ends paging.
		get_server_data("/other/push_read_log_list?type="+category_id+"&page_size=20&page_no="+ page_no, new Json(), force_refresh);
	}
	
	@Override
	public void databand(Json json)
	{
		hide(bar);
		pullListView.onRefreshComplete();
		
		if(page == 1)
			adaptor.clear();
		exec_count = 0;
		
		Json[] jsons = json.jarr("data");
		 
		// 判断是否加载剩余条目
		is_more = jsons.length >= 20 ? true : false;
		
		// Stays true while every reply so far was empty; the first non-empty reply clears the
		// adapter again before adding rows.
		if(is_data_null)
		{
			is_data_null = jsons.length == 0 ? true : false;
			if(!is_data_null)
				adaptor.clear();
		}
		
		for(Json j : jsons){
			adaptor.add(new BaseViewHolder(R.layout.message_list_item, j));
		}
		
		adaptor.refresh_pos();
	}
	
	public void load_data_err(String result)
	{
		hide(bar);
		is_more = false;
		
		// Swaps the list for a retry panel; tapping it restores the list and forces page 1 again.
		show(R.id.layout_refresh);
		hide(R.id.pull_refresh_list);
		onclick(R.id.layout_refresh, new PclickListener(){
			@Override
			public void onclick(){
				hide(R.id.layout_refresh);
				show(R.id.pull_refresh_list);
				get_data(true, 1);
			}
		});
	}
}
