/*
 * Lists device JPEG images, newest first by date taken, as checkable rows and returns the chosen
 * paths. A Pthread queries MediaStore into the static cursor, skipping files under Pfile.DATA_PATH
 * and files of 10 bytes or less, then refreshes the adapter through MyApp.invoke. Each bound row
 * queues its thumbnail on a PoolThread. selected_files starts from the files extra and is capped
 * by max_count when that is positive. The back button and the action button both go through
 * onback, which returns the selection with RESULT_OK.
 */
package net.us.goldrushgo.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rentenix.BaseViewHolder;
import com.rentenix.PclickListener;
import com.rentenix.PoolThread;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.rentenix.StringArray;
import com.rentenix.SysAction;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.BaseActivity;
import net.us.goldrushgo.common.ListAdapter;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.common.Pfile;
import net.us.goldrushgo.widget.PcheckBoxImage;

/**
 * 选择图片
 *
 */
public class FilePhotoList extends BaseActivity {
	/**
	 * Static, so every instance shares one query cursor; the loader closes the previous cursor
	 * before it opens a new one.
	 */
	public static Cursor cursor = null;
	public  StringArray selected_files = new StringArray();
	/**
	 * A value of 0 or less means no limit, because the cap is only checked when max_count is above
	 * 0.
	 */
	public  int max_count = 0;
	@Override
	public void oncreate(){
		onclick(R.id.back, "onback");
	}
	@Override
	public void create() {
		layout(R.layout.app_list);
		hide(R.id.back_image);
		show(R.id.back_text);
		set_text(R.id.back_text, MyApp.getResString(R.string.getting));
		text_view(R.id.back_text).setTextSize(12f);
		
		// An empty title extra falls back to the default select-picture text.
		set_text(R.id.title, intent.str("title").length() <= 0 ? MyApp.getResString(R.string.select_pic):intent.str("title"));

		show(R.id.action);
		set_text(R.id.action_title, MyApp.getResString(R.string.complete));
		// Paths already chosen by the caller start out checked.
		selected_files = StringArray.from_str(intent.str("files"));
		max_count = intent.num("max_count");
		onclick(R.id.action, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onback();
			}
		});
		
		pullListView = (PullToRefreshListView) find(R.id.pull_refresh_list);
		pullListView.setHeaderLoadingEmpty();
		pullListView.setFooterLoadingEmpty();
		
		adaptor = new ListAdapter(pullListView.getRefreshableView()) {
			@Override
			public void update_view(final BaseViewHolder holder) {
				final String file_path = holder.str("file");
				holder.show(R.id.check_box);
				PcheckBoxImage check_box = (PcheckBoxImage) holder.view().findViewById(R.id.check_box);
				// Rows can be rebound, so the check state and the rotate buttons are set in both
				// branches.
				if(selected_files.has(file_path)){
					holder.show(R.id.rotate_1);
					holder.show(R.id.rotate_2);
					check_box.check();
				}else{
					holder.hide(R.id.rotate_1);
					holder.hide(R.id.rotate_2);
					check_box.uncheck();
				}
				holder.hide(R.id.delete);
				holder.onclick(R.id.thumbnail, new PclickListener(holder){
					@Override
					public void onclick() {
						BaseViewHolder holder = (BaseViewHolder)params[0];
						PcheckBoxImage check_box = (PcheckBoxImage) holder.view().findViewById(R.id.check_box);
						if(check_box.checked()){
							String[] input_files = new String[selected_files.size()+1];
							input_files[0] = holder.str("file");
							for(int i=0;i<selected_files.size(); i++){
								input_files[i+1] = selected_files.get(i);
							}
						}
						// Tapping the thumbnail opens the image through SysAction and leaves the
						// selection alone; the row click below does the toggling.
						SysAction.open_file(FilePhotoList.this, holder.str("file"));
					}
				});
				holder.set_text(R.id.title, Pfile.file_name(file_path));
				holder.set_text(R.id.desc, Pfile.file_metadata(file_path));
				// Every bind queues a thumbnail load, so rebinding after a rotation redraws the
				// thumbnail from the rewritten file.
				thumb_thread.add(holder);
				holder.onclick(R.id.rotate_1, new PclickListener(holder){@Override
					public void onclick() {
					BaseViewHolder holder = (BaseViewHolder) params[0];
					dialog_waiting(context, "rotate_image", MyApp.getResString(R.string.executing), holder, 90);
				}});
				holder.onclick(R.id.rotate_2, new PclickListener(holder){@Override
					public void onclick() {
					BaseViewHolder holder = (BaseViewHolder) params[0];
					dialog_waiting(context, "rotate_image", MyApp.getResString(R.string.executing), holder, -90);
				}});
				
			}

			@Override
			public void onclick(BaseViewHolder holder) {
				PcheckBoxImage check_box = (PcheckBoxImage) holder.view().findViewById(R.id.check_box);			
				// Toggle first, then undo if the cap is hit. Example: with max_count 3 and 3
				// selected, checking a fourth finds size 3 >= 3, unchecks it and shows a toast.
				check_box.toggle();
				if(check_box.checked()){
						if(max_count > 0 && selected_files.size() >= max_count ){
							check_box.toggle();
							MyApp.toast(MyApp.getResString(R.string.file_count_out));
							return;
						}
						selected_files.put(holder.str("file"));						
						holder.show(R.id.rotate_1);
						holder.show(R.id.rotate_2);
				}else{
					selected_files.erase(holder.str("file"));
					holder.hide(R.id.rotate_1);
					holder.hide(R.id.rotate_2);
				}
				// The back label doubles as a counter of the files chosen.
				set_text(R.id.back_text, selected_files.size()>0?MyApp.getResString(R.string.select_sheet, selected_files.size()) : MyApp.getResString(R.string.please_select_file));
			}	
		};
		adaptor.clear();
		new Pthread(this, adaptor){			
			@Override
			public void run(){
				Activity ctx = (Activity) params[0];
				ListAdapter adapter = (ListAdapter) params[1];
				Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				String[] projection = { MediaStore.Images.Media.DATA };
				String selection = MediaStore.Images.Media.MIME_TYPE + "=?";
				String[] selectionArg = { "image/jpeg" };
				
				if(cursor != null && !cursor.isClosed()) cursor.close();
				try{
					cursor = ctx.managedQuery(
							uri, 
							projection, 
							selection, 
							selectionArg, 
							MediaStore.Images.Media.DATE_TAKEN + " desc");					
					if(cursor != null && !cursor.isClosed()){
						cursor.moveToFirst();
						// The scan ends when the position reaches the count or when the cursor has
						// been closed.
						for (; cursor.getPosition() != cursor.getCount() && !cursor.isClosed(); cursor.moveToNext()) {
							String file_path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
							// Files under Pfile.DATA_PATH and files of 10 bytes or less are left
							// out.
							if(file_path.startsWith(Pfile.DATA_PATH)) continue;
							if(Pfile.file_length(file_path) <= 10) continue;		
							BaseViewHolder holder = new BaseViewHolder();
							holder.layout = R.layout.file_list_item;
							holder.set("file", file_path);
							adapter.add(holder);
						}
					}
				}catch(Exception e){
					
				}
				// An exception stops the scan, but the rows added before it are still refreshed
				// here.
				MyApp.invoke(new Prunnable(adapter){
					@Override
					public void run() {
						ListAdapter adapter = (ListAdapter) params[0];
						adapter.refresh();						
						set_text(R.id.back_text, selected_files.size() > 0 ? MyApp.getResString(R.string.select_sheet, selected_files.size()) : MyApp.getResString(R.string.please_select_file));
					}
				});
				interrupt();
			}
		};
	}
	/**
	 * 线程池加载图片
	 */
	public PoolThread thumb_thread = new PoolThread(10) {
		@Override
		public void execute(Object[] params) {
			final BaseViewHolder holder = (BaseViewHolder) params[0];
			if(holder == null) return;
			// The thumbnail is decoded here, on the pool thread, as a Prunnable argument; only
			// setting it on the view goes through MyApp.invoke.
			MyApp.invoke(new Prunnable(holder, Pfile.image_bitmap_thumbnail(holder.str("file"))){@Override
			public void run() {
				BaseViewHolder holder = (BaseViewHolder)params[0];
				Bitmap thumbnail = (Bitmap)params[1];
				holder.set_image(R.id.thumbnail, thumbnail);
			}});
		}
	};
	public void rotate_image(BaseViewHolder holder, int angle){
		// Decodes with the 2000, 2000 arguments, rotates, and overwrites the original file at the
		// same path, so the rotation is permanent.
		Bitmap bmp = Pfile.image_bitmap(holder.str("file"),2000,2000);
		bmp = Pfile.image_rotate(bmp, angle);
		Pfile.image_save(bmp, holder.str("file"));
		MyApp.invoke(new Prunnable(holder){@Override
		public void run() {
			BaseViewHolder holder = (BaseViewHolder)params[0];
			// Rebinding the row through update_view queues a fresh thumbnail.
			adaptor.update_view(holder);
		}});
	}
	@Override
	public boolean onback(){
		Intent ret = new Intent();
		ret.putExtra("files", selected_files.to_str());
		setResult(RESULT_OK, ret);
		finish();
		return true;
	}
	@Override
	public void ondestroy() {
		super.ondestroy();
		// Stops the thumbnail pool when the page is destroyed.
		thumb_thread.exit();
	}
}
