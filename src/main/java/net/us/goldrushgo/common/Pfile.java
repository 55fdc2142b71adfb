/*
 * Defines the app's storage folders on external storage, plus helpers for Universal Image Loader.
 * A debug or release subfolder is chosen once, at class load, and the Data, Cache and Upload paths
 * are built from it. create_dir makes those folders and clear deletes under the root. showImage
 * turns short or empty urls into full ones before display, and saveImage prefetches an image into
 * the loader caches.
 */
package net.us.goldrushgo.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.rentenix.FileUtil;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.rentenix.Str;

import java.io.File;

public class Pfile extends FileUtil {
	public static String DATA_PATH = Environment.getExternalStorageDirectory().toString();
	static {
		if (AppConfig.isDebug())
			DATA_PATH = DATA_PATH + "/usduobao_debug/";
		else
			DATA_PATH = DATA_PATH + "/usduobao/";
	}
	public static final String data = DATA_PATH + "Data/";
	public static final String cache = DATA_PATH + "Cache/";
	public static final String upload = DATA_PATH + "Upload/";

	public static String path_upload() {
		return upload;
	}

	public static String path_cache() {
		return cache;
	}

	public static void create_dir() {
		File cache_dir = new File(cache);
		File data_dir = new File(data);
		File upload_dir = new File(upload);
		if (!cache_dir.exists()) {
			cache_dir.mkdirs();
		}
		if (!data_dir.exists()) {
			data_dir.mkdirs();
		}
		if (!upload_dir.exists()) {
			upload_dir.mkdirs();
		}
	}

	public static void clear() {
		del_files(DATA_PATH);
	}

	public static void showImage(Context context, int resource_id, String url, ImageView image) {
		showImage(context, resource_id, url, image, 0);
	}

	public static void showImage(Context context, int resource_id, String url, ImageView image, int roundPx) {
		if (image != null) {
			// An empty url falls back to the placeholder drawable, so the view still shows
			// resource_id.
			if (Str.isEmpty(url)) {
				url = "drawable://" + resource_id;
			}
			if (url.startsWith("/")) {
				if (url.startsWith("/uploads/") || url.startsWith("/images/") || url.startsWith("/img")
						|| url.startsWith("/up")) {
					url = MyApp.server_api() + url;
				} else {
					url = "file://" + url;
				}
			}
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().showImageOnLoading(resource_id)
					.showImageOnFail(resource_id).cacheInMemory(true).cacheOnDisk(true)
					.imageScaleType(ImageScaleType.EXACTLY);
			if (roundPx > 0) {
				builder.displayer(new RoundedBitmapDisplayer(roundPx));
			}
			// RGB_565 uses half the memory of ARGB_8888 but has no alpha channel.
			DisplayImageOptions options = builder.bitmapConfig(Bitmap.Config.RGB_565).build();
			MyApp.getImageLoader(context).displayImage(url, image, options);
		}
	}

	public static void clearImage() {
		ImageLoader im = ImageLoader.getInstance();
		im.clearMemoryCache();
		im.clearDiskCache();
	}

	public static void saveImage(final String file_name) {
		new Pthread(file_name) {
			public void run() {
				MyApp.ui_handler.post(new Prunnable(params[0]) {
					public void run() {
						DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true);
						// With no target view and a null listener, the image is only loaded into
						// the memory and disk caches.
						ImageLoader.getInstance().loadImage(params[0] + "", builder.build(), null);
					}
				});
			}
		};
	}
}
