/*
 * Base screen shared by the app's activities. onCreate settles the window chrome, runs the
 * subclass's create(), wires the back button and then calls oncreate(). The class also provides
 * several helpers. Modal Pdialog helpers keep at most one dialog in pdialog. An in-window overlay,
 * tracked by overlay_dialog, also steers the back key, and a calendar picker built on it reports
 * the chosen date by calling a method by name. Server fetch and submit helpers parse JSON replies
 * keyed on "code" and feed databand through a cache-comparing load_data. Picked or captured files
 * are routed to onlocalfiles, and onResume and onPause report page starts and ends to the
 * analytics libraries.
 */
package net.us.goldrushgo.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.rentenix.BasePactivity;
import com.rentenix.Json;
import com.rentenix.PclickListener;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.rentenix.Str;
import com.rentenix.StringArray;
import com.rentenix.SystemBarTintManager;
import com.rentenix.widget.CalendarWidget;
import com.rentenix.widget.PeditText;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.us.goldrushgo.R;
import net.us.goldrushgo.util.PermissionUtils;
import net.us.goldrushgo.widget.Pdialog;

public abstract class BaseActivity extends BasePactivity implements PermissionUtils.PermissionHandler{

	/**
	 * Request codes for startActivityForResult, matched in on_activity_result; a code not listed
	 * there, such as UPLOAD_PHOTO_ZOOM, falls through to onactivityresult.
	 */
	protected static final int UPLOAD_FILE_AUDIO = 8651;
	protected static final int UPLOAD_FILE_VIDEO  = 8652;
	protected static final int UPLOAD_FILE_CAMERA  = 8653;
	protected static final int UPLOAD_FILE_FOLDER = 8654;
	protected static final int UPLOAD_FILE_LIST = 8655;
	protected static final int UPLOAD_FILE_REMOTE = 8656;
	protected static final int UPLOAD_PHOTO_ZOOM = 8650;

	/**
	 * Set to this in onCreate before create() runs; dialogs use it as the anchor for show_center.
	 */
	protected Activity mActivity = null;
	/**
	 * The one modal dialog currently held; dialog_hide closes and nulls it, so every dialog_create
	 * or dialog_loading replaces whatever was showing.
	 */
	protected Pdialog pdialog  = null;
	protected String user_id = "";
	/**
	 * Name under which fetched data is stored; load_data only reads and writes the cache when
	 * this, or a passed name, is non-empty.
	 */
	protected String cache_name = "";
	/**
	 * Last data string handed to the binding path; load_data compares new replies against it to
	 * skip rebinding identical data.
	 */
	protected String cache_data = "";
	/**
	 * Taken from each successful reply; get_server_data_thread sends it back unless the fetch is
	 * forced.
	 */
	protected String cache_key = "";
	/**
	 * Optional loading indicators set by subclasses; into_loading hides or completes whichever of
	 * them is non-null.
	 */
	protected ProgressBar bar = null;
	protected PullToRefreshListView pullListView = null;
	protected PullToRefreshScrollView pullScrollView = null;

	public SystemBarTintManager tintManager;
	/**
	 * Checked in onCreate right after has_feature_no_title(), so a subclass can set it to false
	 * inside that hook to keep the title and get a tinted status bar.
	 */
	public boolean is_feature_no_title = true;// 默认去掉标题栏 ，客户可自行决定是否显示标题栏

	public void has_feature_no_title(){

	}
	/**
	 * Hook that runs last in onCreate, after create() and the back-button wiring.
	 */
	public void oncreate(){

	};


