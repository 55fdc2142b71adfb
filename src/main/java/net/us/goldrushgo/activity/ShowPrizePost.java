/*
 * Lets the user assemble a prize post from a title, a body and up to five images, then uploads it.
 * Paths enter the shared files list through onlocalfiles, or through onactivityresult for gallery
 * and camera results, and each change ends in refresh_files, which rebuilds the attachment rows.
 * Each row can rotate its image in place or ask to remove it, and the removal confirmation returns
 * through dialog_btn_onclick to delete_file. submit_post checks the inputs, rewrites the images
 * and posts everything on a worker thread, then reports the server's answer on the UI thread.
 */
package net.us.goldrushgo.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rentenix.Json;
import com.rentenix.PclickListener;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.rentenix.Str;
import com.rentenix.StringArray;

import java.io.File;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.BaseActivity;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.common.Pfile;

public class ShowPrizePost extends BaseActivity {
	/**
	 * Request codes compared in onactivityresult to tell a gallery result from a camera result.
	 */
	static final int UPLOAD_FILE_FOR_PHOTOS=1;
	static final int UPLOAD_FILE_FOR_CAMERA=2;
	/**
	 * Tags the remove confirmation so dialog_btn_onclick can tell it apart from other dialogs.
	 */
	private static final int DIALOG_DELETE_FILE = 3;
	private static final int max_file_count=5;          //晒单时最多传5张图片
	static String CURR_TITLE="";
	ImageView select_img;  
	
	boolean is_getting_code=false;
	private int prize_id = 0 ;
	/**
	 * Ordered image paths; refresh_files draws one row per entry and submit_post uploads them in
	 * this order.
	 */
	private StringArray files = new StringArray();
	/**
	 * Path the camera is told to write to; it must still hold the same value when the camera
	 * result arrives, since onactivityresult reads it back.
	 */
	String local_path="";
	
	@Override
	public void create(){
		layout(R.layout.prize_show_post);
		CURR_TITLE = MyApp.getResString(R.string.prize_shaidan);
		set_text(R.id.title,CURR_TITLE);
		show(R.id.action);
		set_text(R.id.action_title,MyApp.getResString(R.string.submit));  //“提交”
		
		prize_id = intent.num("prize_id");
		log("prize_id:"+prize_id);
		
		select_img = image_view(R.id.img);
		// Each string names the method of this class that runs on that click.
		onclick(R.id.btn_select_photo,"select_photo");
		onclick(R.id.btn_close,"show_select_btn");
		onclick(R.id.action,"submit_post");
	}
	
	public void select_photo(){
		// With five paths already held the choice dialog is not shown at all.
		if(files.size()>=max_file_count){
			MyApp.toast(MyApp.getResString(R.string.pic_cout_out),Toast.LENGTH_SHORT);
		}else{
			// The dialog entries come from one resource string; dialog_item_onclick treats entry 0
			// as the picker screen and entry 1 as the camera.
			dialog_item(StringArray.from_str(MyApp.getResString(R.string.get_pic_type)));
		}
	}
	
	public void show_select_btn(){
		show(R.id.btn_select_photo);
		hide(R.id.layout_image);
	}
	
	@Override
	public void dialog_item_onclick(int t,int item,Json json){
		MyApp.log(R.string.select_pic_poto);
		dialog_hide();
		if(item==0){
			// Passes the current paths and the cap of five to the picker screen as extras.
			start_activity_for_result(FilePhotoList.class, UPLOAD_FILE_LIST ,"files:"+files.to_str(),"max_count:"+max_file_count);
		}else if(item==1){
			// A fresh uuid file name under Pfile.upload keeps each photo from overwriting an
			// earlier one, and any file already at that path is deleted, so a file found there
			// later can only come from the camera.
			local_path = Pfile.upload+"camera_"+Str.uuid()+".jpg";
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);	
			File file_pic = new File(local_path);
			if(file_pic.exists()){
				file_pic.delete();
			}
			// EXTRA_OUTPUT makes the camera app write the full image to local_path instead of
			// returning it in the result intent.
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(file_pic));
			
