/*
 * Gives every screen of the app a shared FragmentActivity base. onCreate sets up the window,
 * copies the launch extras into the intent Json and then calls the abstract create(), where
 * subclasses build their UI. Short helpers find, show, hide and fill views by id, several of them
 * by reflection, and bind clicks to methods named by string. Server calls run on a Pthread and
 * post their results back through MyApp.ui_handler, where the shared cache fields route them into
 * the databand and submit_result hooks. The single pdialog field holds the current dialog from
 * dialog_create or dialog_loading, dialog_hide closes and clears it, and taps come back through
 * the dialog_btn_onclick and dialog_item_onclick hooks.
 */
package net.us.goldrushgo.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.rentenix.BaseApp;
import com.rentenix.BaseListAdapter;
import com.rentenix.FileUtil;
import com.rentenix.Json;
import com.rentenix.PclickListener;
import com.rentenix.Prunnable;
import com.rentenix.PtextWatcher;
import com.rentenix.Pthread;
import com.rentenix.Str;
import com.rentenix.StringArray;
import com.rentenix.SysAction;
import com.rentenix.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.us.goldrushgo.R;
import net.us.goldrushgo.widget.PcheckBoxImage;
import net.us.goldrushgo.widget.Pdialog;

/**
 * Subclasses must implement create(), which onCreate calls after the window feature and the intent
 * Json are set, and may override the empty hook methods (databand, submit_result, onstart,
 * onresult, dialog_*_onclick, net_status, ondestroy) to receive events.
 */
public abstract class BaseFActivity extends FragmentActivity {

	/**
	 * Refers to this same activity instance; dialogs, listeners and system services below use it
	 * as their Context.
	 */
	protected final Context      context         = BaseFActivity.this;
	/**
	 * When set by a subclass, context-menu selections are forwarded to it in
	 * onContextItemSelected.
	 */
	protected BaseListAdapter	 adaptor         = null;