	/**
	 * The status bar is tinted only when the title is kept and the device runs KitKat or later;
	 * every other case removes the title. requestWindowFeature has to run before the content view
	 * is set, which is why this branch comes before create().
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
		  has_feature_no_title();
		  if(!is_feature_no_title && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			  setTranslucentStatus(true);
			  tintManager = new SystemBarTintManager(this);
			  tintManager.setStatusBarTintEnabled(true);

			  tintManager.setStatusBarTintResource(R.color.menu_text);
		  }else {
			  requestWindowFeature(Window.FEATURE_NO_TITLE);
		  }
		  mActivity = this;

		  // create() runs once the window features are fixed, so it can set the content view. The
		  // back wiring that follows needs R.id.back to exist by then and makes that view call
		  // onback with the id 1.
		  create();

		  //back
		  onclick(R.id.back, this,"onback",1);
		  oncreate();
	}

	/**
	 * Sets or clears only the translucent-status bit in the window flags and leaves the other
	 * flags as they are.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	public abstract void create();

	/**
	 * A relaunch carrying FLAG_ACTIVITY_CLEAR_TOP finishes this instance instead of reusing it.
	 */
	@Override
	protected void onNewIntent(Intent intent) { super.onNewIntent(intent);

		if((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0){
			finish();
		}
    }

	/**
	 * Always returns the parsed reply, so callers still check "code" themselves. A code of -111
	 * additionally posts to the UI handler: it closes the dialog, logs the user out, shows the
	 * certificate message and calls login().
	 */
	public Json get_data(String result){

		Json json = Json.parse(result);
        int code = json.num("code");
        if (-111 == code) {
        	MyApp.ui_handler.post( new Prunnable(){public void run(){
        		dialog_hide();
        		User.logout();
        		MyApp.toast(MyApp.getResString(R.string.login_certificate));
        		login();
        	}});
        }
        return json;

	}

    //dialog

    public void dialog_show(){
    	// Does nothing until dialog_create has built a dialog; it hides the keyboard first so the
    	// dialog is centred over the full window.
    	if( pdialog != null ) {
    		hide_key();
    		pdialog.show_center(mActivity);
    	}
    }

    public void dialog_hide(){
    	if( pdialog != null ){
    		pdialog.close();
    		pdialog = null;
    	}
    }

    /**
     * Closes any dialog already open before building the new one, so only one modal dialog exists
     * at a time.
     */
    public void dialog_create(int id,String title,String body,StringArray items,StringArray btns, boolean isCancel,int back_count,boolean btn_cancel_close,boolean item_chkbox,StringArray item_selected,Json pms){

    	dialog_hide();
		pdialog = Pdialog.create_dialog(context,id,title,body,items,btns,false,isCancel,back_count,null,btn_cancel_close,item_chkbox,item_selected,pms);
		dialog_show();
	}

    /**
     * Tip dialogs use id -1 and a single OK button, can be cancelled, and have no item list.
     */
    public void dialog_tip(String msg){
    	dialog_tip(MyApp.getResString(R.string.dialog_tip),msg);
    }

    public void dialog_tip(String title, String msg){

    	dialog_tip(title,msg,StringArray.from_str(MyApp.getResString(R.string.btn_ok)));
	}

    public void dialog_tip(String title, String msg, StringArray btns){

    	dialog_create(-1, title, msg, null, btns, true, 1, true,false, null,null);
	}

    public void dialog_close(String title, String msg, StringArray btns){
		dialog_close(0,title,msg,btns);
	}

	/**
	 * Same shape as a tip but with a caller-chosen id; the three-argument form uses id 0.
	 */
	public void dialog_close(int id,String title,String msg, StringArray btns){

    	dialog_create(id, title, msg, null, btns, true, 1, true,false, null,null);
	}

	/**
	 * Yes/no dialogs cannot be cancelled, default to id 0, the question title and the OK/Cancel
	 * button string, and pass back_count 1 unless one is given.
	 */
	public void dialog_yes_no(String msg){

    	dialog_yes_no(MyApp.getResString(R.string.dialig_title_question),msg);
    }

    public void dialog_yes_no(String title, String msg){

    	dialog_yes_no(title,msg,StringArray.from_str(MyApp.getResString(R.string.btn_ok_cancel)));
	}

    public void dialog_yes_no(String title, String msg, StringArray btns){
    	dialog_yes_no(0,title,msg,btns,null);
	}


    public void dialog_yes_no(String msg,Json pms){
    	dialog_yes_no(0,msg,pms);
    }

    public void dialog_yes_no(int id,String msg,Json pms){
    	dialog_yes_no(id,MyApp.getResString(R.string.dialig_title_question),msg,StringArray.from_str(MyApp.getResString(R.string.btn_ok_cancel)),pms);
    }

    public void dialog_yes_no(int id,String title, String msg, StringArray btns,Json pms){
    	dialog_yes_no(id, title, msg, btns,1, pms);
	}

    public void dialog_yes_no(String msg,int back_count){
    	dialog_yes_no(0,msg,back_count);
    }

    /**
     * Unlike the pms forms, this variant always passes a fresh empty Json rather than null.
     */
    public void dialog_yes_no(int id,String msg,int back_count){
    	dialog_yes_no(id,MyApp.getResString(R.string.dialig_title_question),msg,StringArray.from_str(MyApp.getResString(R.string.btn_ok_cancel)),back_count, new Json());
    }

	public void dialog_yes_no(int id,String title, String msg, StringArray btns,int back_count,Json pms){
    	dialog_create(id, title, msg, null, btns, false, back_count, true,false, null,pms);
	}

	/**
	 * Item dialogs have no body text, cannot be cancelled, and default to the "please select"
	 * title with one Cancel button.
	 */
	public void dialog_item(StringArray items){
        dialog_item(items, null);
	}

    public void dialog_item(StringArray items,Json pms){
    	dialog_item(0, items,pms);
	}

    public void dialog_item(int id,StringArray items,Json pms){
    	dialog_item(id, MyApp.getResString(R.string.dialog_title_please_select), items, false,null, pms);
	}

	//弹出选项名字
    public void dialog_item(int id,String title, StringArray items, boolean item_chkbox, StringArray item_selected, Json pms){
    	dialog_item(id, title, items, StringArray.from_str(MyApp.getResString(R.string.btn_cancel)), item_chkbox, item_selected, pms);
	}

	public void dialog_item(int id,String title, StringArray items, StringArray btns, boolean item_chkbox, StringArray item_selected, Json pms){
    	dialog_create(id, title, null, items, btns, false, 1, true,item_chkbox, item_selected, pms);
	}

	/**
	 * Default button handling only closes the modal dialog; a subclass that overrides either form
	 * and still wants the dialog gone must call dialog_hide itself.
	 */
	public void dialog_btn_onclick(int id,int item_index){
		dialog_btn_onclick(id, item_index,new Json());
	}

	public void dialog_btn_onclick(int id,int item_index,Json json){

		dialog_hide();
	}

    /**
     * Default item handling likewise only closes the dialog; the two-argument form forwards with
     * an empty Json.
     */
    public void dialog_item_onclick(int id,int item_index){
    	dialog_item_onclick(id,item_index,new Json());
    }

    public void dialog_item_onclick(int id,int item_index,Json json){

    	dialog_hide();
	}


	/**
	 * A null view returns at once, and an empty url leaves the view's current image untouched. The
	 * placeholder is shown both while loading and on failure. Images are cached in memory and on
	 * disk, scaled EXACTLY, and decoded as RGB_565 (2 bytes per pixel instead of 4).
	 */
	public void showImage(int resource_id,String url,ImageView image)
	{
		if(image == null){
			return;
		}
		//不为空才显示图片
		if( !Str.isEmpty(url) ){

			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnLoading(resource_id)
					.showImageOnFail(resource_id)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.imageScaleType(ImageScaleType.EXACTLY)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.build();
			ImageLoader imageLoader = MyApp.getImageLoader(context);
			
	        imageLoader.displayImage(url, image, options);
		}
	}



	/**
	 * Same as the plain form, with corners rounded by roundPixels through RoundedBitmapDisplayer.
	 */
	public void showImage(int resource_id,String url,ImageView image,int roundPixels)
	{
		if(image == null){
			return;
		}
		//不为空才显示图片
		if( !Str.isEmpty(url) ){
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnLoading(resource_id)
					.showImageOnFail(resource_id)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.imageScaleType(ImageScaleType.EXACTLY)
					.displayer(new RoundedBitmapDisplayer(roundPixels))
					.bitmapConfig(Bitmap.Config.RGB_565)
					.build();
			ImageLoader imageLoader = MyApp.getImageLoader(context);

			imageLoader.displayImage(url, image, options);
		}
	}


	/*
	 * 清理图片的缓存
	 */
	public void clearImage()
	{
		// Clears both the memory and disk caches of the shared ImageLoader instance, so later
		// showImage calls fetch again.
		ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.clearMemoryCache();
        imageLoader.clearDiskCache(); 
	}

    public void dialog_loading(){
    	dialog_loading(MyApp.getResString(R.string.dialog_loading), true);
    }
    public void dialog_loading(String msg){
    	dialog_loading(msg,true);
	}
    /**
     * Replaces any open dialog with a progress dialog; if creating or showing it throws,
     * dialog_hide resets pdialog so it does not point at a dialog that never appeared.
     */
    public void dialog_loading(String msg, boolean isCancel){

    	dialog_hide();
    	try {
			pdialog = Pdialog.create_progress(context, msg, isCancel);
			pdialog.show();
		}catch (Exception ex){
			dialog_hide();
		}

	}

	public void dialog_mask_register(){
		dialog_mask_image(0, true);
	}
	public void dialog_mask_image(int image_id){
		dialog_mask_image(image_id, true);
	}
	/**
	 * The mask dialog is kept in a local variable, not in pdialog, so dialog_hide and later
	 * dialog_create calls do not close it.
	 */
	public void dialog_mask_image(int image_id,boolean isCancel){

		Pdialog pdialog_mask = Pdialog.create_mask_img(context,image_id,isCancel);
		try {
			pdialog_mask.show();
		}catch (Exception ex){
			dialog_hide();
		}

	}

	public void dialog_waiting(Object obj,String method_name,String message,Object... pms){
		dialog_waiting(true,obj,method_name,message,pms);
	}

	/**
	 * Shows a loading dialog, then hands obj, method_name and pms to a Pthread. Its run calls the
	 * method by name through MyApp.invoke_direct and closes the dialog once that call returns.
	 */
	public void dialog_waiting(Boolean isCancel,Object obj,String method_name,String message,Object... pms){
		dialog_loading(message,isCancel);
		new Pthread(obj,method_name,pms){
			public void run() {
				Object obj = params[0];
				String method_name = (String) params[1];
				Object pms[] = (Object[]) params[2];
				MyApp.invoke_direct(obj, method_name,pms);
				dialog_hide();
			};
		};
	}

	public void dialog_calendar(int year,int month,int day,Object obj,String method_name){
		dialog_calendar(year,month,day,obj,method_name,null);
	}

	public void dialog_calendar(int year,int month,int day,Boolean is_show_time,Object obj,String method_name){
		dialog_calendar(year,month,day,is_show_time,obj,method_name,null);
	}

	public void dialog_calendar(int year,int month,int day,Object obj,String method_name,View view){
		dialog_calendar(year,month,day,false,obj,method_name,view);
	}

	/**
	 * Builds the picker inside the overlay. calendar.month is zero-based, so onstatus shows
	 * month+1: January (0) appears as "1" in the month field and in the header text.
	 */
	public void dialog_calendar(int year,int month,int day,Boolean is_show_time,final Object obj,final String method_name,final View view){
		hide_key();
		dialog_start(R.layout.dialog_calendar);
		CalendarWidget calendar = (CalendarWidget) overlay_dialog.view.findViewById(R.id.dialog_calendar);

		calendar.event_listener = new CalendarWidget.EventListener() {

			@Override
			public void onstatus(CalendarWidget calendar) {

				set_text(R.id.et_year, "" + calendar.year);
				set_text(R.id.et_month, "" + (calendar.month + 1));
				set_text(R.id.calendar_month,MyApp.getResString(R.string.calendar_year_month,
						(calendar.month + 1),calendar.year));

			}

			@Override
			public void onclick(CalendarWidget calendar, CalendarWidget.CalendarCell cell) {
				calendar.select_none();
				calendar.select_cell(cell);
				calendar.refresh();
			}
		};

		// Hour and minute start at the current time, for example "09:05" split into "09" and "05".
		// Edits then call dialog_calendar_time_input with 1 for the hour field and 2 for the
		// minute field.
		if(is_show_time){
			show(R.id.dialog_hour_minute);
			SimpleDateFormat  formatter = new SimpleDateFormat("HH:mm");
			String times =  formatter.format(System.currentTimeMillis());
			String[] strs = times.split(":");
			set_text(R.id.et_hour, strs[0]);
			set_text(R.id.et_minute, strs[1]);

			on_text_changed(false, R.id.et_hour, context, "dialog_calendar_time_input",1);
			on_text_changed(false, R.id.et_minute, context, "dialog_calendar_time_input",2);
		}
		// The calendar moves to the given date before refresh. onstatus is called by hand because
		// setting the fields directly does not fill the year, month and header texts.
		calendar.year = year;
		calendar.month = month;
		calendar.select_none();
		calendar.select(year, month, day);

		calendar.refresh();
		calendar.event_listener.onstatus(calendar);
		// The previous and next buttons call the calendar's month_prev and month_next by name.
		onclick(R.id.dialog_calendar_prev, calendar, "month_prev");
		onclick(R.id.dialog_calendar_next, calendar, "month_next");

		// Tapping the month header swaps it for the year/month entry fields. Their text listeners
		// call dialog_calendar_input with 1 or 2 and the calendar as an extra argument, and focus
		// moves to the year.
		onclick(R.id.layout_calendar_month, new PclickListener(calendar){
			@Override
			public void onclick() {
				on_text_changed(false, R.id.et_year, BaseActivity.this.context, "dialog_calendar_input",1, params[0]);
				on_text_changed(false, R.id.et_month, BaseActivity.this.context, "dialog_calendar_input",2, params[0]);
				hide(R.id.layout_calendar_month);
				show(R.id.layout_year_month);
				set_focus(R.id.et_year);
			}
		});
		// The confirm button for typed year and month calls dialog_calendar_input_ok with this
		// calendar.
		onclick(R.id.btn_selected_ym, this, "dialog_calendar_input_ok", calendar);
		// This installs the default end-overlay listener, but the cancel listener set further down
		// replaces it.
		dialog_show_button(R.id.dialog_cancel, null);
		// Str.to_i with default -1 makes an empty or unparseable field read as -1, which asks for
		// input. A number outside 0–23 or 0–59 clears the field. Either case returns and leaves
		// the overlay open.
		onclick(R.id.dialog_ok,new PclickListener(calendar, obj, method_name, view,is_show_time) {
			@Override
			public void onclick() {
				int hour = -1,minute = -1;
				Boolean is_show_time = (Boolean)params[4];
				if(is_show_time){
					PeditText et_hour = (PeditText)find(R.id.et_hour);
					et_hour.clearTextChangedListeners();
					PeditText et_minute = (PeditText)find(R.id.et_minute);
					et_minute.clearTextChangedListeners();
					String str_hour = get_text(et_hour);
					hour = Str.to_i(str_hour,-1);
					if(hour == -1) {
						MyApp.toast(MyApp.getResString(R.string.please_input_hours));
						set_focus(R.id.et_hour);
						return;
					}else if(hour < 0 || hour > 23) {
						MyApp.toast(MyApp.getResString(R.string.hours_between_0_and_23));
						set_text(R.id.et_hour,"");
						set_focus(R.id.et_hour);
						return;
					}
					String str_minute = get_text(et_minute);
					minute = Str.to_i(str_minute,-1);
					if(minute == -1) {
						MyApp.toast(MyApp.getResString(R.string.please_input_munite));
						set_focus(R.id.et_minute);
						return;
					}else if(minute < 0 || minute > 59) {
						MyApp.toast(MyApp.getResString(R.string.munite_between_0_and_59));
						set_text(R.id.et_minute,"");
						set_focus(R.id.et_minute);
						return;
					}
				}

				hide_key();
				CalendarWidget calendar = (CalendarWidget) params[0];
				Object obj = params[1];
				String method_name = (String)params[2];
				// Uses the first selected date and removes the overlay before the callback runs.
				// The callback receives (year, month, day), plus hour and minute when the time is
				// shown, with the view inserted after day when one was given.
				CalendarWidget.Date date = calendar.get_selected_dates()[0];
				dialog_end();

				View view = (View)params[3];
				if(view == null){
					if(is_show_time){
						MyApp.invoke_direct(obj,method_name, date.year,date.month,date.day,hour,minute);
					}else{
						MyApp.invoke_direct(obj,method_name, date.year,date.month,date.day);
					}
				}else{
					if(is_show_time){
						MyApp.invoke_direct(obj,method_name, date.year,date.month,date.day,view,hour,minute);
					}else{
						MyApp.invoke_direct(obj,method_name, date.year,date.month,date.day,view);
					}
				}
			}
		});

		// Cancel still calls the callback, with the year, month and day originally passed in and
		// no view or time. The target method therefore needs a three-int form.
		onclick(R.id.dialog_cancel,new PclickListener(obj, method_name, year, month, day) {
			@Override
			public void onclick() {
				dialog_end();
				Object obj = params[0];
				String method_name = (String)params[1];
				Integer year = (Integer)params[2];
				Integer month = (Integer)params[3];
				Integer day = (Integer)params[4];
				MyApp.invoke_direct(obj,method_name, year,month,day);
			}
		});
	}

	public void dialog_calendar(Object obj,String method_name){
		dialog_calendar(obj,method_name,(View)null);
	}

	public void dialog_calendar(Object obj,String method_name,Boolean is_show_time){
		dialog_calendar(obj,method_name,null,is_show_time);
	}

	public void dialog_calendar(Object obj,String method_name,View view){
		dialog_calendar(obj,method_name,view,false);
	}

	/**
	 * Defaults to today; Calendar.MONTH is zero-based, which matches calendar.month.
	 */
	public void dialog_calendar(Object obj,String method_name,View view,Boolean is_show_time){
		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(System.currentTimeMillis());
		int year = today.get(Calendar.YEAR);
		int month = today.get(Calendar.MONTH);
		int day = today.get(Calendar.DATE);
		dialog_calendar(year,month,day,is_show_time,obj,method_name,view);
	}

	/**
	 * Accepts years 1900 to 2049 and months 1 to 12. It then converts the month to zero-based and
	 * keeps the day already selected: with the 15th selected, typing 2020 and 3 selects 15 in
	 * month index 2. Afterwards the header is restored and the field listeners are removed, so
	 * later edits no longer move the calendar.
	 */
	public void dialog_calendar_input_ok(CalendarWidget calendar){
		String str_year = get_text(R.id.et_year);
		if(Str.isEmpty(str_year)) {
			MyApp.toast(MyApp.getResString(R.string.please_input_year));
			return;
		}

		String str_month = get_text(R.id.et_month);
		if(Str.isEmpty(str_month)) {
			MyApp.toast(MyApp.getResString(R.string.please_input_month));
			return;
		}

		int year = Integer.parseInt(str_year);
		if(year < 1900) {
			MyApp.toast(MyApp.getResString(R.string.year_below_1990));
			return;
		}else if(year > 2049) {
			MyApp.toast(MyApp.getResString(R.string.year_in_2049));
			return;
		}
		int month = Integer.parseInt(str_month);
		if(month < 1 || month > 12) {
			MyApp.toast(MyApp.getResString(R.string.month_error));
			return;
		}
		hide_key();
		hide(R.id.layout_year_month);
		show(R.id.layout_calendar_month);
		set_text(R.id.calendar_month,MyApp.getResString(R.string.calendar_year_month,
				month,year));
		int day = calendar.get_selected_dates()[0].day;
		//将控件年，月，日，跳转到输入的年，月，日
		calendar.year = year;
		calendar.month = month -1;
		calendar.select_none();
		calendar.select(year, month - 1, day);
		calendar.refresh();
		PeditText et_year = (PeditText)find(R.id.et_year);
		et_year.clearTextChangedListeners();
		PeditText et_month = (PeditText)find(R.id.et_month);
		et_month.clearTextChangedListeners();
	}

	/**
	 * Live update while typing. It acts only when the year is strictly between 1900 and 2050; a
	 * valid year typed into the year field (id 1) moves focus to the month field. A month over 12
	 * is rewritten to "12", and a month from 1 to 12 moves the calendar while keeping the selected
	 * day.
	 */
	public void dialog_calendar_input(int id,CalendarWidget calendar){

		int year = 0,month = 0;
		String str_year = get_text(R.id.et_year);
		String str_month = get_text(R.id.et_month);
        if(!Str.isEmpty(str_year)) year = Integer.parseInt(str_year);
        if(!Str.isEmpty(str_month)) month = Integer.parseInt(str_month);

		if(year > 1900 && year < 2050){

			if(id == 1){
				set_focus(R.id.et_month);
			}

			if(month > 12){
				set_text(R.id.et_month, "12");
			}

			if(month > 0 && month < 13){
				calendar.year = year;
				calendar.month = month-1;
				int day = calendar.get_selected_dates()[0].day;
				calendar.select_none();
				calendar.select(year, month-1, day);
				calendar.refresh();
			}
		}
	}

	/**
	 * In the hour field (id 1), a value over 23 becomes "23". Otherwise focus moves to the minute
	 * field once two digits are typed, or one digit above 2, since no hour starts with 3–9: "3"
	 * jumps at once, while "2" waits for a second digit. In the minute field (id 2), a value over
	 * 59 is reset to "00".
	 */
	public void dialog_calendar_time_input(int id){
		int hour = 0,minute = 0;
		String str_hour = get_text(R.id.et_hour);
		String str_minute = get_text(R.id.et_minute);
		if(!Str.isEmpty(str_hour)) hour = Integer.parseInt(str_hour);
		if(!Str.isEmpty(str_minute)) minute = Integer.parseInt(str_minute);
		if(id == 1){
			if(hour > 23) set_text(R.id.et_hour, "23");
			else if(str_hour.length() > 1 || (str_hour.length() == 1 && hour > 2)){
				set_focus(R.id.et_minute);
			}
		}else if(id == 2){
			if(minute > 59) set_text(R.id.et_minute, "00");
		}

	}

    /**
     * Does nothing when no overlay is shown or the button is not in it.
     */
    public void dialog_hide_button(int button_id){
    	if( overlay_dialog.view == null ) return;
    	View v = overlay_dialog.view.findViewById(button_id);
    	if( v == null ) return;
    	v.setVisibility( View.GONE );
    }


    /**
     * Its view is non-null exactly while an overlay from dialog_start is attached.
     */
    public final OverlayDialog overlay_dialog = new OverlayDialog();

    /**
     * A null listener falls back to overlay_dialog_end_listener, so the button simply closes the
     * overlay.
     */
    public void dialog_show_button(int button_id,PclickListener listener){
    	if( overlay_dialog.view == null ) return;
    	if( listener == null ) listener = overlay_dialog_end_listener;
    	View v = overlay_dialog.view.findViewById(button_id);
    	if( v == null ) return;
    	v.setOnClickListener(listener);
    	v.setVisibility( View.VISIBLE );
    }

    /**
     * setText(CharSequence) is looked up by reflection, so any view class that has it, such as
     * TextView or Button, works. An empty text hides the view instead.
     */
    public void dialog_show_text(int text_view_id,String text){

    	if( overlay_dialog.view == null ) return;

    	View v = overlay_dialog.view.findViewById(text_view_id);

    	if( v == null ) return;

    	if(!Str.isEmpty(text)){
		    try {

			    Method method = v.getClass().getMethod("setText", new Class <?> []{CharSequence.class});

			    method.invoke(v, text);

		    	log("yes");
		    } catch (Exception ex) {
		    	log(" "+ex);
		    }
    	}else{
    		v.setVisibility( View.GONE );
    	}
    }

    public View dialog_start(int overlay_layout_id){
    	return dialog_start(overlay_layout_id,true);
    }

    /**
     * Ends any current overlay first. It then inflates app_dialog into the activity's content
     * FrameLayout, places the given layout inside R.id.dialog and records the wrapper view. It
     * returns the view inflated from the given layout, and autoend decides whether the back key
     * closes the overlay.
     */
    public View dialog_start(int overlay_layout_id,boolean autoend){
    	dialog_end();
    	FrameLayout root = (FrameLayout) findViewById(android.R.id.content);
    	View.inflate(context, R.layout.app_dialog, root);
    	View v = ((BaseActivity)context).inflate(overlay_layout_id, R.id.dialog);
    	overlay_dialog.view = find(R.id.dialog_wrapper);
    	overlay_dialog.autoend = autoend;
    	return v;
    }

    public void dialog_end(){
    	dialog_end(false);
    }

    /**
     * With ensure_ui_thread, the view is captured in the Prunnable because overlay_dialog.view is
     * cleared right after posting. A view that is already detached throws inside the try and is
     * ignored.
     */
    public void dialog_end(boolean ensure_ui_thread){
    	if( overlay_dialog.view == null ) return;
    	if( !ensure_ui_thread ){
	    	try{
	    		((ViewGroup)overlay_dialog.view.getParent()).removeView(overlay_dialog.view);
	    	}catch( Exception ex ){}
    	}
    	else{
    		MyApp.invoke(new Prunnable(overlay_dialog.view){public void run(){
    			try{
    				View v = (View)params[0];
    				((ViewGroup)v.getParent()).removeView(v);
    			}catch( Exception ex ){}
    		}});
    	}
    	overlay_dialog.view = null;
    }

    /**
     * visible() is true exactly when view is non-null; autoend is read by onKeyDown.
     */
    static class OverlayDialog{
    	View view = null;
    	boolean autoend = true;
    	public boolean visible(){
    		return view!=null? true : false;
    	}
    }

    public final PclickListener overlay_dialog_end_listener  = new PclickListener(){
    	public void onclick(){
    		dialog_end();
    	}
    };


	/**
	 * Back while an overlay is visible is always consumed, and the overlay ends only when autoend
	 * is set. Otherwise back goes to onback(0). Any other key returns false without calling super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if( keyCode == KeyEvent.KEYCODE_BACK ){
			if( overlay_dialog.visible() ){
				if( overlay_dialog.autoend ) dialog_end();
				return true;
			}
			else{
				return onback(0);
			}
		}
		return false;
	}


	/**
	 * Default back handling finishes the activity; onback(int) ignores the id unless a subclass
	 * overrides it.
	 */
	public boolean onback(){
		finish();
		return true;
	}

	public boolean onback(int id){
		return onback();
	}

	/**
	 * Kept between start_activity_camera and the camera result so the captured file can be found
	 * again.
	 */
	private String camera_image_name = "";

	/**
	 * A fresh uuid-based name per capture, and a leftover file of that name is deleted, so an
	 * existing file later means the camera app wrote it.
	 */
	public void start_activity_camera(){
		camera_image_name  = "camera_"+Str.uuid()+".jpg";

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File file_pic = new File( Pfile.upload, camera_image_name);
		if(file_pic.exists()) file_pic.delete();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file_pic));
		startActivityForResult(intent,UPLOAD_FILE_CAMERA);
	}

	/**
	 * Lets the user pick any openable file type; the result arrives as UPLOAD_FILE_FOLDER.
	 */
	public void start_activity_file(){
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		startActivityForResult(intent, UPLOAD_FILE_FOLDER);
	}


	public int current_file_count = 0;
	public int max_file_count = 5;
	/**
	 * Hook that receives the chosen local file paths; empty by default.
	 */
	public void onlocalfiles(String... image_file) {

	}

	@Override
	public void onresult(int requestCode,Intent data){

	}

	public void onactivityresult(int requestCode,Intent data){

	}
	/**
	 * The list, video, audio and remote codes expect a "files" extra joined by newlines, so
	 * "a.jpg\nb.jpg" yields two paths. A folder pick resolves the content Uri to its MediaStore
	 * DATA path, falling back to the Uri's own path when no cursor comes back. Both the folder and
	 * camera branches pass a path on only if the file exists.
	 */
	@Override
	public void on_activity_result(int requestCode, Intent data) {
		if(requestCode == UPLOAD_FILE_LIST || requestCode == UPLOAD_FILE_VIDEO
				|| requestCode == UPLOAD_FILE_AUDIO || requestCode == UPLOAD_FILE_REMOTE)
		{
			String files = data.getStringExtra("files");

			log(files);
			onlocalfiles( files.split("\n") );
		}
		else if(requestCode == UPLOAD_FILE_FOLDER){

			Uri selectedImageUri = data.getData();
			String selectedPath = null;
			if(selectedImageUri != null){
				String[] projection = {MediaStore.Images.Media.DATA};
				Cursor cursor = managedQuery(selectedImageUri, projection, null, null, null);
				if(cursor != null){
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					selectedPath = cursor.getString(column_index);
				}else{
					selectedPath = selectedImageUri.getPath();
				}
				log("upimg1",selectedPath);
				File file_pic = new File(selectedPath);
				if(file_pic.exists()) {
					onlocalfiles(selectedPath );
				}
			}
		}else if(requestCode == UPLOAD_FILE_CAMERA){
			File file_pic = new File( Pfile.upload, camera_image_name);
			if(file_pic.exists()) onlocalfiles(Pfile.upload + camera_image_name );

		}else {
			onactivityresult(requestCode, data);
		}
	}



	/**
	 * Ends every loading indicator; it runs when data is unchanged, when a request fails and when
	 * the server reports an error.
	 */
	public void into_loading(){
		if( bar!=null ) bar.setVisibility(View.GONE);
		if( pullScrollView != null )pullScrollView.onRefreshComplete();
		if( pullListView != null ) pullListView.onRefreshComplete();
	}

	public void databand(Json json){};

	public void load_data_err(String result){
		into_loading();
	}

	public void load_cache_data(String name ){
		cache_name = name;
		load_data();
	}

	/**
	 * Binds cached data only when its "code" is 0; an empty cache_name does nothing.
	 */
	public void load_data(){

		if( !Str.isEmpty(cache_name) ){
			cache_data = MyApp.get_cache(cache_name);
			Json json = Json.parse(cache_data);
	        int code = json.num("code");
	        if( code == 0 ) databand(json);
		}
	}

	public void load_data(String data){

		load_data(data,cache_name);
	}

	public void load_data(String data, boolean force_refresh){

        load_data(data,cache_name,force_refresh);
	}


	public void load_data(String data,String temp_cache_name){
		load_data(data,temp_cache_name,false);
	}


	/**
	 * When a non-empty name matches cache_name and the data equals cache_data, it rebinds only if
	 * forced and otherwise just ends loading. Any other data is remembered, cached under the name
	 * when one is given, and bound whatever its code.
	 */
	public void load_data(String data,String temp_cache_name, boolean force_refresh){
		log(temp_cache_name,data);

		if( !Str.isEmpty(temp_cache_name)  &&temp_cache_name.equals(cache_name) && data.equals(cache_data) ){

			if(force_refresh){
				databand(Json.parse(cache_data));
			}else{
				into_loading();
			}
		}
		else{

			cache_data = data;

			if( !Str.isEmpty(temp_cache_name) ) MyApp.set_cache(temp_cache_name,data);
			databand(Json.parse(data));
		}
	}

	/**
	 * By default a successful reply goes to load_data. Any other method_name is called on context
	 * by name with the reply Json. Each constructor that takes a Json sets "_method" to "get" on
	 * the caller's object when it is missing, before copying it.
	 */
	public class get_server_data_task extends AsyncTask<String, Void, String> {					//数据加载异步类

		String method_name = "load_data";
		boolean force_refresh = false;
		Json json = new Json();

		public get_server_data_task(){
			json.set("_method", "get");
		}

		public get_server_data_task(Json json ){

			if(Str.isEmpty(json.str("_method"))) json.set("_method", "get");

			this.json.copy(json);
		}

		public get_server_data_task(boolean force_refresh , Json json ){
			this.force_refresh = force_refresh;

			if(Str.isEmpty(json.str("_method"))) json.set("_method", "get");

			this.json.copy(json);
		}


		public get_server_data_task(String method_name, boolean force_refresh , Json json ){

			this.force_refresh = force_refresh;

			if(Str.isEmpty(json.str("_method"))) json.set("_method", "get");
			this.json.copy(json);
			this.method_name = method_name;
		}

	    @Override	    
	    protected void onPreExecute() {
	    }

       /**
        * A failed request posts into_loading to the UI handler and returns null.
        */
       @Override
		protected String doInBackground(String... urls) {

			String result = null;
			try {

				result  = MyApp.http_get(urls[0],json);

			} catch (Exception e) {
				MyApp.ui_handler.post(new Prunnable() {
					public void run() {
						into_loading();
					}
				});
				e.printStackTrace();
				result = null;
			}

			return result;
		}
       /**
        * A null or "cache" reply ends loading unless forced. Otherwise get_data handles the -111
        * logout case, and a missing "code" reads as -1, which counts as an error.
        */
       @Override
		protected void onPostExecute(String result) {
			dialog_hide();

			if( (result==null || result.equals("cache")) && !force_refresh){
				
				into_loading();
				return;
			}

            Json json = get_data(result);
		    if( json.num("code", -1) == 0 ){
		    	cache_key  = json.str("cache_key");

		    	if( !Str.isEmpty(method_name) && !"load_data".equals(method_name) ) MyApp.invoke_direct(context,method_name,json);
				else  load_data(result, force_refresh);
			}
			else{
				load_data_err(result);
			}
		}
	}

	/**
	 * Each task started by get_server_data is kept here so ondestroy can cancel it; entries stay
	 * until then.
	 */
	private List<get_server_data_task> mTaskList = new ArrayList<>();

	public void get_server_data(String url){

		get_server_data(url,new Json());

	}

	public void get_server_data(String url,Json json) {

		get_server_data(url, json, false);
	}


	/**
	 * Unlike get_server_data_thread, this path does not add cache_key to the request.
	 */
	public void get_server_data(String url,Json json,boolean force_refresh) {

		get_server_data_task task = new get_server_data_task(force_refresh, json);

		task.execute(new String[]{url });

		mTaskList.add(task);
	}

	/**
	 * Unless forced, the stored cache_key goes into the request, and a reply of exactly "cache" is
	 * then handled like no reply: loading ends and nothing is rebound.
	 */
	public void  get_server_data_thread(final String url, final Json json, final boolean force_refresh) {

		new Pthread(url,json,force_refresh) {
			@Override
			public void run() {

				Json json = (Json) params[1];
				if (Str.isEmpty(json.str("_method"))){
					json.set("_method", "get");
				}

				if( !(Boolean)params[2] && !Str.isEmpty(cache_key) ){
					json.set("cache_key",cache_key);
				}

				final String result = MyApp.http_get((String) params[0],json);
				MyApp.ui_handler.post(new Prunnable(result,params[2]) {
					@Override
					public void run() {
						dialog_hide();

						String result = (String) params[0];
						boolean forced = (Boolean) params[1];
						if( (result==null || result.equals("cache")) && !forced){
							into_loading();
							return;
						}

						Json reply = get_data(result);
						if (reply.num("code") == 0) {
							cache_key = reply.str("cache_key");
							load_data(result, forced);
						} else {
							load_data_err(result);
						}
					}
				});
			}
		};

	}

	// submit server data

	public void submit_server_data(String url,Json json){
		submit_server_data(url,json,cache_name);
	}

	/**
	 * Sends through MyApp.http and posts the outcome to the UI handler. A successful reply is
	 * stored and bound under temp_cache_name via load_data; an error reply is logged and its "s"
	 * field is shown as a toast.
	 */
	public void submit_server_data(final String url, final Json json, final String temp_cache_name){

		new Pthread(url,json,temp_cache_name){
			@Override
			public void run() {
				Json json = (Json) params[1];
				final String result = MyApp.http((String) params[0],json);

				MyApp.ui_handler.post(new Prunnable(result,params[2]) {
					@Override
					public void run() {
						dialog_hide();

						String result = (String)params[0];

						if( result==null || result.equals("cache") ) return ;

						Json json = Json.parse(result);
						if( json.num("code")==0 ){
							cache_key  = json.str("cache_key");
							load_data(result, ""+params[1]);
						}
						else{
							MyApp.log(result);
							MyApp.toast(err(json.str("s")));
						}
					}
				});
			}
		};
	}

	/**
	 * Submits to the default user endpoint and passes the reply to method_name on success.
	 */
	public void submit_data(Json json, String method_name) {

		submit_data("/a/user.aspx", json, method_name);
	}

	/**
	 * On code 0 the reply Json is passed to method_name on context; an empty name does nothing.
	 * This path parses with Json.parse, not get_data, so a -111 reply only shows the error toast.
	 */
	public void submit_data(final String url, Json json, final String method_name) {

		new Pthread(url,json,method_name){
			@Override
			public void run() {
				final Json json = (Json) params[1];
				final String result = MyApp.http((String) params[0],json);

				MyApp.ui_handler.post(new Prunnable(result,params[2]) {
					@Override
					public void run() {
						dialog_hide();

						String result = (String)params[0];
						Json json = Json.parse(result);
						String method_name = ""+params[1];
						if( json.num("code")==0 ){
							if(!Str.isEmpty(method_name)) MyApp.invoke_direct(context,method_name,json);
						}
						else{
							MyApp.log(result);
							MyApp.toast(err(json.str("s")));
						}
					}
				});
			}
		};
	}


	public Handler lookNumsHandler;
	public Prunnable lookNumsRunnable;

	/**
	 * Fetches the numbers on a HandlerThread and lays them out as a grid. row_num = (screen width
	 * − 80dp) / 70dp: on a 1080px screen at density 3 that is (1080−240)/210 = 4. Ten numbers then
	 * make rows of 4, 4 and 2, and the last row gets 2 empty weighted fillers so its cells keep
	 * the same width. The number equal to luck_num is drawn in red.
	 */
	public void lookNums( final String url, final String title, final String luck_num, final String childTitle){
		dialog_loading();
		HandlerThread thread = new HandlerThread("lookNumsThread");
		thread.start();

		lookNumsRunnable = new Prunnable(url,title,luck_num,childTitle){
			@Override
			public void run() {

				Json json = Json.parse(MyApp.http_get(""+params[0]));
				if(json.num("code")==0){
					int row_num =(MyApp.screen_width-MyApp.dip2pix(80))/MyApp.dip2pix(70);
					final LinearLayout layout_luck_num = createLayout(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.VERTICAL);
					Object[] objs = json.arr("data");
					//添加数字
					if(objs.length>0){
						List<View> views = new ArrayList<View>();
						LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
						layout_params.setMargins(0,0,0,0);
						layout_params.weight=1;
						boolean is_add_view = false;
						String luck_num = (String)params[2];
						View view;
						TextView tv;
						for(Object item:objs){
							view = MyApp.inflate(R.layout.app_list_text_tip_head);
							view.setLayoutParams(layout_params);
							tv = (TextView)view.findViewById(R.id.tip);
							tv.setText(""+item);
							tv.setBackgroundResource(R.drawable.shape_rect);
							if(luck_num.equals(item.toString())) tv.setTextColor(Color.RED);

							views.add(view);
						}

						if(views.size()>0){
							LinearLayout lay = null;
							int ico_num = 0;

							for (int i=0;i<views.size();i++){
								if(  ico_num % row_num == 0) {
									lay = createLayout(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,
											LinearLayout.HORIZONTAL);
									is_add_view = false;
								}
								lay.addView(views.get(i));

								if (++ico_num==row_num) {
									ico_num=0;
									layout_luck_num.addView(lay);
									is_add_view = true;
								}
							}
							//填充空的view,使之数量和上面一行数量相同
							if (!is_add_view) {
								for (int i = 0; i < row_num - ico_num; i++) {
									View filler = new View(context);
									filler.setLayoutParams(layout_params);
									lay.addView(filler);
								}
								layout_luck_num.addView(lay);
							}
						}
					}

					// The dialog is built on the UI thread. Its single default button is rewired
					// to just dismiss, and a non-empty child title is shown below the title with
					// the title's background removed.
					MyApp.ui_handler.post(new Prunnable(params[1],objs.length,layout_luck_num,params[3]) {
						@Override
						public void run() {
							dialog_hide();

							final Pdialog pdialog_lucknum = Pdialog.create_dialog(context,0,""+params[0],"",0.5f,(View)params[2],StringArray.from_str(MyApp.getResString(R.string.btn_ok)),
									false,1,true,true,null,new Json());

							ViewGroup btns = (ViewGroup)pdialog_lucknum.findViewById(R.id.layout_btns);
							if (btns!=null && btns.getChildCount()==1){
								//移除默认的背景色
								btns.setBackgroundDrawable(null);
								//重写
								ViewGroup okBtn = (ViewGroup) btns.getChildAt(0);
								okBtn.setOnClickListener(new PclickListener(pdialog_lucknum) {
									@Override
									public void onclick() {
										((Pdialog) params[0]).dismiss();
									}
								});
							}

							String childTitle = ""+params[3];
							if (!Str.isEmpty(childTitle)){
								View title = pdialog_lucknum.findViewById(R.id.tv_title);
								title.setBackgroundDrawable(null);
								final TextView tvChildTitle = (TextView)pdialog_lucknum.findViewById(R.id.tv_child_title);
								tvChildTitle.setVisibility(View.VISIBLE);
								tvChildTitle.setText(childTitle);
							}

							pdialog_lucknum.show_center(mActivity);
						}
					});

				}else{
					// A failed reply shows its "msg" field, or the generic load error when that
					// field is absent.
					MyApp.ui_handler.post(new Prunnable(json.str("msg",MyApp.getResString(R.string.get_data_error))) {
						@Override
						public void run() {
							dialog_hide();
							MyApp.toast(""+params[0]);
						}
					});
				}
			}
		};
		// Removes a still-pending earlier request from the previous handler before posting the new
		// one.
		if (lookNumsHandler!=null){
			lookNumsHandler.removeCallbacks(lookNumsRunnable);
		}
		lookNumsHandler = new Handler(thread.getLooper());
		lookNumsHandler.post(lookNumsRunnable);
		// quitSafely lets messages already due, including the runnable just posted, finish before
		// the looper stops.
		thread.quitSafely();
	}

	public void login(){
		login(false);
	}
	public void login(boolean is_finish) {

	}
	/**
	 * Calls the login hook and then finishes this screen.
	 */
	public void logout(){
	  	login();
	   	finish();
	 }
	/**
	 * overridePendingTransition right after finish applies the zoom pair to this exit.
	 */
	public void finish_anim()
	{
		finish();
		zoomin_out();
	}
	public void zoomin_out(){
		overridePendingTransition( R.anim.zoomin, R.anim.zoomout );
	}

	/**
	 * Closes any modal dialog and cancels every fetch task, interrupting those still running.
	 */
	@Override
	public void ondestroy(){

		dialog_hide();


		if(mTaskList.size()>0)
		{
			for(get_server_data_task task:mTaskList)
			{
				task.cancel(true);
			}

			mTaskList.clear();
		}

	}
	private String stat_name = "";
	public void set_stat_name(String name){
		stat_name = name;
	}
	/**
	 * Page name for analytics: the name set by set_stat_name, or else the text of R.id.title.
	 */
	public String get_stat_name(){

		return Str.isEmpty(stat_name) ? get_text(R.id.title) : stat_name;
	}
	/**
	 * Page start and resume are reported to Umeng and Facebook app events; onPause reports the
	 * matching end.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(get_stat_name());
		MobclickAgent.onResume(this);
		AppEventsLogger.activateApp(context);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(get_stat_name());
		MobclickAgent.onPause(this);
		AppEventsLogger.deactivateApp(context);
	}

	/**
	 * Permission results are forwarded to the listener most recently registered through
	 * handlePermission.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionUtils.onRequestPermissionsResult(requestCode,permissions,grantResults,listener);
	}
 private PermissionUtils.PermissionListener listener;
	/**
	 * Each registration replaces the previous listener, so only the latest one receives results.
	 */
	@Override
	public void handlePermission(PermissionUtils.PermissionListener listener) {
		if (this.listener!=null){
			this.listener=null;
		}
		this.listener=listener;
	}
}
