/*
 * Manages the app's files and images. Paths are built under BaseApp.path_get, and folders are
 * created on demand. URLs map to cache files named by their MD5; download fills them by streaming
 * to a ".tmp" file and renaming it, and a later call returns the cached copy without a request.
 * Image helpers decode with power-of-two subsampling, then scale exactly to fit a box, and save as
 * PNG or JPEG by extension. WriteFileEx combines these into resized JPEG copies for upload.
 */
package com.rentenix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File and image helpers; files live under BaseApp.path_get: "Data/", "Cache/" and "Upload/".
 */
public class FileUtil
{
	private static String dir_path(String dir)
	{
		String d = BaseApp.path_get(dir);
		File f = new File(d);
		// The folder is created on first use so later writes find it.
		if (!f.exists())
			f.mkdirs();
		return d;
	}

	/** A flag holding "/" is already a path (as BaseApp.get_data reads it). */
	public static String data_path(String flag)
	{
		return flag.contains("/") ? flag : dir_path("Data/") + flag;
	}

	/** Names with "/" or ":" (URLs) are stored under their MD5. */
	public static String cache_path(String name)
	{
		// For example, a URL becomes its MD5 string, giving a flat file name in "Cache/", while a
		// plain name like "list.json" is kept.
		if (name.contains("/") || name.contains(":"))
			name = Str.MD5(name);
		return dir_path("Cache/") + name;
	}

	public static File cache_file(String name)
	{
		return new File(cache_path(name));
	}

	public static boolean file_exists(String path)
	{
		return !Str.isEmpty(path) && new File(path).exists();
	}

	public static long file_length(String path)
	{
		return new File(path).length();
	}

	public static String file_name(String path)
	{
		return new File(path).getName();
	}

	public static String file_size(String path)
	{
		long n = file_length(path);
		// Example: 1536 bytes gives "1.5KB" and 3145728 gives "3.0MB".
		if (n < 1024)
			return n + "B";
		if (n < 1024 * 1024)
			return String.format(Locale.US, "%.1fKB", n / 1024f);
		return String.format(Locale.US, "%.1fMB", n / 1024f / 1024f);
	}

