/*
 * Lists every installed package with its label, version name, icon and whether it is a system app.
 * onstart scans the package manager on a worker thread, adding one row per package to the adapter,
 * and then posts a refresh to the UI thread. The row index i links each row to its icon in the
 * icons list, which the adapter's update_view reads.
 */
package net.us.goldrushgo.activity;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rentenix.BaseViewHolder;
import com.rentenix.Json;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;

import java.util.ArrayList;
import java.util.List;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.BaseActivity;
import net.us.goldrushgo.common.ListAdapter;
import net.us.goldrushgo.common.MyApp;

public class SystemApps extends BaseActivity {
	/**
	 * Icons by package index, filled in the same loop as the rows, so icons.get(i) belongs to row
	 * i; the Drawables are kept here rather than in the row Json.
	 */
	List<Drawable> icons = new ArrayList<Drawable>();
	@Override
	public void create(){
		layout(R.layout.app_list);
		set_text(R.id.title,"系统应用");
		hide(R.id.action);
		
		pullListView  = (PullToRefreshListView)find(R.id.pull_refresh_list);
		pullListView.setHeaderLoadingEmpty();
		pullListView.setFooterLoadingEmpty();
		// Both pull handlers do nothing; the list is only loaded in onstart.
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
		});
		
		adaptor = new ListAdapter(pullListView.getRefreshableView(),MyApp.getResString(R.string.no_get_data)){
			public void update_view(final BaseViewHolder h){;
				h.set_text(R.id.tv_text_1_1,h.str("name"));
				h.set_text(R.id.tv_text_1_2,h.str("version_name"));

				h.set_text(R.id.tv_text_2_1,h.str("app_type"));
				// The index i stored on the row picks this row's icon.
				h.image_view(R.id.img_1).setImageDrawable(icons.get(h.num("i")));
				h.hide(R.id.tv_text_2_2);
			}
			public void onclick(BaseViewHolder h){
			}
		};
		adaptor.list.setDivider(null);
		adaptor.list.setDividerHeight(5);
	}
	
	@Override
	public void onstart(){
		dialog_loading(MyApp.getResString(R.string.getting));
		new Pthread(){
			public void run(){
				// Flag 0 asks for basic package info only, which is enough for label, version and
				// icon.
				List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
				for(int i = 0; i < packages.size(); i++) {
					PackageInfo packageInfo = packages.get(i);
					Json app = new Json();
					app.set("i", i);
					app.set("name", packageInfo.applicationInfo.loadLabel(getPackageManager()).toString());
					app.set("package_name", packageInfo.packageName);
					app.set("version_name", packageInfo.versionName);
					app.set("version_code", packageInfo.versionCode);
					
					icons.add(packageInfo.applicationInfo.loadIcon(getPackageManager()));
					// A clear FLAG_SYSTEM bit gets the non-system label, a set bit the system
					// label.
					if((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0){
						app.set("app_type",MyApp.getResString(R.string.no_sys_app));
					}else{
						app.set("app_type",MyApp.getResString(R.string.sys_app));
					}
					BaseViewHolder vh = new BaseViewHolder(R.layout.app_image_right_item, app);
					vh.set("i", i);
					adaptor.add(vh);
				}
				
				// Rows are added on the worker thread, but closing the loading dialog and the
				// refresh happen on the UI thread.
				MyApp.ui_handler.post(new Prunnable(){
					public void run(){
						dialog_hide();
						adaptor.refresh();
					}
				});
			}
		};
		onstart_no_call=true;
	}
}