			startActivityForResult(intent, UPLOAD_FILE_FOR_CAMERA);
		}
	}
	
	@Override
	public void onlocalfiles(String... selected_files) {
		log(""+selected_files.length);
		for(int i=0;i<selected_files.length;i++){	
			// The cap is checked before each add: holding 3 paths and receiving 4, the first 2 are
			// added, then the toast shows and the rest are dropped.
			if(files.size() >= max_file_count){
				MyApp.toast(MyApp.getResString(R.string.file_count_out));
				break;
			}
			files.put(selected_files[i]);
		}
		current_file_count = files.size();
		refresh_files();
	}
	
	@Override
	public void onactivityresult(int requestCode, Intent data){
		if(requestCode==UPLOAD_FILE_FOR_PHOTOS){	
			if(data==null){
				MyApp.toast(MyApp.getResString(R.string.no_get_pic_data));
			}else{
				Uri uri = data.getData();
				String[] proj={MediaStore.Images.Media.DATA};
				// Asks the media provider for the file-system path of the chosen image URI; only
				// the first row is read.
				Cursor actualimagecursor = managedQuery(uri,proj,null,null,null);
				if(actualimagecursor == null)
				{
					MyApp.toast(MyApp.getResString(R.string.no_get_pic_data));
				}
				else
				{
					int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					actualimagecursor.moveToFirst();
					local_path = actualimagecursor.getString(actual_image_column_index); 
					files.put(local_path);
					refresh_files();
				}
			}
			
		}else if(requestCode==UPLOAD_FILE_FOR_CAMERA){
			//手机的型号
			File file = new File(local_path);
			// If the camera was cancelled nothing was written to local_path, so nothing is added.
			if(file.isFile()){
				String model=android.os.Build.MODEL;
				String sub = model.substring(0, 2);
				Bitmap bitmap = Pfile.image_bitmap(local_path);
				// For models whose name starts with SC, LT or GT the photo is turned 90 degrees
				// and saved over the same file before it is listed.
				if(sub.equals("SC")||sub.equals("LT")||model.equals("LT26i")||sub.equals("GT")||model.equals("GT-S7898")){
					bitmap = Pfile.image_rotate(bitmap,90);
					Pfile.image_save(bitmap, local_path);
				}
				files.put(local_path);
				refresh_files();
			}
		}
	}
	
	public void submit_post(){
		// Title and body are trimmed, so input of only spaces counts as empty and stops submission
		// with a toast.
		String et_title = get_text(R.id.et_title).trim();
		if(et_title.length() == 0){
			MyApp.toast(MyApp.getResString(R.string.please_input_shaidan_title));       //请输入晒单标题
			return;
		}

		String et_body = get_text(R.id.et_body).trim();
		if(et_body.length() == 0){
			MyApp.toast(MyApp.getResString(R.string.suibian_talke));
			return;
		}

		if(files == null || files.size()<1){
			MyApp.toast(MyApp.getResString(R.string.please_select_or_p_prize_pic));
			return;
		}
		
		dialog_loading(MyApp.getResString(R.string.submiting_now),false);
		// The title and body travel as params[0] and params[1]; the image rewriting and the HTTP
		// call both run off the UI thread while the loading dialog stays up.
		new Pthread(et_title,et_body){
			public void run(){				
				StringArray new_files =new StringArray();
				for(String file_path:files){
					// Each image is rewritten through Pfile.WriteFileEx with 800 and 800; paths
					// for which it returns empty are left out, so the post may carry fewer images
					// than were listed.
					String new_path = Pfile.WriteFileEx(context, file_path,800, 800, 0, true);
					if(!Str.isEmpty(new_path)){
						new_files.add(new_path);
					}
				}
				
				String result = MyApp.http("/show_prize/show_prize_by_create", Json.parse(
						"prize_id:"+prize_id,
						"title:"+params[0],
						"content:"+params[1],
						"images:"+new_files.to_str()
						), 60000, false, true);
				// The reply is handed to the UI thread as params[0]; the string concatenation
				// turns a null reply into the text null before parsing.
				MyApp.ui_handler.post(new Prunnable(result){
					public void run(){
						dialog_hide();
						Json json=Json.parse(""+params[0]);
						// A code of 0 closes this screen with a positive result; any other code
						// shows the server's msg, or the generic failure text when msg is absent.
						if(json.num("code")==0){
							MyApp.toast(MyApp.getResString(R.string.shaidan_success));      //晒单成功
							start_activity_set_result(true,null);
						}else{
							String msg = json.str("msg",MyApp.getResString(R.string.shaidan_fail));
							MyApp.toast(msg,Toast.LENGTH_LONG);
						}
					}
				});
			}
		};
	}
	
	
	public void refresh_files(){
		ViewGroup attachements = (ViewGroup)find(R.id.attachements);
		// Every row is rebuilt from files on each call, so the list always matches the paths and
		// their order.
		attachements.removeAllViews();
		if(files.size()>0){
			for(int i=0;i<files.size();i++){
				final String file = files.get(i);
				final View view = MyApp.inflate(R.layout.file_list_item);
				view.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));	
				view.setTag(file);

				TextView title = (TextView)view.findViewById(R.id.title);
				title.setText(Pfile.file_name(file));
				
				
				TextView desc = (TextView)view.findViewById(R.id.desc);
				desc.setText(Pfile.file_size(file));
				
				// The rotate buttons are only shown when a thumbnail decodes, so a file that is
				// not a readable image can only be removed.
				Bitmap bitmap = Pfile.image_bitmap_thumbnail(file);
				if(bitmap!=null){
					ImageView image = (ImageView)view.findViewById(R.id.thumbnail);
					image.setImageBitmap(bitmap);
					
					ImageView rotate_1 = (ImageView)view.findViewById(R.id.rotate_1);
					rotate_1.setVisibility(View.VISIBLE);
					rotate_1.setOnClickListener(new PclickListener(image,file){
						public void onclick(){
							// dialog_waiting runs rotate_image by name with the image view, the
							// path and the angle; rotate_1 turns by 90 and rotate_2 by -90.
							dialog_waiting(context, "rotate_image", MyApp.getResString(R.string.executing),params[0],params[1],90);
						}
					});
					
					ImageView rotate_2 = (ImageView)view.findViewById(R.id.rotate_2);
					rotate_2.setVisibility(View.VISIBLE);
					rotate_2.setOnClickListener(new PclickListener(image,file){
						public void onclick(){
							dialog_waiting(context, "rotate_image", MyApp.getResString(R.string.executing),params[0],params[1],-90);
						}
					});	
				}

				ImageView img_del = (ImageView)view.findViewById(R.id.delete);
				img_del.setOnClickListener(new PclickListener(file){
					public void onclick(){
						// The path rides in the Json so the confirmation can say which entry to
						// erase when it comes back through dialog_btn_onclick.
						dialog_yes_no(DIALOG_DELETE_FILE,MyApp.getResString(R.string.confirm_cancel_file_select),Json.parse("file:"+params[0]));
					}
				});

				// Rows after the first get a top-line background as a separator.
				if(i>0)view.setBackgroundResource(R.drawable.app_top_line);
				attachements.addView(view);
			}
		}
	}
	
	public void delete_file(String file){
		// The entry is matched by its path string, then the rows are redrawn without it.
		files.erase(file);
		refresh_files();
	}
	
	public void rotate_image(final ImageView image,final String file,int angle){
		// The image is decoded with limits of 2000 by 2000, rotated and saved over the original
		// file, so the rotated version is what gets uploaded.
		Bitmap bmp = Pfile.image_bitmap(file, 2000, 2000);
		Pfile.image_save(Pfile.image_rotate(bmp, angle), file);

		// Afterwards the thumbnail is decoded again from the rewritten file and set on the row's
		// ImageView inside MyApp.invoke.
		MyApp.invoke(new Prunnable(image,file){
			public void run(){
				Bitmap b = Pfile.image_bitmap_thumbnail((String)params[1]);
				if(b!=null){
					((ImageView)params[0]).setImageBitmap(b);
				}
			}
		});
	}
	@Override
	public void dialog_btn_onclick(int t,int item,Json json){
		dialog_hide();
		// Only the remove confirmation is handled; the path is read back from the Json given to
		// dialog_yes_no.
		if(t==DIALOG_DELETE_FILE){
			delete_file(json.str("file"));
		}
	}
}