	/**
	 * Rebuilt from the launching Intent's extras in onCreate and again in every onStart, so it
	 * always mirrors getIntent().
	 */
	protected final Json         intent          = new Json();
	/**
	 * When true, onStart still runs onstart_into but skips the onstart hook.
	 */
	protected boolean            onstart_no_call = false;
	protected Activity	         mActivity       = null;
	/**
	 * The only dialog that dialog_show and dialog_hide act on; mask dialogs are kept in locals and
	 * never stored here.
	 */
	protected Pdialog            pdialog         = null;
	protected FragmentTransaction transaction    = null;
	protected List<Fragment>     fragments       = new ArrayList<Fragment>();
	protected FragmentManager fragmentManager    = null;
	protected int curr_fragment                  = 0;
	/**
	 * Name of the cache slot that load_data writes and get_server_data reads its cache_key from.
	 */
	protected String cache_name                  = "";
	/**
	 * Last data string handed to databand, compared in load_data to skip rebinding identical
	 * content.
	 */
	protected String cache_data                  = "";
	/**
	 * Last cache_key value taken from a successful server response.
	 */
	protected String cache_key                   = "";
	/**
	 * Read in onCreate, so a subclass must change it in a field initializer or constructor; when
	 * false on API 19 or later the status bar is made translucent and tinted instead of removing
	 * the title.
	 */
	public boolean is_feature_no_title           = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // requestWindowFeature must run before any setContentView, which is why layout() is meant
        // to be called from create(), after this branch.
        if(!is_feature_no_title && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        	setTranslucentStatus(true);
            // The tint manager draws the menu_text colour behind the now translucent status bar.
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.menu_text);
        }else {
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
        mActivity = BaseFActivity.this;
        // Filled before create() so subclass setup code can already read launch extras from
        // intent.
        fill_intent_json();
        create();
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		// Sets or clears only the translucent-status bit and leaves the other window flags
		// unchanged.
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	public void layout(int layout_resource_id){
		setContentView(layout_resource_id);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new Intent carrying FLAG_ACTIVITY_CLEAR_TOP finishes this instance. setIntent is not
		// called, so intent keeps the original extras.
		if((Intent.FLAG_ACTIVITY_CLEAR_TOP & intent.getFlags()) != 0){
			finish();
		}
	}

	/**
	 * The typed helpers below cast this result; a null id lookup gives null, and a view of the
	 * wrong class throws ClassCastException.
	 */
	public View find(int element_id){
		return findViewById(element_id);
	}

	public TextView text_view(int resource_id){
		return (TextView) find(resource_id);
	}

	public ImageView image_view(int resource_id){
		return (ImageView) find(resource_id);
	}

	public Button button(int resource_id){
		return (Button) find(resource_id);
	}

	public EditText edit_text(int resource_id){
		return (EditText) find(resource_id);
	}

	public ListView list_view(int resource_id){
		return (ListView) find(resource_id);
	}

	public ScrollView scroll_view(int resource_id){
		return (ScrollView) find(resource_id);
	}

	public ViewGroup view_group(int resource_id){
		return (ViewGroup) find(resource_id);
	}

	public LinearLayout linear_layout(int resource_id){
		return (LinearLayout) find(resource_id);
	}

	public RelativeLayout relative_layout(int resource_id){
		return (RelativeLayout) find(resource_id);
	}

	/**
	 * The show, hide and invisible helpers ignore null views, so an id missing from the layout is
	 * silently skipped. hide uses GONE, which frees the layout space, while invisible keeps it.
	 */
	public void show(View v){
		if(v != null){
			v.setVisibility(View.VISIBLE);
		}
	}

	public void show(int element_id){
		show(find(element_id));
	}

	public void hide(View v){
		if(v != null){
			v.setVisibility(View.GONE);
		}
	}

	public void hide(int element_id){
		hide(find(element_id));
	}

	public void invisible(View v){
		if(v != null){
			v.setVisibility(View.INVISIBLE);
		}
	}

	public void invisible(int element_id){
		invisible(find(element_id));
	}

	public String get_text(int element_id){
		return get_text(find(element_id));
	}

	/**
	 * Works on any view with a public no-argument getText, found by reflection. The value is
	 * trimmed, and every failure (no such method, a null return, an invocation error) yields an
	 * empty string instead of throwing.
	 */
	public String get_text(View view){
		String s = "";
		if(view == null){
			s = "";
		}else{
			try {
				Method method = view.getClass().getMethod("getText");
				s = method.invoke(view).toString().trim();
			} catch (Exception e) {
				s = "";
			}
		}
		return s;
	}

	public void set_text(int element_id, String text){
		set_text(find(element_id), text);
	}

	/**
	 * Reflection needs an exact public setText(CharSequence) signature, which TextView and its
	 * subclasses have; on other views, or on any error, the call quietly does nothing.
	 */
	public void set_text(View v, String text){
		if(v != null){
			try {
				Method method = v.getClass().getMethod("setText", CharSequence.class);
				method.invoke(v, text);
			} catch (Exception e) {}
		}
	}

	public void set_text_size(int element_id, float size){
		set_text_size(find(element_id), size);
	}

	/**
	 * For TextView the single-float setTextSize is taken in scaled pixels (sp); errors are
	 * swallowed like in set_text.
	 */
	public void set_text_size(View v, float size){
		if(v != null){
			try {
				Method method = v.getClass().getMethod("setTextSize", float.class);
				method.invoke(v, size);
			} catch (Exception e) {}
		}
	}

	/**
	 * Toggles the paint's fake-bold flag, which thickens the current typeface without switching to
	 * a bold font.
	 */
	public void set_text_bold(TextView tv, boolean b){
		if(tv != null){
			TextPaint tp = tv.getPaint();
			tp.setFakeBoldText(b);
		}
	}

	public void set_tag(int element_id, String text){
		set_tag(find(element_id), text);
	}

	/**
	 * Stores the string as the view tag through View.setTag(Object), found by reflection.
	 */
	public void set_tag(View view, String text){
		if(view != null){
			try {
				Method method = view.getClass().getMethod("setTag", Object.class);
				method.invoke(view, text);
			} catch (Exception e) {}
		}
	}

	public void set_focus(int element_id){
		set_focus(element_id, 0);
	}

	public void set_focus(int element_id, int index){
		set_focus(edit_text(element_id), index);
	}

	public void set_focus(EditText t){
		set_focus(t, 0);
	}

	/**
	 * Enables touch focus, takes focus and asks the input method to show the keyboard. A positive
	 * index moves the cursor there and must not exceed the text length; 0 leaves the cursor where
	 * focus put it.
	 */
	public void set_focus(EditText t, int index){
		if(t != null){
			t.setFocusableInTouchMode(true);
			t.requestFocus();
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.showSoftInput(t, InputMethodManager.HIDE_IMPLICIT_ONLY);
			if(index > 0){
				t.setSelection(index);
			}
		}
	}

	public void set_image(int element_id, int resource_id){
		set_image(image_view(element_id), resource_id);
	}

	/**
	 * The resource is turned into a Bitmap by FileUtil.image_bitmap and then goes through the
	 * null-checked overload below.
	 */
	public void set_image(ImageView image, int resource_id){
		set_image(image, FileUtil.image_bitmap(resource_id));
	}

	public void set_image(int element_id, Bitmap bitmap){
		set_image(image_view(element_id), bitmap);
	}

	/**
	 * A null bitmap leaves whatever image the view already shows.
	 */
	public void set_image(ImageView image, Bitmap bitmap){
		if(image != null && bitmap != null){
			image.setImageBitmap(bitmap);
		}
	}

	public void set_image(int element_id, String file_url){
		set_image(image_view(element_id), file_url);
	}

	public void set_image(ImageView image, String file_url){
		FileUtil.image_show(image, file_url);
	}

	public void set_background(int element_id, int resource_id){
		set_background(find(element_id), resource_id);
	}

	/**
	 * Calls setBackgroundResource indirectly through BaseApp.invoke_direct.
	 */
	public void set_background(View view, int resource_id){
		if(view != null){
			BaseApp.invoke_direct(view, "setBackgroundResource", resource_id);
		}
	}

	/**
	 * With a non-null vg, LayoutInflater attaches the new view and returns vg itself, not the
	 * inflated child; pass null to get the inflated view back.
	 */
	public View inflate(int layout_id, ViewGroup vg){
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return (inflater == null) ? null : inflater.inflate(layout_id, vg);
	}

	public View inflate(int layout_id, int container_id){
		return inflate(layout_id, (ViewGroup) find(container_id));
	}

	public View inflate(int layout_id){
		return inflate(layout_id, (ViewGroup) null);
	}

	/**
	 * Code -111 in the response makes this log the user out. The logout, dialog close and toast
	 * are posted to the UI handler, and the parsed Json is returned to the caller either way.
	 */
	public Json get_data(String result){
		Json json = Json.parse(result);
		if(json.num("code") == -111){
			MyApp.ui_handler.post(new Prunnable() {
				@Override
				public void run() {
					BaseFActivity.this.dialog_hide();
					User.logout();
					MyApp.toast(MyApp.getResString(R.string.login_certificate), Toast.LENGTH_LONG);
				}
			});
		}
		return json;
	}

	public void load_cache_data(){
		load_cache_data(cache_name);
	}

	/**
	 * Remembers name as the current cache slot and binds the cached text, but only when it is
	 * present and its code is 0. Because cache_data is updated too, an identical later server
	 * reply is skipped by load_data.
	 */
	public void load_cache_data(String name){
		cache_name = name;
		cache_data = MyApp.get_cache(cache_name);
		if(!Str.isEmpty(cache_data)){
			Json json = Json.parse(cache_data);
			if(json.num("code") == 0){
				databand(json);
			}
		}
	}

	public void submit_result(Json json){

	}

	public void databand(Json json){

	}

	public void load_data(String data){
		load_data(data, cache_name);
	}

	/**
	 * Rebinds only when the cache slot or the content differs from the last bind. For example, if
	 * the cache held X and the server returns X under the same name, nothing is stored or redrawn;
	 * a new Y is cached and passed to databand.
	 */
	public void load_data(String data, String temp_cache_name){
		if(!temp_cache_name.equals(cache_name) || !data.equals(cache_data)){
			cache_data = data;
			MyApp.set_cache(temp_cache_name, data);
			databand(Json.parse(data));
		}
	}

	public void get_server_data(String url, String ... params){
		get_server_data(url, Json.parse(params));
	}

	/**
	 * The request runs on a Pthread. params[0] is the url and params[1] the Json given to the
	 * constructor.
	 */
	public void get_server_data(final String url, final Json json){
		new Pthread(url, json) {
			@Override
			public void run() {

			String local_cache = MyApp.get_cache(cache_name);
			Json cache_json    = Json.parse(local_cache);

			Json json = (Json) params[1];

			// A request with no _method gets get, and the cache_key from the cached response is
			// sent along with it.
			if (Str.isEmpty(json.str("_method"))) {
				json.set("_method", "get");
			}
			if (!Str.isEmpty(cache_json.str("cache_key"))) {
				json.set("cache_key", cache_json.str("cache_key"));
			}

			// The UI callback reads its own params[0], which is this result string.
			final String result = MyApp.http_get((String) params[0], json);
			MyApp.ui_handler.post(new Prunnable(result) {
				@Override
				public void run() {
					BaseFActivity.this.dialog_hide();
					String result = ""+params[0];
					// A reply equal to the literal cache is not parsed, and the screen keeps its
					// current data.
					if (!result.equals("cache")) {
						Json json = Json.parse(result);
						// Code 0 stores the new cache_key and goes through load_data, so unchanged
						// data is not rebound. Other codes only toast the s message, and only when
						// it is present.
						if (json.num("code") == 0) {
							cache_key = json.str("cache_key");
							log("cache_key:"+cache_key);
							load_data(result);
						} else if (!Str.isEmpty(json.str("s"))) {
							MyApp.log(result);
							MyApp.toast(json.str("s"));
						}
					}
					// Pull-to-refresh views that a subclass assigned are completed for every
					// reply, including cache and error replies.
					if(pullScrollView != null){
						pullScrollView.onRefreshComplete();
					}
					if(pullListView != null){
						pullListView.onRefreshComplete();
					}
				}
			});
			}
		};
	}

	public void submit_server_data(String url, String ... params){
		submit_server_data(url, Json.parse(params));
	}

	/**
	 * Uses the cache_name current at call time; the nocache variants pass is_cache false, so the
	 * reply goes to submit_result instead.
	 */
	public void submit_server_data(String url, Json json){
		submit_server_data(url, json, true, cache_name);
	}

	public void submit_server_data_nocache(String url, String ... params){
		submit_server_data_nocache(url, Json.parse(params));
	}

	public void submit_server_data_nocache(String url, Json json){
		submit_server_data(url, json, false, "");
	}

	public void submit_server_data(String url, Json json, Boolean is_cache, String temp_cache_name){
		new Pthread(url, json, is_cache, temp_cache_name) {
			@Override
			public void run() {
				Json json = (Json) params[1];
				// The constructor arguments come back as params: url, Json, is_cache and cache
				// name. The UI callback gets result, is_cache and cache name as its params 0 to 2.
				final String result = MyApp.http((String) params[0], json);
				MyApp.ui_handler.post(new Prunnable(result, params[2], params[3]) {
					@Override
					public void run() {
						BaseFActivity.this.dialog_hide();
						String result = (String) params[0];
						if(!result.equals("cache")){
							// get_data handles the -111 logout case, so nothing more is done for
							// that code.
							Json json = get_data(result);
							if(json.num("code") != -111){
								// Without caching, submit_result gets every non-logout reply
								// whatever its code. With caching, code 0 with an empty cache name
								// goes straight to databand, code 0 with a name is cached through
								// load_data, and any other code toasts the server message or err's
								// fallback.
								if(!((Boolean)params[1])){
									submit_result(json);
								}else{
									if(json.num("code") == 0){
										String temp_cache_name = ""+params[2];
										if(Str.isEmpty(temp_cache_name)){
											databand(json);
										}else{
											cache_key = json.str("cache_key");
											load_data(result, temp_cache_name);
										}
									}else{
										MyApp.log(result);
										MyApp.toast(err(json.str("s")));
									}
								}
							}
						}
					}
				});
			}
		};
	}

	public void onclick(int element_id, Object obj, String method_name, Object ... pms){
		onclick(find(element_id), obj, method_name, pms);
	}

	/**
	 * The keyboard is hidden when the listener is bound, not on each click. A click calls
	 * BaseApp.invoke_direct with the target, method name and argument array captured here.
	 */
	public void onclick(View view, final Object obj, final String method_name, final Object ... pms){
		if(view != null){
			hide_key();
			view.setOnClickListener(new PclickListener(obj, method_name, pms) {
				@Override
				public void onclick() {
					Object obj              = params[0];
					String method_name      = (String) params[1];
					Object [] pms           = (Object[]) params[2];
					BaseApp.invoke_direct(obj, method_name, pms);
				}
			});
		}
	}

	/**
	 * Uses this activity as the target, so method_name must name a method of the subclass.
	 */
	public void onclick(int element_id, String method_name, Object ... pms){
		onclick(element_id, context, method_name, pms);
	}

	public void onclick(int element_id, View.OnClickListener listener){
		onclick(find(element_id), listener);
	}

	public void onclick(int element_id, final Class<?> activity, final Json intent){
		onclick(find(element_id), activity, intent);
	}

	/**
	 * The Json is captured at bind time and turned into string extras by start_activity when
	 * clicked.
	 */
	public void onclick(View view, final Class<?> activity, final Json intent){
		if(view != null){
			hide_key();
			view.setOnClickListener(new PclickListener(activity, intent) {
				@Override
				public void onclick() {
					Class<?> activity   = (Class<?>) params[0];
					Json json           = (Json) params[1];
					start_activity(activity, json);
				}
			});
		}
	}

	/**
	 * Starts the activity with no extras.
	 */
	public void onclick(int element_id, final Class<?> activity){
		onclick(element_id, activity, new Json());
	}

	public void onclick(View v, View.OnClickListener listener){
		if(v != null && listener != null){
			v.setOnClickListener(listener);
		}
	}

	public void onclick_for_result(int element_id, final Class<?> activity, final int request_code, final Json data){
		onclick_for_result(find(element_id), activity, request_code, data);
	}

	/**
	 * The request code travels boxed through params and is unboxed on click; the result comes back
	 * through onActivityResult.
	 */
	public void onclick_for_result(View view, final Class<?> activity, final int request_code, final Json data){
		if(view != null){
			hide_key();
			view.setOnClickListener(new PclickListener(activity, request_code, data) {
				@Override
				public void onclick() {
					Class<?> activity    = (Class<?>) params[0];
					int request_code     = (Integer) params[1];
					Json json            = (Json) params[2];
					start_activity_for_result(activity, request_code, json);
				}
			});
		}
	}

	public void on_text_changed(int element_id, Object obj, String method_name, Object ... params){
		on_text_changed(true, element_id, obj, method_name, params);
	}

	public void on_text_changed(EditText view, Object obj, String method_name, Object ... params){
		on_text_changed(true, view, obj, method_name, params);
	}

	public void on_text_changed(Boolean is_click, int element_id, Object obj, String method_name, Object ... params){
		on_text_changed(is_click, edit_text(element_id), obj, method_name, params);
	}

	/**
	 * When is_click is true, a tap on the field also calls the method. The text watcher invokes it
	 * on every onTextChanged with the same fixed arguments, never the new text, so the target must
	 * read the field itself.
	 */
	public void on_text_changed(Boolean is_click, EditText view, final Object obj, final String method_name, final Object ... params){
		if(view != null){
			if(is_click){
				view.setOnClickListener(new PclickListener(obj, method_name, params) {
					@Override
					public void onclick() {
						Object obj              = this.params[0];
						String method_name      = (String) this.params[1];
						Object [] pms           = (Object[]) this.params[2];
						BaseApp.invoke_direct(obj, method_name, pms);
					}
				});
			}
			view.addTextChangedListener(new PtextWatcher(obj, method_name, params) {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					Object obj              = this.params[0];
					String method_name      = (String) this.params[1];
					Object [] pms           = (Object[]) this.params[2];
					BaseApp.invoke_direct(obj, method_name, pms);
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void afterTextChanged(Editable s) {}
			});
		}
	}

	/**
	 * With no field names every key of json is copied. Each value is put through json.str, so the
	 * target always receives String extras; for example {id: 5} arrives as extra id read through
	 * json.str. With is_finish the current screen finishes right after the start request.
	 */
	public void start_activity(Class<?> activity, Boolean is_finish, Json json, String ... fields){
		Intent intent = new Intent(BaseFActivity.this, activity);
		if(fields.length == 0){
			fields = json.key_names();
		}
		for(int i=0; i<fields.length; i++){
			intent.putExtra(fields[i], json.str(fields[i]));
		}
		startActivity(intent);
		if(is_finish){
			finish();
		}
	}

	public void start_activity(Class<?> activity, Json json, String ... fields){
		// A null json or fields array is replaced by an empty one, so callers may pass null.
		Json extras = (json == null) ? Json.parse() : json;
		start_activity(activity, false, extras, (fields == null) ? new String[0] : fields);
	}

	public void start_activity(Class<?> activity, Boolean is_finish){
		start_activity(activity, is_finish, Json.parse());
	}

	public void start_activity(Class<?> activity){
		start_activity(activity, false, Json.parse());
	}

	public void start_activity(Class<?> activity, String ... params){
		start_activity(activity, false, Json.parse(params));
	}

	/**
	 * Extras are written by Json.intent_export when data is non-null; the reply arrives in
	 * onActivityResult with request_code.
	 */
	public void start_activity_for_result(Class<?> activity, int request_code, Json data){
		Intent intent = new Intent(BaseFActivity.this, activity);
		if(data != null){
			data.intent_export(intent);
		}
		startActivityForResult(intent, request_code);
	}

	public void start_activity_for_result(Class<?> activity, int request_code, String ... params){
		start_activity_for_result(activity, request_code, Json.parse(params));
	}

	/**
	 * Replies RESULT_OK with an ACTION_PICK intent holding the exported data, then optionally
	 * finishes so the caller receives it.
	 */
	public void start_activity_set_result(Boolean is_finish, Json data){
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		if(data != null){
			data.intent_export(intent);
		}
		setResult(RESULT_OK, intent);
		if(is_finish){
			finish();
		}
	}

	public void onresult(int requestCode, Intent data){

	}

	public void on_activity_result(int requestCode, Intent data){

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		log(""+requestCode+" | "+resultCode);
		onresult(requestCode, data);
		if(resultCode == RESULT_OK){
			on_activity_result(requestCode, data);
		}
	}

	/**
	 * Clears first so keys from an earlier intent do not survive, then copies every extra under
	 * its own key.
	 */
	private void fill_intent_json(){
		intent.clear();
		Intent launch_intent = getIntent();
		if(launch_intent != null){
			Bundle bundle = launch_intent.getExtras();
			if(bundle != null){
				Set<String> keys = bundle.keySet();
				for(String key : keys){
					intent.set(key, bundle.get(key));
				}
			}
		}
	}

	public void onstart_into(){}
	public void onstart(){}

	@Override
	protected void onStart() {
		super.onStart();
		// BaseApp.isProgramExit makes each activity finish as soon as it becomes visible, before
		// any hooks run.
		if(BaseApp.isProgramExit){
			finish();
			return;
		}
		fill_intent_json();
		onstart_into();
		if(!onstart_no_call){
			onstart();
		}
	}

	public boolean onback(){
		finish();
		return true;
	}

	public boolean onback(int t){
		return onback();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
		   return onback(0);
		}
		return false;
	}

	public void ondestroy(){}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Unregisters only when net_status_check registered a receiver; unregistering one never
        // registered would throw.
        if(receiver_net_status != null){
            unregisterReceiver(receiver_net_status);
        }
        // Closes any open pdialog before the subclass hook, so the dialog does not outlive its
        // window.
        dialog_hide();
        ondestroy();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if(adaptor != null){
			adaptor.context_menu_click(item);
		}
		return super.onContextItemSelected(item);
	}

	abstract public void create();

	/*------lay 布局开始------*/

		public LinearLayout  	createLayout(int width,int height,int iOrientation){
			LinearLayout   	lay	         	= new LinearLayout(BaseFActivity.this);
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, height);
			lay.setLayoutParams(layoutParams);
			lay.setOrientation(iOrientation);
			return lay;
		}

	/*------lay 布局结束------*/


    /*
     * 软键盘
     */

		public	void  	show_key_delayed(){
			// After one second show_key runs on the Timer's background thread, not the UI thread.
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					show_key();
				}
			}, 1000);
		}

		public	void  	show_key(){
			// toggleSoftInput toggles rather than forces, so calling this while the keyboard is
			// shown hides it.
			InputMethodManager imm = (InputMethodManager)context.getSystemService(INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}

		public	void  	hide_key(){
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			// Works only through the view that holds focus; with no focused view the keyboard is
			// left as it is.
			if(imm.isActive()){
				View v = getWindow().getDecorView().findFocus();
				if(v != null){
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		}

	public void log(Object obj){
		// The tag is act_ followed by the full class name, so log lines can be filtered per
		// screen.
		log("act_"+getClass().getName(), ""+obj);
	}

	public void log(String tag, String msg){
		BaseApp.log(tag, ""+msg);
	}

	public String err(String str){
		// An empty server message is replaced by a generic error text, or by a network-off text
		// when SysAction reports no network.
		if(Str.isEmpty(str)){
			str = SysAction.networkAvailable(context) ? MyApp.getResString(R.string.appear_error) : MyApp.getResString(R.string.network_not_open);
		}
		return str;
	}

	/*-------dialog------*/
		public void dialog_show(){
			// Does nothing unless dialog_create or dialog_loading has set pdialog.
			if(pdialog != null){
				hide_key();
				pdialog.show_center(mActivity);
			}
		}
		public void dialog_hide(){
			if(pdialog != null){
				// Setting the field to null lets the next dialog_loading build a fresh progress
				// dialog instead of reshowing an old one.
				pdialog.close();
				pdialog = null;
			}
		}
		public void dialog_create(int id, String title, String body, StringArray items, StringArray btns, boolean isCancel, int back_count, boolean btn_cancel_close, boolean item_chkbox, StringArray item_selected, Json pms){
			// Any dialog already open is closed first, so only one pdialog exists at a time.
			dialog_hide();
			//title 和 body 如果为空则为隐藏
			pdialog = new Pdialog(context, R.style.CustomProgressDialog);
			pdialog.setContentView(R.layout.dialog);
			pdialog.setCancelable(isCancel);
			if(!Str.isEmpty(title)){
				TextView tv_title = (TextView)pdialog.findViewById(R.id.tv_title);
				tv_title.setText(title);
				tv_title.setVisibility(View.VISIBLE);
			}
			if(!Str.isEmpty(body)){
				TextView tv_body = (TextView)pdialog.findViewById(R.id.tv_body);
				tv_body.setText(body);
				pdialog.findViewById(R.id.scroll_content).setVisibility(View.VISIBLE);
			}
			if(items != null && items.size() > 0){
				// Eight or more items cap the dialog at 80 percent of screen height, so the item
				// list scrolls; for example a height of 1920 gives 1920 * 0.8 + 0.5 = 1536.5,
				// truncated to 1536.
				if(items.size() >= 8){
					WindowManager.LayoutParams attributes = pdialog.getWindow().getAttributes();
					attributes.height = (int) (MyApp.screen_height * 0.8 + 0.5f);
					pdialog.getWindow().setAttributes(attributes);
				}
				pdialog.findViewById(R.id.scroll_items).setVisibility(View.VISIBLE);
				LinearLayout layout_items = (LinearLayout)pdialog.findViewById(R.id.layout_items);
				for(int i = 0; i < items.size(); i++){
					View item = MyApp.inflate(R.layout.dialog_item_text_2);
					// The first row gets the gray background that marks it apart from the rest.
					if(i == 0){
						item.setBackgroundResource(R.drawable.btn_bg_gray);
					}
					((TextView)item.findViewById(R.id.tv_text)).setText(items.get(i));
					if(item_chkbox){
						PcheckBoxImage chk = (PcheckBoxImage)item.findViewById(R.id.chk_item);
						chk.setVisibility(View.VISIBLE);
						// Checks this row when its index appears in item_selected, which is
						// converted to ints first.
						if(item_selected != null && item_selected.size() > 0){
							int [] selected = item_selected.to_int();
							for(int j : selected){
								if(i == j){
									chk.check();
									break;
								}
							}
						}
					}
					// The tap calls the three-argument item hook with pms when pms is non-null,
					// otherwise the two-argument one, which passes an empty Json.
					item.setOnClickListener(new PclickListener(context, id, i, pms) {
						@Override
						public void onclick() {
							if(params[3] != null){
								dialog_item_onclick((Integer)params[1], (Integer)params[2], (Json)params[3]);
							}else{
								dialog_item_onclick((Integer)params[1], (Integer)params[2]);
							}
						}
					});
					layout_items.addView(item);
				}
			}
			if(btns != null && btns.size() > 0){
				LinearLayout layout_btns = (LinearLayout)pdialog.findViewById(R.id.layout_btns);
				View close = pdialog.findViewById(R.id.btn_close);
				// A single button shows only the close control, which closes the dialog, when id
				// is -1 or the button is the cancel label with btn_cancel_close set; the button
				// row is then not shown.
				if(btns.size() == 1 && (id == -1 || (btn_cancel_close && btns.get(0).equals(MyApp.getResString(R.string.btn_cancel))))){
					close.setVisibility(View.VISIBLE);
					close.setOnClickListener(new PclickListener(context) {
						@Override
						public void onclick() {
							dialog_hide();
						}
					});
				}else{
					close.setVisibility(View.GONE);
					layout_btns.setVisibility(View.VISIBLE);
					for(int i = 0; i < btns.size(); i++){
						View item = MyApp.inflate(R.layout.dialog_item_text_1);
						// A weight of 1 on every button splits the row width evenly between them.
						LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						layout_params.weight = 1;
						item.setLayoutParams(layout_params);
						if(i == 0){
							item.setBackgroundResource(R.drawable.btn_bg_gray);
						}
						((TextView)item.findViewById(R.id.tv_text)).setText(btns.get(i));
						// The fifth value marks a cancel button when btn_cancel_close is set; such
						// a button, or any button when id is -1, closes the dialog instead of
						// calling dialog_btn_onclick.
						item.setOnClickListener(new PclickListener(context, id, i, pms, btn_cancel_close && btns.get(i).equals(MyApp.getResString(R.string.btn_cancel))) {
							@Override
							public void onclick() {
								if((Integer)params[1] == -1 || (Boolean)params[4]){
									dialog_hide();
								}else{
									if(params[3] != null){
										dialog_btn_onclick((Integer)params[1], (Integer)params[2], (Json)params[3]);
									}else{
										dialog_btn_onclick((Integer)params[1], (Integer)params[2]);
									}
								}
							}
						});
						layout_btns.addView(item);
					}
				}
			}
			// The dialog closes only on the back_count-th press of Back. Earlier presses return
			// false, which leaves the key to the dialog's own handling, and that cancels only when
			// setCancelable was true. With back_count 2 the first press leaves back_count_c at 1
			// and the second dismisses.
			if(back_count > 0){
				back_count_all = back_count;
				back_count_c = 0;
				pdialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if(keyCode == KeyEvent.KEYCODE_BACK){
							if(++back_count_c >= back_count_all){
								dialog.dismiss();
								return true;
							}
						}
						return false;
					}
				});
			}
			dialog_show();
		}
		/**
		 * These counters are static, so every instance shares them and each dialog_create with a
		 * back count resets them.
		 */
		private static int back_count_all = 0;
		private static int back_count_c   = 0;
		public void dialog_tip(String msg){
			dialog_tip(MyApp.getResString(R.string.dialog_tip), msg);
		}
		public void dialog_tip(String title, String msg){
			dialog_tip(-1, title, msg);
		}
		public void dialog_tip(int id, String title, String msg){
			// Always builds the dialog with id -1, so its single OK button appears only as the
			// close control, and Back or an outside tap may cancel it.
			dialog_create(-1, title, msg, null, StringArray.from_str(MyApp.getResString(R.string.btn_ok)), true, 1, true, false, null, null);
		}
		public void dialog_yes_no(String msg){
			dialog_yes_no(MyApp.getResString(R.string.dialig_title_question) , msg);
		}
		public void dialog_yes_no(String title, String msg){
			dialog_yes_no(title, msg, StringArray.from_str(MyApp.getResString(R.string.btn_ok_cancel)));
		}
		public void dialog_yes_no(String title, String msg, StringArray btns){
			dialog_yes_no(0, title, msg, btns, null);
		}
		public void dialog_yes_no(String msg, Json pms){
			dialog_yes_no(0, msg, pms);
		}
		public void dialog_yes_no(int id, String msg, Json pms){
			dialog_yes_no(id, MyApp.getResString(R.string.dialig_title_question), msg, StringArray.from_str(MyApp.getResString(R.string.btn_ok_cancel)), pms);
		}
		public void dialog_yes_no(int id, String title, String msg, StringArray btns, Json pms){
			dialog_yes_no(id, title, msg, btns, 1, pms);
		}
		public void dialog_yes_no(String msg, int back_count){
			dialog_yes_no(0, msg, back_count);
		}
		public void dialog_yes_no(int id, String msg, int back_count){
			dialog_yes_no(id, MyApp.getResString(R.string.dialig_title_question), msg, StringArray.from_str(MyApp.getResString(R.string.btn_ok_cancel)), back_count, new Json());
		}
		/**
		 * Yes/no dialogs cannot be cancelled by touch, and a back_count of 1 lets the first Back
		 * dismiss them without calling the button hook.
		 */
		public void dialog_yes_no(int id, String title, String msg, StringArray btns, int back_count, Json pms){
			dialog_create(id, title, msg, null, btns, false, back_count, true, false, null, pms);
		}
		public void dialog_item(StringArray items){
			dialog_item(items, null);
		}
		public void dialog_item(StringArray items, Json pms){
			dialog_item(0, items, pms);
		}
		public void dialog_item(int id, StringArray items, Json pms){
			dialog_item(id, MyApp.getResString(R.string.dialog_title_please_select), items, false, null, pms);
		}
		public void dialog_item(int id, String title, StringArray items, boolean item_chkbox, StringArray item_selected, Json pms){
			dialog_item(id, title, items, StringArray.from_str(MyApp.getResString(R.string.btn_cancel)), item_chkbox, item_selected, pms);
		}
		/**
		 * Item lists have no body text; the default single cancel button shows up as the close
		 * control.
		 */
		public void dialog_item(int id, String title, StringArray items, StringArray btns, boolean item_chkbox, StringArray item_selected, Json pms){
			dialog_create(id, title, null, items, btns, false, 1, true, item_chkbox, item_selected, pms);
		}
		/**
		 * The two-argument hooks forward with an empty Json, so a subclass only needs to override
		 * the three-argument versions.
		 */
		public void dialog_btn_onclick(int t, int item){
			dialog_btn_onclick(t, item, new Json());
		}
		public void dialog_btn_onclick(int t, int item, Json json){

		}
		public void dialog_item_onclick(int t, int item){
			dialog_item_onclick(t, item, new Json());
		}
		public void dialog_item_onclick(int t, int item, Json json){

		}


		public void dialog_loading(){
			dialog_loading(MyApp.getResString(R.string.dialog_loading), true);
		}
		public void  dialog_loading(String msg){
			dialog_loading(msg, true);
		}
		/**
		 * Creates a progress dialog only when none exists; if pdialog already holds a dialog it is
		 * shown again instead. A show that throws clears the field.
		 */
		public void  dialog_loading(String msg, boolean isCancel){
			if(pdialog == null){
				pdialog = Pdialog.create_progress(context, msg, isCancel);
			}
			try{
				pdialog.show();
			}catch (Exception e){
				dialog_hide();
			}
		}

		/**
		 * 加载图片
		 * @param before_load_img 加载中或加载失败时显示的图片
		 * @param url 图片url
		 * @param image 显示图片的ImageView
		 */
		public void showImage(int before_load_img,String url,ImageView image){
			// A null view or an empty url leaves the view untouched. The placeholder is used both
			// while loading and on failure, results are cached in memory and on disk, and RGB_565
			// uses two bytes per pixel with no alpha.
			if(image != null && !Str.isEmpty(url)){
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.showImageOnLoading(before_load_img)
						.showImageOnFail(before_load_img)
						.cacheInMemory(true)
						.cacheOnDisk(true)
						.imageScaleType(ImageScaleType.EXACTLY)
						.bitmapConfig(Bitmap.Config.RGB_565)
						.build();
				MyApp.getImageLoader(context).displayImage(url, image, options);
			}

		}

		public void showImage(int before_load_img,String url,ImageView image,int roundPixels){
			if(image != null && !Str.isEmpty(url)){
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.showImageOnLoading(before_load_img)
						.showImageOnFail(before_load_img)
						.cacheInMemory(true)
						.cacheOnDisk(true)
						.imageScaleType(ImageScaleType.EXACTLY)
						.displayer(new RoundedBitmapDisplayer(roundPixels))  //图片显示成圆角，圆角半径为roundPixels
						.bitmapConfig(Bitmap.Config.RGB_565)
						.build();
				MyApp.getImageLoader(context).displayImage(url, image, options);
			}

		}

		public void clearImage(){
			// Empties both the memory and the disk cache of the ImageLoader singleton, so later
			// images are downloaded again.
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.clearMemoryCache();
			imageLoader.clearDiskCache();
		}
		public void dialog_mask_register(){
			dialog_mask_image(0, true);
		}
		public void dialog_mask_image(int image_id){
			dialog_mask_image(image_id, true);
		}
		public void dialog_mask_image(int image_id, boolean isCancel){
			// Mask dialogs stay in a local variable, so dialog_hide and onDestroy do not close
			// them.
			Pdialog pdialog_mask = Pdialog.create_mask_img(context, image_id, isCancel);
			pdialog_mask.show_center(this);
		}
		public void dialog_mask_image_btn(int image_id, String btn_text, Class<?> activity, Json pms, boolean isCancel){
			Pdialog pdialog_mask = Pdialog.create_mask_img_btn(context, image_id, btn_text, activity, pms, isCancel);
			pdialog_mask.show_center(this);
		}
		public void dialog_mask_bingo(Json json){
			Pdialog pdialog_mask = Pdialog.create_mask_bingo(context, json, false);
			try{
				pdialog_mask.show();
			}catch (Exception e){
				dialog_hide();
			}
		}
		public  void  dialog_mask_red_money(){
			dialog_mask_image(R.drawable.mask_red_money);
		}

	private BroadcastReceiver receiver_net_status;
	public  void  net_status_check(){
		// The receiver reports network availability through net_status on each connectivity
		// broadcast; onDestroy unregisters it.
		receiver_net_status = new BroadcastReceiver() {
			@Override
            public void onReceive(Context context, Intent intent) {
				net_status(SysAction.networkAvailable(context));
			}
        };
        registerReceiver(receiver_net_status, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public void  net_status(boolean status){

	}

    @Override
    public void onResume() {
        super.onResume();
        // Both analytics libraries are told about resume and pause here, so subclasses that
        // override these methods must call super.
        MobclickAgent.onResume(this);
        AppEventsLogger.activateApp(context);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        AppEventsLogger.deactivateApp(context);
    }

    /**
     * Assigned by subclasses that use pull-to-refresh; get_server_data ends the refresh animation
     * on either one when set.
     */
    protected PullToRefreshListView pullListView;

    protected PullToRefreshScrollView pullScrollView;

}
