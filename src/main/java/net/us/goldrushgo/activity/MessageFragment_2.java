/*
 * Lists message groups from "/other/push_type_list" and opens MessageList for the tapped group.
 * Each row shows an icon, name, unread marker and the group's latest message. create builds the
 * adapter and pull listeners and shows cached rows, onStart triggers a page-1 load, and databand
 * or load_data_err settle the list. The fields page, is_more, exec_count, is_data_null and
 * is_reads carry paging and read state between these calls.
 */
package net.us.goldrushgo.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rentenix.BaseViewHolder;
import com.rentenix.Json;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.BaseFragment;
import net.us.goldrushgo.common.ListAdapter;
import net.us.goldrushgo.common.MyApp;

public class MessageFragment_2 extends BaseFragment
{
	private final String temp_cache_name = "fragment_message_2";
	
	private int page = 1;
	boolean is_more = false;
	boolean is_data_null = true;
	/**
	 * True only until the first onStart, which clears it.
	 */
	boolean is_first_load = true;
	/**
	 * Starts true and turns false in databand at the first row whose is_read is false; nothing in
	 * this class sets it back, so from then on every onStart reloads page 1.
	 */
	boolean is_reads = true;
	/**
	 * Counts pull-ups made when no further page is expected; databand resets it to 0.
	 */
	int exec_count = 0;
	
	public MessageFragment_2(){
		
	}
	
	@Override
	public View create(LayoutInflater inflater) 
	{	
		view = inflater.inflate(R.layout.app_list_fragment, null);
		set_stat_name(MyApp.getResString(R.string.message_gonggao_msg));
		
		bar = (ProgressBar) view.findViewById(R.id.pro_fragment);
		bar.setIndeterminate(true);
		
		pullListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
		
		adaptor = new ListAdapter(pullListView.getRefreshableView())
		{
			public void update_view(BaseViewHolder holder)
			{
				showImage(R.drawable.loading_2, holder.str("icon"), holder.image_view(R.id.img));
				
				if(!holder.boo("is_read"))
					holder.show(R.id.img_tip);
				else
					holder.hide(R.id.img_tip);
					
				holder.set_text(R.id.tv_title, holder.str("name"));
				
				Json info = holder.json_ok("lastest_info");
				
				// A latest entry with id 0 or no id shows the no-message text instead; both
				// branches blank the time.
				if(info.num("id") > 0) {
					holder.set_text(R.id.tv_body, info.str("content"));
					holder.set_text(R.id.tv_time, "");
				} else {
					holder.set_text(R.id.tv_body, MyApp.getResString(R.string.no_xg_message));
					holder.set_text(R.id.tv_time, "");
				}
			}
			
			@Override
			public void onclick(BaseViewHolder holder)
			{
				// MessageList reads exactly these two keys, so the row's type becomes its
				// category_id.
				start_activity(MessageList.class, Json.parse("title:"+holder.str("name"), "category_id:"+holder.str("type")));
			}
		};
		 
		adaptor.view_text_tip_1 = R.layout.app_list_nodata_tip;
		adaptor.list.setDividerHeight(1);
		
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
					
					// Three pull-ups in a row with no further page give 1, 2, 3, and only 3 > 2
					// shows the toast.
					exec_count ++;
					if(exec_count > 2){
						MyApp.toast(MyApp.getResString(R.string.no_more_data));
					}
				}
				else
				{
					page ++;
					get_data(true, page);
				}
			}
		});
		
		//加载缓存数据
		load_cache_data(temp_cache_name);
		
		return view;
	}
	
	@Override
	public void onStart()
	{	
		super.onStart();
		
		//第一次加载或【有消息未读】时刷新列表API
		if(is_first_load || !is_reads)
		{
			is_first_load = false;
			show(bar);
			get_data(false, 1);
		}
	}
	
	private void get_data(boolean force_refresh, int page_no)
	{
		// Only page 1 gets the cache name and resets page; later pages clear cache_name so they
		// are not stored under it.
		if(page_no == 1){
			cache_name = temp_cache_name;
			page = page_no;
		}else
			cache_name = "";
		
		get_server_data("/other/push_type_list?num=1&page_no="+ page_no, new Json(), force_refresh);
	}
	
	@Override
	public void databand(Json json)
	{
		hide(bar);
		pullListView.onRefreshComplete();
		
		// Page 1 replaces the list; later pages are appended.
		if(page == 1)
			adaptor.clear();
		exec_count = 0;
		
		Json[] jsons = json.jarr("data");
		 
		// 判断是否加载剩余条目
		is_more = jsons.length >= 20 ? true : false;
		
		// Stays true while every reply so far was empty; the first non-empty reply clears the
		// adapter again before its rows are added.
		if(is_data_null)
		{
			is_data_null = jsons.length == 0 ? true : false;
			if(!is_data_null)
				adaptor.clear();
		}
		
		if(jsons.length > 0)
		{
			adaptor.list.setDividerHeight(1);
			for(Json j : jsons)
			{
				if(is_reads)
				{
					is_reads = j.boo("is_read");
				}
				adaptor.add(new BaseViewHolder(R.layout.message_fragment_item, j));
			}
		}
		else
		{
			adaptor.list.setDividerHeight(0);
		}
		
		adaptor.refresh_pos();
	}
	
	public void load_data_err(String result)
	{
		adaptor.list.setDividerHeight(0);
		adaptor.clear();
		adaptor.refresh_pos();
		
		hide(bar);
		// Further pull-ups stop asking for pages until a reply again brings 20 or more rows.
		is_more = false;
		into_loading();
	}
}
