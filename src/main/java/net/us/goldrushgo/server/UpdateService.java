/*
 * Downloads an update package from the URL in the start intent, shows progress in a custom
 * notification and opens the system installer when the download finishes. onStartCommand builds
 * the notification and a Handler, then downFile streams the body to a file on a worker thread. The
 * worker reports back through Handler messages, so notification updates, installing and stopSelf
 * run on the thread that created the handler. download_percent is shared between the worker, which
 * raises it, and the handler, which displays and resets it.
 */
package net.us.goldrushgo.server;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.common.OtherSDK;
import net.us.goldrushgo.common.Pfile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpdateService extends Service {

	private File tempFile = null;

	private NotificationManager nm;
	
	private Notification notification;
	
	private RemoteViews views;
	
	/**
	 * When true, the copy loop stops, the partial file is deleted and no install message is sent.
	 */
	private boolean cancelUpdate = false;
	
	private int download_percent = 0;
	
	/**
	 * A fixed id makes each progress update replace one notification, and lets the handler cancel
	 * that same one.
	 */
	private int notificationId = 9854;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent skips everything, so a sticky restart without an intent starts no
		// download.
		if (intent != null) {
			//notification
			nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notification = new Notification();
			notification.icon = android.R.drawable.stat_sys_download;
			notification.tickerText = MyApp.getResString(R.string.app_name) + MyApp.getResString(R.string.update);
			notification.when = System.currentTimeMillis();
			notification.defaults = Notification.DEFAULT_LIGHTS;
			views = new RemoteViews(getPackageName(), R.layout.update_apk);
			notification.contentView = views;
			nm.notify(notificationId,notification);
			
			myHandler = new MyHandler(this);
			// What 3 shows the progress held in download_percent, still 0 here, so the bar starts
			// empty.
			Message msg = myHandler.obtainMessage(3, 0);
			myHandler.sendMessage(msg);
			
			String url = intent.getStringExtra("url");
			downFile(url);
		}
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private MyHandler myHandler;
	
	//是否强制更新
	private boolean isForce;
	
	/**
	 * 下载文件
	 * 
	 * @param url
	 *            下载文件的路径
	 */
	private void downFile(final String url) {
		new Thread() {
			public void run() {
				HttpResponse response = null;
				try {
					HttpClient client = new DefaultHttpClient();
					HttpGet get = new HttpGet(url);
					get.addHeader("User-Agent", MyApp.getUserAgent());
					response = client.execute(get);
					// An error page is not the package: it goes the download-error way below.
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
						throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
					HttpEntity entity = response.getEntity();
					long length = entity.getContentLength();
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					if (is != null) {
						File rootFile = new File(Pfile.DATA_PATH);
						if (rootFile.exists() == false && rootFile.isDirectory() != true)
							rootFile.mkdir();
						// The file is named after the last path segment of the URL, so .../app.apk
						// becomes DATA_PATH plus app.apk, replacing any earlier copy.
						tempFile = new File(Pfile.DATA_PATH + url.substring(url.lastIndexOf("/") + 1));
						if (tempFile.exists())
							tempFile.delete();
						tempFile.createNewFile();
						BufferedInputStream bis = new BufferedInputStream(is);
						fileOutputStream = new FileOutputStream(tempFile);
						BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
						byte[] buffer = new byte[1024];
						int len = 0;
						long count = 0;
						while ((len = bis.read(buffer)) != -1 && !cancelUpdate) {
							bos.write(buffer, 0, len);
							count += len;
							// Percent of the Content-Length; a progress message goes out only
							// after a rise of at least 5 points, e.g. length 2000000 and count
							// 100000 give 5, which passes from 0.
							int percent = (int)(((double)count / (double)length) * 100);	
							//下载过程中更新progressBar 反馈信息
							if(percent - download_percent >= 5){
								download_percent = percent;
								Message msg = myHandler.obtainMessage(3, percent);
								myHandler.sendMessage(msg);
							}
						}
						bos.flush();
						bos.close();
						fileOutputStream.flush();
						fileOutputStream.close();
						is.close();
						bis.close();
					}
					// 取消下载对话框显示
					if (!cancelUpdate) {
						// What 2 carries the finished file to the handler for install.
						Message msg = myHandler.obtainMessage(2, tempFile);
						myHandler.sendMessage(msg);
					} else {
						tempFile.delete();
					}
					HashMap<String,Object> map = new HashMap<String,Object>();
					map.put("down", "success");
					OtherSDK.event(UpdateService.this, "DOWN_SUCCESS", map);
				} catch (ClientProtocolException e) {
					// Each failure path sends what 4 to drop the notification and records a
					// DOWN_FAIL event.
					Message msg = myHandler.obtainMessage(4, MyApp.getResString(R.string.down_load_file_error));
					myHandler.sendMessage(msg);
					downFail();
				} catch (IOException e) {
					Message msg = myHandler.obtainMessage(4, MyApp.getResString(R.string.down_load_file_error));
					myHandler.sendMessage(msg);
					downFail();
				} catch (Exception e) {
					Message msg = myHandler.obtainMessage(4, MyApp.getResString(R.string.down_load_file_error));
					myHandler.sendMessage(msg);
					downFail();
				}
			}
		}.start();
	}
	
	private void downFail(){
		HashMap<String,Object> map = new HashMap<String,Object>();
		map.put("down", "fail");
		OtherSDK.event(this, "DOWN_FAIL", map);
	}

	/**
	 * 安装APK
	 * 
	 */
	private void install(File file, Context context) {
		// ACTION_VIEW with the package-archive type hands the file to the system installer;
		// NEW_TASK is needed to start an activity from a non-activity context.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * Runs on the thread that created it: what 0 shows a toast of its text, 4 cancels the
	 * notification, 2 resets progress, installs and stops the service, and 3 redraws the bar.
	 */
	class MyHandler extends Handler {
		private Context context;

		public MyHandler(Context c) {
			this.context = c;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg != null) {
				switch (msg.what) {
				case 0:
					Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				case 4:
					nm.cancel(notificationId);
					break;
				case 2:
					download_percent = 0;
					nm.cancel(notificationId);
					File fileResult = (File) msg.obj;
					install(fileResult, context);
					stopSelf();
					break;
				case 3:
					// Reads the shared field rather than msg.obj, so the bar shows the latest
					// recorded percent.
					views.setTextViewText(R.id.tvProcess, MyApp.getResString(R.string.down_load_progress,download_percent)+"%");
					views.setProgressBar(R.id.pbDownload, 100, download_percent, false);
					notification.contentView = views;
					nm.notify(notificationId,notification);
				default:
					break;
				}
			}
		}
	}
}
