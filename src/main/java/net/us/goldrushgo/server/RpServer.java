/*
 * Runs two background jobs each time the service is started. A timer task polls a recent-prize
 * list every minute until an id list is cached under the hornId key, storing both the extracted
 * ids and the full reply. A Pthread body tallies the lines of the local event file and posts the
 * counts to the stats server, deleting the file only after a code of 0 comes back. Each start
 * replaces the earlier timer and task, and onDestroy cancels them.
 */
package net.us.goldrushgo.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.rentenix.Json;
import com.rentenix.Pthread;
import com.rentenix.Str;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.util.FileUtils;

/***
 * 服务
 */
public class RpServer extends Service {
	/**
	 * Timer and task are kept as fields so that a later start or onDestroy can cancel the running
	 * schedule.
	 */
	private Timer mTimer;
	private TimerTask mTask;

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Cancelling first keeps one schedule per service instance when the service is started
		// again.
		if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
		mTimer = new Timer();
		if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
        mTask = new TimerTask() {
            public void run() {
            	// The poll returns early once a non-empty id array is cached, so the request
            	// repeats each minute only until one fetch succeeds.
            	if(FileUtils.isFileExist("hornId")){
            		String idJson = MyApp.get_data("hornId");
        			if(idJson != null && !"".equals(idJson)){
        				Object[] idArr = Json.parse(idJson).arr("id");
        				if(idArr != null && idArr.length > 0){
        					return;
        				}
        			}
            	}
            	//获取奖品list，缓存在本地
            	String res = MyApp.http_get("/lottery/lottery_list_by_recent", Json.parse("num:20"));
				if (res != null && !"".equals(res)) {
					Json j = Json.parse(res);
					if (j != null && j.num("code") == 0) {
						Json[] arr = j.jarr("data");
						if (arr.length != 0) {

							StringBuilder sb = new StringBuilder();
							// Builds an object whose id array holds each prize_id in list order,
							// comma-separated, with no comma after the last.
							sb.append("{ \"id\":[");
							for (int i = 0; i < arr.length; i++) {
								sb.append((arr[i].num("prize_id")));
								if (i < arr.length - 1) {
									sb.append(",");
								}
							}
							sb.append("]}");
							//只缓存id
							MyApp.set_data("hornId",
									sb.toString());
							//所有缓存，以备后用
							MyApp.set_data("horn", res);
						}
					}
				}
            }
        };
        // A delay of 0 runs the first poll at once, then again every 60000 ms.
        mTimer.schedule(mTask, 0, 60000);

		// 分析活动数据，提交服务器
		new Pthread() {

			@Override
			public void run() {
				String url = MyApp.server_stat() + "/event_count";
				String key = "event";
				// 本地
				Map<String, Integer> map = new HashMap<String, Integer>();
				List<String> contentList = FileUtils.readLine(key);
				if (contentList == null || contentList.size() == 0) {
					return;
				}
				// Each line counts as one occurrence; lines a, b, a give a a count of 2 and b a
				// count of 1.
				for (String content : contentList) {
					int count = 1;
					if (map.containsKey(content)) {
						count = map.get(content) + 1;

					}
					map.put(content, count);
				}
				StringBuilder sb = new StringBuilder();
				sb.append("{ \"data\" : [ ");
				String str = "";
				if (map.size() > 0) {
					StringBuilder sb2 = new StringBuilder();
					for (Map.Entry<String, Integer> entry : map.entrySet()) {
						String k = entry.getKey();
						int v = entry.getValue();
						sb2.append("{\"" + k + "\":" + v + "},");
					}
					// Drops the trailing comma left by the last entry; entry order follows HashMap
					// iteration and is unspecified.
					str = sb2.substring(0, sb2.length() - 1);
				}
				if (!Str.isEmpty(str)) {
					sb.append(str);
				}
				sb.append(" ] }");
				String res = MyApp.http(url, Json.parse("param:" +sb.toString()));
				Json jres = Json.parse(res);
				// A failed or empty reply has no code, and the local counts stay for the next try.
				if (jres.num("code", -1) == 0) {
					// 上传成功后，本地数据清除
					FileUtils.clear(key);
					MyApp.log("event submit success");
				}else{
					MyApp.log(jres.str("msg"));
				}
			}

		};
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

}
