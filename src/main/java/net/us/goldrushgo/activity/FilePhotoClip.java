/*
 * Lets the user crop the image whose path comes in the photo extra, closing with a toast if that
 * path is empty or cannot be decoded. Rotation rewrites the source file and reloads the crop view.
 * Clipping saves the cropped bitmap as a new uuid-named JPEG under Pfile.upload and returns its
 * path in the photo result extra.
 */
package net.us.goldrushgo.activity;

import android.content.Intent;
import android.graphics.Bitmap;

import com.rentenix.PclickListener;
import com.rentenix.Prunnable;
import com.rentenix.Str;
import com.rentenix.widget.ClipImageLayout;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.BaseActivity;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.common.Pfile;

public class FilePhotoClip extends BaseActivity{
	private ClipImageLayout mClipImageLayout;
	private Bitmap bitmap;
	private String str_photo;
	@Override
	public void create() {
		layout(R.layout.file_photo_clip);
		str_photo = intent.str("photo");
		if(Str.isEmpty(str_photo)){
			MyApp.toast(MyApp.getResString(R.string.param_no_right));
			finish();
			return;
		}
		bitmap = Pfile.image_bitmap(str_photo);
		if(bitmap == null){
			MyApp.toast(MyApp.getResString(R.string.convert_pic_error));
			finish();
			return;
		}
		set_text(R.id.title, Str.isEmpty(intent.str("title")) ? MyApp.getResString(R.string.pic_cut_out): intent.str("title"));
		// The string names the public method photo_clip below.
		onclick(R.id.btn_clip, "photo_clip");
		mClipImageLayout = (ClipImageLayout) findViewById(R.id.id_clipImageLayout);
		mClipImageLayout.set_image(bitmap);
		
		onclick(R.id.rotate_1, new PclickListener(){@Override
			public void onclick() {
			// Hands rotate_image over by name with angle 90; the other button passes -90.
			dialog_waiting(context, "rotate_image", MyApp.getResString(R.string.executing), 90);
		}});
		onclick(R.id.rotate_2, new PclickListener(){@Override
			public void onclick() {
			dialog_waiting(context, "rotate_image", MyApp.getResString(R.string.executing), -90);
		}});
	}

	@Override
	public void onstart() {
		return;
	}
	public void rotate_image(int angle){
		// The field is replaced, so each rotation builds on the last one and the file on disk
		// matches what is shown.
		bitmap = Pfile.image_rotate(bitmap, angle);
		Pfile.image_save(bitmap, str_photo);
		MyApp.invoke(new Prunnable(){
			@Override
			public void run() {
				mClipImageLayout.set_image(bitmap);
			}
		});
	}
	public void photo_clip(){
		// This local shadows the field, so the full rotated bitmap is left as it was.
		Bitmap bitmap = mClipImageLayout.clip();
		if(bitmap == null){
			MyApp.toast(MyApp.getResString(R.string.pic_cut_out_error));
			finish();
			return;
		}
		String path = Pfile.upload + Str.uuid() + ".jpg";
		path = Pfile.image_save(bitmap, path);
		// A null path means the write failed; the page closes without setting a result, so the
		// caller gets the default cancelled result.
		if(path == null){
			MyApp.toast(MyApp.getResString(R.string.pic_cut_out_save_error));
			finish();
			return;
		}
		Intent ret = new Intent();
		ret.putExtra("photo", path);
		setResult(RESULT_OK, ret);
		finish();
	}		
}
