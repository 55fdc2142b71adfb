/*
 * Shows a pull-to-refresh list of discovery entries fetched from "/other/discovery". create builds
 * the list and its adapter, then calls load_cache_data with this fragment's cache key. onStart
 * starts the first server fetch only once. databand rebuilds every row from the "data" array,
 * tagging each row with its 1-based position and the final row with "last". Tapping a row logs two
 * analytics events, then opens a named activity by reflection or a Web page. On a load error,
 * cached data whose code is 0 is shown instead; otherwise a tap-to-retry panel replaces the list.
 */
package net.us.goldrushgo.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rentenix.BaseViewHolder;
import com.rentenix.Json;
import com.rentenix.PclickListener;
import com.rentenix.Str;

import java.util.HashMap;
import java.util.Map;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.BaseFragment;
import net.us.goldrushgo.common.ListAdapter;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.common.OtherSDK;
import net.us.goldrushgo.common.Pfile;
import net.us.goldrushgo.util.ReflectUtils;

public class FoundFragment extends BaseFragment{
    /**
     * Cache key handed to load_cache_data when the view is built.
     */
    private final String temp_cache_name ="fragment_found_1";
    ListView list_view;
    /**
     * Lets onStart fetch from the server only the first time, so later starts of the same instance
     * do not reload; after that, reloads come only from pull-down or the retry panel.
     */
    boolean is_first_load = true;

    @Override
    public View create(LayoutInflater inflater) {
        view = inflater.inflate(R.layout.app_list,null);
        view.findViewById(R.id.layout_main).setBackgroundColor(MyApp.color(R.color.bg_f5));
        set_text(R.id.title, MyApp.getResString(R.string.new_activity));
        bar = (ProgressBar) view.findViewById(R.id.pro_header);

        // The back button is wired to the activity's onback only when the arguments carry
        // is_show_back=true; with no arguments or false it is hidden.
        boolean is_show_back=false;
        Bundle b = getArguments();
        if (b!=null){
            is_show_back = b.getBoolean("is_show_back",false);
        }
        if (is_show_back){
            onclick(R.id.back, mActivity, "onback");
        }else{
            hide(R.id.back);
        }

        pullListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
        pullListView.setFooterLoadingEmpty();
        list_view = pullListView.getRefreshableView();
        adaptor = new ListAdapter(pullListView.getRefreshableView(), MyApp.getResString(R.string.no_activity)){
            @Override
            public void update_view(BaseViewHolder holder) {
            	Pfile.showImage(context, R.drawable.loading_2, holder.str("icon"), holder.image_view(R.id.img),128);
                holder.set_text(R.id.tv_title, holder.str("title"));
                // The tv_title_2 badge is shown only for rows whose flag is non-empty.
                if (Str.isEmpty(holder.str("flag"))){
                    holder.hide(R.id.tv_title_2);
                }else{
                    holder.show(R.id.tv_title_2);
                    holder.set_text(R.id.tv_title_2, holder.str("flag"));
                }

                // The title is capped at the screen width minus 165dp; for example, a 1080px-wide
                // screen where 165dp is 495px caps it at 585px.
                int w =MyApp.screen_width-MyApp.dip2pix(165);
                TextView title =(TextView) holder.find(R.id.tv_title);
                title.setMaxWidth(w);
                // Only the row that databand marked last shows the bottom line.
                if (holder.boo("last")){
                    holder.show(R.id.v_bottom_line);
                }else{
                    holder.hide(R.id.v_bottom_line);
                }

                holder.set_text(R.id.tv_desc,holder.str("description"));
            }
            @Override
            public void onclick(BaseViewHolder holder) {
                // Each tap sends two events, one named with the 1-based row index (for example
                // FOUND_ITEM_2) and a generic FOUND_ITEM, both carrying that index under
                // "activity".
                Map<String,String> map = new HashMap<String,String>();
                String eventIndex =holder.str("eventIndex");
                map.put("activity" , eventIndex);
                OtherSDK.event(context, "FOUND_ITEM_"+eventIndex, map);

                Map<String,String> map2 = new HashMap<String,String>();
                map2.put("activity" , eventIndex);
                OtherSDK.event(context, "FOUND_ITEM", map2);


                 // An "activity" value wins over "url". A name with no dot is resolved in the
                 // app's activity subpackage, so "Main" becomes <packageName>.activity.Main; a
                 // dotted name is used as given.
                 if (!Str.isEmpty(holder.str("activity"))){
                    String activity_name = holder.str("activity");
                    if (!activity_name.contains(".")){
                    	activity_name = context.getPackageName()+".activity."+activity_name;
                    }
                    try {
                        start_activity(ReflectUtils.forName(context,activity_name),holder.json("params"));
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
                }else if (!Str.isEmpty(holder.str("url"))){
                    // The row's webtitle and url are packed as key:value strings into the Json
                    // passed to Web; a row with neither activity nor url does nothing on tap.
                    start_activity(Web.class,false,Json.parse(
                            "title:"+holder.str("webtitle","webtitle"),
    		                "url:"+holder.str("url")));
                }
            }
        };
        adaptor.view_text_tip_1 = R.layout.app_list_nodata_tip;

        // Zero divider height and a blank selector leave separators to each row's own
        // v_bottom_line.
        list_view.setDividerHeight(0);
        list_view.setSelector(R.drawable.app_blank);
        list_view.setAdapter(adaptor);
        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                get_data(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });
        load_cache_data(temp_cache_name);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (is_first_load){
            is_first_load =false;
            show(bar);
            get_data(false);
        }
    }


    @Override
    protected void onVisible() {
        super.onVisible();
        Map<String,Object> map = new HashMap<String, Object>();
    	map.put("found", "visible");
        OtherSDK.event(MyApp.app,"FOUND_PAGE_SHOW", map);
    }

    /**
     * force_refresh is true for reloads the user starts (pull-down, retry panel) and false for the
     * first load from onStart.
     */
    private void get_data(boolean force_refresh){
        get_server_data("/other/discovery",new Json(),force_refresh);
    }

    @Override
    public void databand(Json j) {
        hide(bar);
        pullListView.onRefreshComplete();
        // Rows are replaced, not appended. With three items, eventIndex becomes "1", "2" and "3",
        // and only the third gets last=true; an empty array leaves the adapter with no rows.
        adaptor.clear();
        Json[] jlist = j.jarr("data");
        int i = 1;
        for (Json x: jlist){
            x.set("eventIndex",""+i);
            if (i==jlist.length){
                x.set("last",true);
            }
            adaptor.add(new BaseViewHolder(R.layout.found_item,x));
            i++;
        }
        adaptor.refresh();
    }


    @Override
    public void load_data_err(String err) {
        hide(bar);

        // Cached data is reused only when its code field is 0. Otherwise the list is swapped for a
        // retry panel, and tapping it restores the list and forces a refresh.
        if (Json.parse(cache_data).num("code")==0){
            databand(Json.parse(cache_data));
        }else{
            show(R.id.layout_refresh);
            hide(R.id.pull_refresh_list);

            onclick(R.id.layout_refresh, new PclickListener() {
                @Override
                public void onclick() {
                    hide(R.id.layout_refresh);
                    show(R.id.pull_refresh_list);
                    get_data(true);
                }
            });
        }
    }



}