	public static String file_metadata(String path)
	{
		File f = new File(path);
		return file_size(path) + "  " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(f.lastModified()));
	}

	public static void del_files(String path)
	{
		del_files(-1, path);
	}

	/**
	 * Deletes path; a folder's contents go first, down to depth levels (negative: all).
	 */
	public static void del_files(int depth, String path)
	{
		if (Str.isEmpty(path))
			return;
		File f = new File(path);
		File[] files = f.listFiles();
		// Each level down lowers depth, and at 0 a folder's contents are left alone. With depth 1,
		// direct child files and empty subfolders go, then the folder itself if it is now empty.
		if (files != null && depth != 0)
			for (File c : files)
				del_files(depth - 1, c.getPath());
		// File.delete fails on a folder that still has entries, so a folder is removed only once
		// its contents are gone.
		f.delete();
	}

	/**
	 * Blocking download into the cache; returns the local path, or "" on failure.
	 */
	public static String download(String url)
	{
		if (Str.isEmpty(url))
			return "";
		String path = cache_path(url);
		// A non-empty cached file is reused without a request.
		if (new File(path).length() > 0)
			return path;
		// Writing under a temporary name keeps a partial download from passing as a finished cache
		// file.
		String tmp = cache_path(url + ".tmp");
		try
		{
			// A leading "/" marks a server-relative path, turned into a full URL by
			// BaseApp.server.
			String s = url.startsWith("/") ? BaseApp.server(url) : url;
			HttpURLConnection con = (HttpURLConnection) new URL(s.replace(" ", "%20")).openConnection();
			con.setConnectTimeout(30 * 1000);
			con.setReadTimeout(60 * 1000);
			con.setRequestProperty("User-Agent", BaseApp.user_agent());
			// Any status other than 200 gives "" and writes no file.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
				return "";
			InputStream in = con.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			out.close();
			in.close();
			con.disconnect();
			return new File(tmp).renameTo(new File(path)) ? path : "";
		}
		catch (Exception e)
		{
			new File(tmp).delete();
			return "";
		}
	}

	/**
	 * Downloads off the UI thread, then calls public ctx.method(String file_path, int idx).
	 */
	public static void download(Context ctx, String method, String url, int idx)
	{
		// Pthread keeps its arguments in params as ctx, method, url and idx; the callback is
		// skipped when the download gives "".
		new Pthread(ctx, method, url, idx)
		{
			public void run()
			{
				String path = download((String) params[2]);
				if (!Str.isEmpty(path))
					BaseApp.invoke(params[0], (String) params[1], path, params[3]);
			}
		};
	}

	public static Bitmap image_bitmap(String path)
	{
		try
		{
			return BitmapFactory.decodeFile(path);
		}
		catch (Throwable e)
		{
			return null;
		}
	}

	/**
	 * Decodes scaled down to fit in max_w x max_h, keeping the ratio.
	 */
	public static Bitmap image_bitmap(String path, int max_w, int max_h)
	{
		try
		{
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			// This pass reads only the size, without decoding pixels.
			BitmapFactory.decodeFile(path, o);
			if (o.outWidth <= 0 || o.outHeight <= 0)
				return null;
			int sample = 1;
			// Halves while both halved sides still cover the box. Example: 4000x3000 into 200x200
			// stops at sample 8 (500x375), since 16 would give a height of 187; the scaling below
			// then gives 200x150.
			while (o.outWidth / (sample * 2) >= max_w && o.outHeight / (sample * 2) >= max_h)
				sample *= 2;
			o = new BitmapFactory.Options();
			o.inSampleSize = sample;
			Bitmap b = BitmapFactory.decodeFile(path, o);
			if (b == null)
				return null;
			float scale = Math.min((float) max_w / b.getWidth(), (float) max_h / b.getHeight());
			// Only shrinks; an image already inside the box keeps its size, and Math.max keeps
			// each side at least 1 pixel.
			if (scale < 1)
				b = Bitmap.createScaledBitmap(b, Math.max(1, (int) (b.getWidth() * scale)), Math.max(1, (int) (b.getHeight() * scale)), true);
			return b;
		}
		catch (Throwable e)
		{
			return null;
		}
	}

	public static Bitmap image_bitmap(int res_id)
	{
		try
		{
			Bitmap b = BitmapFactory.decodeResource(BaseApp.context().getResources(), res_id);
			if (b != null)
				return b;
			// Drawables that are not bitmaps make decodeResource return null, so they are drawn
			// onto a canvas instead; an intrinsic size of -1 becomes 1.
			Drawable d = BaseApp.context().getResources().getDrawable(res_id);
			int w = Math.max(1, d.getIntrinsicWidth()), h = Math.max(1, d.getIntrinsicHeight());
			b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			d.setBounds(0, 0, w, h);
			d.draw(new Canvas(b));
			return b;
		}
		catch (Throwable e)
		{
			return null;
		}
	}

	public static Bitmap image_bitmap_thumbnail(String path)
	{
		return image_bitmap(path, 200, 200);
	}

	/** Rounds the corners with radius px. */
	public static Bitmap image_bitmap_round(Bitmap bitmap, int px)
	{
		if (bitmap == null)
			return null;
		Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The rounded rectangle is the mask, and SRC_IN then keeps bitmap pixels only where it is
		// opaque, which leaves the corners transparent.
		canvas.drawRoundRect(new RectF(rect), px, px, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return out;
	}

	public static Bitmap image_rotate(Bitmap bitmap, int degrees)
	{
		if (bitmap == null)
			return null;
		Matrix m = new Matrix();
		m.postRotate(degrees);
		// For angles that aren't multiples of 180, the result's width and height follow the
		// rotated bounds.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
	}

	/** Returns path, or null on failure. PNG for ".png" names, else JPEG. */
	public static String image_save(Bitmap bitmap, String path)
	{
		return image_save(bitmap, path, 90);
	}

	private static String image_save(Bitmap bitmap, String path, int quality)
	{
		if (bitmap == null || Str.isEmpty(path))
			return null;
		try
		{
			File parent = new File(path).getParentFile();
			if (parent != null && !parent.exists())
				parent.mkdirs();
			OutputStream out = new FileOutputStream(path);
			// The extension check ignores case, and PNG ignores the quality value.
			boolean png = path.toLowerCase().endsWith(".png");
			boolean ok = bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, out);
			out.close();
			return ok ? path : null;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static void image_show(ImageView image, int res_id)
	{
		if (image != null)
			image.setImageResource(res_id);
	}

	public static void image_show(ImageView image, Bitmap bitmap)
	{
		if (image != null && bitmap != null)
			image.setImageBitmap(bitmap);
	}

	/**
	 * A local file is decoded here; other urls ("/x" on the server) go through the image loader.
	 */
	public static void image_show(ImageView image, String url)
	{
		if (image == null || Str.isEmpty(url))
			return;
		// Existing local files are decoded here, capped at 1080x1920, instead of going through the
		// loader.
		if (new File(url).isFile())
		{
			image_show(image, image_bitmap(url, 1080, 1920));
			return;
		}
		try
		{
			ImageLoader.getInstance().displayImage(url.startsWith("/") ? BaseApp.server(url) : url, image);
		}
		catch (Exception e)
		{
			BaseApp.log_e("image_show", e.toString());
		}
	}

	public static String WriteFileEx(Context ctx, String src, int max_w, int max_h, int quality)
	{
		return WriteFileEx(ctx, src, max_w, max_h, quality, true);
	}

	/**
	 * Writes a JPEG copy of src fitted into max_w x max_h under "Upload/" and returns its path ("" on
	 * failure). quality 0 means 80. Without always_copy, a JPEG that already fits is returned as is.
	 */
	public static String WriteFileEx(Context ctx, String src, int max_w, int max_h, int quality, boolean always_copy)
	{
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(src, o);
		if (o.outWidth <= 0 || o.outHeight <= 0)
			return "";
		// For example, with always_copy false, an 800x600 JPEG and a 1080x1920 box returns src
		// itself, while a PNG of the same size is re-encoded.
		if (!always_copy && o.outWidth <= max_w && o.outHeight <= max_h && "image/jpeg".equals(o.outMimeType))
			return src;
		Bitmap b = image_bitmap(src, max_w, max_h);
		// Str.uuid gives each copy its own name, so earlier uploads are not overwritten.
		String path = image_save(b, dir_path("Upload/") + Str.uuid() + ".jpg", quality > 0 ? quality : 80);
		return path == null ? "" : path;
	}
}
