/*
 * Shows a paged notice list in a pull-to-refresh view, fetching ten items per page from the server
 * and caching only the first page. onStart loads once, pulling down reloads page 1 and pulling up
 * asks for the next page while the last page was full. databand appends the rows it receives and
 * decides whether more may follow, and load_data_err steps the page back on a failed later page.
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
import com.rentenix.Str;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.BaseFragment;
import net.us.goldrushgo.common.ListAdapter;
import net.us.goldrushgo.common.MyApp;

public class MessageFragment_1 extends BaseFragment 
{
	private final String temp_cache_name = "fragment_message_1";

	/**
	 * Current page number; get_data resets it to 1 and the pull-up handler increments it.
	 */
	private int page = 1;

	@Override
	public View create(LayoutInflater inflater) 
	{

	    view = inflater.inflate(R.layout.app_list_fragment, null);
	    
	    set_stat_name(MyApp.getResString(R.string.message_gonggao_gg));

	    bar = (ProgressBar) view.findViewById(R.id.pro_fragment);
	    bar.setIndeterminate(true);
	    pullListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
	    adaptor = new ListAdapter(pullListView.getRefreshableView())
        {
        	public void update_view(BaseViewHolder holder) 
        	{
        		showImage(R.drawable.loading_2, holder.str("icon"), holder.image_view(R.id.img));
        		holder.set_text(R.id.tv_title, holder.str("title"));
        		holder.set_text(R.id.tv_body, holder.str("description"));
        		holder.set_text(R.id.tv_time, Str.get_str_sub(holder.str("created"),10));
        	};
            @Override
            public void onclick(BaseViewHolder holder) 
            {
                Json j = Json.parse("title:" + MyApp.getResString(R.string.gonggao_detail),
							"web_url:" + holder.str("url"));
                start_activity(Web.class, j);
            };
        };
        adaptor.view_text_tip_1 = R.layout.app_list_nodata_tip;//没有页面提示
        adaptor.list.setDividerHeight(1);

	    pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
		{
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
			{//下拉刷新
			    // Pull-down always forces a fresh load of page 1, which resets page and turns the
			    // cache back on.
			    get_data(true,1);
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) 
			{
				// When the last page was short, no request is sent; the spinner is closed after
				// 100 ms so the pull gesture can finish.
				if(!is_more)
				{
					hide(bar);
				    refreshView.postDelayed(new Runnable()
				    {
						@Override
						public void run() 
						{
						    pullListView.onRefreshComplete();
						}
				    }, 100);

				    // The count resets in databand, so the no-more-data toast appears from the
				    // third empty pull-up in a row onward.
				    exec_count++;
				    if (exec_count > 2) {

					MyApp.toast(MyApp.getResString(R.string.no_more_data));
				    }
				} 
				else
				{
				    page++;
				    get_data(true,page);
				}            
			}
	    });

        load_cache_data(temp_cache_name);
		return view;
	}

	boolean is_more = false;//是否有更多数据
	/**
	 * Stays true until the first non-empty reply; that reply also clears rows shown earlier, such
	 * as cached ones.
	 */
	boolean is_data_null = true;
	boolean is_first_load = true;

	@Override
	public void onStart() 
	{
	    super.onStart();
	    // Runs only on the first start and without forcing, so the cached page 1 may serve the
	    // first load.
	    if(is_first_load)
	    {
	    	is_first_load = false;
		    show(bar);
		    get_data(false,1);
	    }
	}
	
	private void get_data(boolean force_refresh,int p) 
	{
		// Only page 1 is cached under temp_cache_name; an empty cache name stops later pages from
		// being stored.
		if(p==1)
		{
			cache_name = temp_cache_name;
			page = p;
		}
		else
		{
			cache_name = "";
		}
        get_server_data("/other/notice_list?platform_type=android&page_size=10&page_no="+p, new Json(), force_refresh);
	}

	int exec_count = 0;
    
	@Override
	public void databand(Json json) 
	{
	    hide(bar);
	    pullListView.onRefreshComplete();
	    // Page 1 replaces the list, while later pages are appended to it.
	    if(page == 1)adaptor.clear();
	    exec_count = 0;
	    Json[] jsons = json.jarr("data");

	    // a full page (page_size=10) means more may follow
	    is_more = (jsons.length>=10);
	    if(is_data_null)
	    {
		    is_data_null = jsons.length == 0;
		    if (!is_data_null) adaptor.clear();
	    }
	    
	    if (jsons.length > 0)
	    {
	    	adaptor.list.setDividerHeight(1);
		    for (Json j : jsons) {
		        adaptor.add(new BaseViewHolder(R.layout.message_fragment_item, j));
		    }
	    } else {

	    	// An empty page hides the row dividers, and the next non-empty page turns them back
	    	// on.
	    	adaptor.list.setDividerHeight(0);
	    }
	    adaptor.refresh_pos();
	}

	@Override
	public void load_data_err(String result) 
	{
		// A failed later page keeps the rows shown and steps the page back for the next pull-up.
		if (page > 1)
		{
			page--;
			into_loading();
			return;
		}
		// A failure on page 1 clears the list and disables pull-up loading until a later load
		// returns a full page.
		adaptor.list.setDividerHeight(0);
		adaptor.clear();
		adaptor.refresh_pos();
		hide(bar);
		is_more = false;
		into_loading();
	}
}
