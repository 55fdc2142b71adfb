/*
 * Base class for the app's fragments. It connects the fragment lifecycle to overridable hooks,
 * loads JSON from the server on background tasks, caches responses by name, and offers short
 * helpers for views, text, images, clicks, activity launches and dialogs. Server data flows from
 * get_server_data through an AsyncTask to get_data and then load_data, which caches the text and
 * passes the parsed Json to databand for the subclass to bind. One static Pdialog is shared by
 * every instance, so opening a dialog in one fragment closes any dialog another fragment holds.
 * Subclasses must return their root from create and also store it in view, because find and every
 * helper built on it return null while view is unset.
 */
package net.us.goldrushgo.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.rentenix.Str;
import com.rentenix.StringArray;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.us.goldrushgo.R;
import net.us.goldrushgo.widget.PcheckBoxImage;
import net.us.goldrushgo.widget.Pdialog;

public abstract class BaseFragment extends Fragment {
	protected Context context;
	protected Activity mActivity;
	protected View view;
	protected Bundle savedInstanceState;
	/**
	 * When set, each context-menu selection is forwarded to this adapter before the default
	 * handling runs.
	 */
	protected BaseListAdapter adaptor = null;
	protected ProgressBar bar = null;
	/**
	 * cache_name names the cache entry that load_data reads and writes. cache_data holds the last
	 * text bound, so an identical response can be skipped. cache_key is copied from each
	 * successful server response.
	 */
	protected String cache_name = "", cache_data = "", cache_key = "";
	protected PullToRefreshScrollView pullScrollView;
	protected PullToRefreshListView pullListView;
	/**
	 * Set only from setUserVisibleHint. It is separate from Fragment.isVisible(), which the
	 * start_activity helpers check.
	 */
	protected boolean isVisible;
	protected boolean isPrepared;
	/**
	 * When true, onStart runs only onstart_into and skips onstart.
	 */
	protected boolean onstart_no_call = false;
	public abstract View create(LayoutInflater inflater);

	/**
	 * context and mActivity both hold the host activity captured here, so helpers that use them
	 * must not run before onCreate.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.savedInstanceState = savedInstanceState;
		mActivity = getActivity();
		context = getActivity();
	}

	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * The base call's result is discarded; the view returned is whatever the subclass's create
	 * builds.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return create(inflater);
	}

	public void onstart_into() {

	};

	public void onstart() {

	}

	/**
	 * onstart_into runs on every start; onstart follows unless onstart_no_call is set.
	 */
	public void onStart() {
		super.onStart();
		onstart_into();
		if (!onstart_no_call) {
			onstart();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (adaptor != null) {
			adaptor.context_menu_click(item);
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (this.getUserVisibleHint()) {
			isVisible = true;
			onVisible();
		} else {
			isVisible = false;
			onInvisible();
		}
	}

	protected void onVisible() {
		lazyLoad();
	}

	protected void lazyLoad() {

	}

	protected void onInvisible() {
	}


	/**
	 * Parses a server response. For code -111, the dialog close, logout and toast are posted to
	 * the UI handler, so they run after this call returns. The parsed Json is returned either way,
	 * so callers still see the -111 code and treat it as a failure.
	 */
	public Json get_data(String result) {
		Json json = Json.parse(result);
		int code = json.num("code");
		// -111: the login is no longer valid, log the user out
		if (code == -111) {
			MyApp.ui_handler.post(new Prunnable() {
				public void run() {
					dialog_hide();
					User.logout();
					MyApp.toast(MyApp.getResString(R.string.login_certificate),Toast.LENGTH_LONG);
				}
			});
		}
		return json;
	}

	private class get_server_data_task extends AsyncTask<String, Void, String> {
		boolean force_refresh = false;
		Json json = new Json();

		public get_server_data_task() {
			json.set("_method", "get");
		}

		/**
		 * A missing or empty _method is set to get on the caller's Json before it is copied, so
		 * the argument itself is changed.
		 */
		public get_server_data_task(Json json) {
			if (Str.isEmpty(json.str("_method")))
				json.set("_method", "get");
			this.json.copy(json);
		}

		public get_server_data_task(boolean force_refresh, Json json) {
			this.force_refresh = force_refresh;
			if (Str.isEmpty(json.str("_method")))
				json.set("_method", "get");
			this.json.copy(json);
		}

		protected void onPreExecute() {
		}

		/**
		 * On any exception, the loading indicators are stopped on the UI thread and null is
		 * returned, which onPostExecute then treats as no data.
		 */
		protected String doInBackground(String... params) {
			String result = null;
			try {
				result = MyApp.http_get(params[0], this.json);
			} catch (Exception e) {
				MyApp.ui_handler.post(new Prunnable() {
					public void run() {
						into_loading();
					}
				});
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * Runs on the UI thread. It hides the shared dialog first, then either ends loading, binds
		 * the data through load_data, or reports it through load_data_err.
		 */
		protected void onPostExecute(String result) {
			dialog_hide();
			// A null result or the literal text cache ends loading here unless force_refresh is
			// set; with force_refresh, it falls through to parsing.
			if (result == null || result.equals("cache")) {
				if (!force_refresh) {
					into_loading();
					return;
				}
			}
			Json json = get_data(result);
			// A missing code defaults to -1, so only an explicit 0 counts as success and reaches
			// load_data.
			if (json.num("code", -1) == 0) {
				cache_key = json.str("cache_key");
				load_data(result, force_refresh);
			} else {
				load_data_err(result);
			}
		}
	}

	/**
	 * Each started task is kept here until onDestroy cancels and clears them all; finished tasks
	 * stay in the list until then.
	 */
	private List<get_server_data_task> mTaskList = new ArrayList<get_server_data_task>();

	public void get_server_data(String url, Json json) {
		get_server_data(url, json, false);
	}

	/**
	 * AsyncTask.execute must be called on the main thread. The task is tracked only so that
	 * onDestroy can cancel it.
	 */
	public void get_server_data(String url, Json json, boolean force_refresh) {
		get_server_data_task task = new get_server_data_task(force_refresh, json);
		task.execute(url);
		mTaskList.add(task);
	}

	/**
	 * Ends every loading indicator: it hides the progress bar and completes both pull-to-refresh
	 * views, each only if it is set.
	 */
	public void into_loading() {
		if (bar != null) {
			bar.setVisibility(View.GONE);
		}
		if (pullScrollView != null) {
			pullScrollView.onRefreshComplete();
		}
		if (pullListView != null) {
			pullListView.onRefreshComplete();
		}
	}

	/**
	 * Hook that subclasses override to bind parsed data. It is reached from load_data with either
	 * cached or fresh data.
	 */
	public void databand(Json json) {

	}

	/**
	 * By default a failed response only stops the loading indicators.
	 */
	public void load_data_err(String result) {
		into_loading();
	}

	public void load_cache_data(String name) {
		cache_name = name;
		load_data();
	}

	/**
	 * Binds whatever is cached under cache_name, but only when its code is 0. The raw text is kept
	 * in cache_data, so a later identical server response is recognised.
	 */
	public void load_data() {
		cache_data = MyApp.get_cache(cache_name);
		Json json = Json.parse(cache_data);
		if (json.num("code") == 0) {
			databand(json);
		}
	}

	public void load_data(String data) {
		load_data(data, cache_name);
	}

	public void load_data(String data, boolean force_refresh) {
		load_data(data, cache_name, force_refresh);
	}

	public void load_data(String data, String temp_cache_name) {
		load_data(data, temp_cache_name, false);
	}

	/**
	 * Example: with cache_name news, a response equal to the cached text only ends the loading
	 * indicators, unless force_refresh is set, which rebinds it. Any other text replaces
	 * cache_data, is stored under the name and is bound. With an empty name, nothing is written to
	 * the cache. data is dereferenced when both names match, so it must be non-null then.
	 */
	public void load_data(String data, String temp_cache_name, boolean force_refresh) {
		MyApp.log(temp_cache_name, data);
		if (!Str.isEmpty(temp_cache_name) && temp_cache_name.equals(cache_name) && data.equals(cache_data)) {
			if (force_refresh) {
				databand(Json.parse(cache_data));
			} else {
				into_loading();
			}
		} else {
			cache_data = data;
			if (!Str.isEmpty(temp_cache_name)) {
				MyApp.set_cache(temp_cache_name, data);
			}
			databand(Json.parse(data));
		}
	}

	/**
	 * Searches only the stored root view; it returns null before view is assigned or when the id
	 * is absent.
	 */
	public View find(int element_id) {
		return view == null ? null : view.findViewById(element_id);
	}

	/**
	 * Each typed lookup casts the result of find, so an id of the wrong view type throws
	 * ClassCastException, while a missing view gives null.
	 */
	public TextView text_view(int resource_id) {
		return (TextView) find(resource_id);
	}

	public ImageView image_view(int resource_id) {
		return (ImageView) find(resource_id);
	}

	public Button button(int resource_id) {
		return (Button) find(resource_id);
	}

	public EditText edit_text(int resource_id) {
		return (EditText) find(resource_id);
	}

	public ListView list_view(int resource_id) {
		return (ListView) find(resource_id);
	}

	public ScrollView scroll_view(int resource_id) {
		return (ScrollView) find(resource_id);
	}

	public ViewGroup view_group(int resource_id) {
		return (ViewGroup) find(resource_id);
	}

	public LinearLayout linear_layout(int resource_id) {
		return (LinearLayout) find(resource_id);
	}

	public RelativeLayout relative_layout(int resource_id) {
		return (RelativeLayout) find(resource_id);
	}

	/**
	 * show, hide and invisible ignore null, so they can be given ids that are not in the current
	 * layout.
	 */
	public void show(View v) {
		if (v != null) {
			v.setVisibility(View.VISIBLE);
		}
	}

	public void show(int element_id) {
		show(find(element_id));
	}

	public void hide(View v) {
		if (v != null) {
			v.setVisibility(View.GONE);
		}
	}

	public void hide(int element_id) {
		hide(find(element_id));
	}

	public void invisible(View v) {
		if (v != null) {
			v.setVisibility(View.INVISIBLE);
		}
	}

	public void invisible(int element_id) {
		invisible(find(element_id));
	}

	public String get_text(int element_id) {
		return get_text(find(element_id));
	}

	/**
	 * Calls any public getText() by reflection, so it works for TextView and its subclasses alike.
	 * It returns the trimmed text, or an empty string when the view is null, has no such method,
	 * or returns null.
	 */
	public String get_text(View view) {
		String text = "";
		if (view == null)
			return text;
		try {
			Method getText = view.getClass().getMethod("getText");
			return getText.invoke(view).toString().trim();
		} catch (Exception e) {
		}
		return text;
	}

	public void set_text(int element_id, String text) {
		set_text(find(element_id), text);
	}

	/**
	 * Looks up setText(CharSequence) by reflection. A view without it is left unchanged, and the
	 * failure is not reported.
	 */
	public void set_text(View v, String text) {
		if (v != null) {
			try {
				Method setText = v.getClass().getMethod("setText", CharSequence.class);
				setText.invoke(v, text);
			} catch (Exception e) {
			}
		}
	}

	public void set_text_size(int element_id, float size) {
		set_text_size(find(element_id), size);
	}

	/**
	 * Looks up setTextSize(float), which TextView reads as scaled pixels; views without that
	 * method are left unchanged.
	 */
	public void set_text_size(View v, float size) {
		if (v != null) {
			try {
				Method setTextSize = v.getClass().getMethod("setTextSize", float.class);
				setTextSize.invoke(v, size);
			} catch (Exception e) {
			}
		}
	}

	public void set_text_bold(TextView tv, boolean bold) {
		if (tv != null) {
			TextPaint tp = tv.getPaint();
			tp.setFakeBoldText(bold);
		}
	}

	public void set_tag(int element_id, String text) {
		set_tag(find(element_id), text);
	}

	/**
	 * setTag(Object) is declared on View, so for a non-null view the lookup succeeds and the text
	 * becomes the view's tag.
	 */
	public void set_tag(View view, String text) {
		if (view != null) {
			try {
				Method setTag = view.getClass().getMethod("setTag", Object.class);
				setTag.invoke(view, text);
			} catch (Exception e) {
			}
		}
	}

	public void set_focus(int element_id) {
		set_focus(element_id, 0);
	}

	public void set_focus(int element_id, int index) {
		set_focus(edit_text(element_id), 0);
	}

	public void set_focus(EditText t) {
		set_focus(t, 0);
	}

	/**
	 * Focus in touch mode is enabled first, because requestFocus does nothing on a view that can't
	 * take focus in touch mode.
	 */
	public void set_focus(EditText t, int index) {
		if (t != null) {
			t.setFocusableInTouchMode(true);
			t.requestFocus();
		}
	}

	/**
	 * Sets or clears focus, then forces the soft keyboard open for has, or closes it using the
	 * field's window token. mActivity must be set.
	 */
	public void showFocus(EditText et, boolean has) {
		if (et != null) {
			set_focus(et, has);
			InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (et != null && has) {
				imm.showSoftInput(et, InputMethodManager.SHOW_FORCED);
			} else {
				imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Turns both focus flags on or off together; clearing focus as well keeps a view that is no
	 * longer focusable from holding focus.
	 */
	public void set_focus(EditText t, boolean has) {
		if (t != null) {
			t.setFocusable(has);
			t.setFocusableInTouchMode(has);
			if (has) {
				t.requestFocus();
			} else {
				t.clearFocus();
			}
		}
	}


	public void set_image(int element_id, int resource_id) {
		set_image(image_view(element_id), resource_id);
	}

	/**
	 * The resource is decoded through FileUtil.image_bitmap; a null bitmap leaves the image
	 * unchanged.
	 */
	public void set_image(ImageView iv, int resource_id) {
		set_image(iv, FileUtil.image_bitmap(resource_id));
	}

	public void set_image(int element_id, Bitmap bitmap) {
		set_image(image_view(element_id), bitmap);
	}

	public void set_image(ImageView iv, Bitmap bitmap) {
		if (iv != null && bitmap != null) {
			iv.setImageBitmap(bitmap);
		}
	}

	public void set_image(int element_id, String file_url) {
		set_image(image_view(element_id), file_url);
	}

	/**
	 * Loading from a file path or address is handed to FileUtil.image_show.
	 */
	public void set_image(ImageView iv, String file_url) {
		FileUtil.image_show(iv, file_url);
	}

	public void set_background(int element_id, int resource_id) {
		set_background(find(element_id), resource_id);
	}

	/**
	 * setBackgroundResource is called by name through BaseApp.invoke_direct.
	 */
	public void set_background(View view, int resource_id) {
		if (view != null) {
			BaseApp.invoke_direct(view, "setBackgroundResource", resource_id);
		}
	}

	public void onclick(int element_id, Object obj, String method_name) {
		onclick(find(element_id), obj, method_name);
	}

	/**
	 * The target and the method name travel in the listener's params; on click, the named method
	 * is called on obj through BaseApp.invoke_direct.
	 */
	public void onclick(View view, Object obj, String method_name) {
		if (view != null) {
			view.setOnClickListener(new PclickListener(obj, method_name) {
				public void onclick() {
					Object obj = params[0];
					String method_name = (String) params[1];
					BaseApp.invoke_direct(obj, method_name);
				}
			});
		}
	}

	public void onclick(int element_id, View.OnClickListener listener) {
		View view = find(element_id);
		if (view != null) {
			view.setOnClickListener(listener);
		}
	}

	/**
	 * On click, the named method is called on this fragment through MyApp.invoke_direct.
	 */
	public void onclick(int element_id, final String method) {
		View view = find(element_id);
		if (view != null) {
			view.setOnClickListener(new PclickListener() {
				public void onclick() {
					MyApp.invoke_direct(BaseFragment.this, method);
				}
			});
		}
	}

	public void onclick(View view, View.OnClickListener listener) {
		if (view != null) {
			view.setOnClickListener(listener);
		}
	}

	public void onclick(int element_id, Class<?> activity, Json intent) {
		onclick(find(element_id), activity, intent);
	}

	public void onclick(View view, Class<?> activity) {
		onclick(view, activity, new Json());
	}

	/**
	 * The activity class and the extras Json ride in the listener's params and are passed to
	 * start_activity on each click.
	 */
	public void onclick(View view, Class<?> activity, Json intent) {
		if (view != null) {
			view.setOnClickListener(new PclickListener(activity, intent) {
				public void onclick() {
					Class<?> activity = (Class<?>) params[0];
					Json json = (Json) params[1];
					start_activity(activity, json);
				}
			});
		}
	}

	/**
	 * Does nothing while the fragment is not visible, so clicks on a hidden page launch nothing.
	 */
	public void start_activity(Class<?> activity, Boolean is_finish, Json json, String... fields) {
		// This is Fragment's own isVisible(), which is true when the fragment is added, not hidden
		// and its view is shown; it is not the isVisible field.
		if (isVisible()) {
			Intent intent = new Intent(this.context, activity);
			// With no field names, every key of json is copied; each value is put in as a String
			// through json.str.
			if (fields.length == 0) {
				fields = json.key_names();
			}
			for (int i = 0; i < fields.length; i++) {
				intent.putExtra(fields[i], json.str(fields[i]));
			}
			startActivity(intent);
			if (is_finish) {
				mActivity.finish();
			}
		}
	}

	public void start_activity(Class<?> activity, Json json, String... fields) {
		// A null json becomes an empty one, so the launch still happens with no extras.
		json = (json == null ? Json.parse() : json);
		start_activity(activity, false, json);
	}

	public void start_activity(Class<?> activity, Boolean is_finish) {
		start_activity(activity, is_finish, Json.parse());
	}

	public void start_activity(Class<?> activity) {
		start_activity(activity, false, Json.parse());
	}

	public void start_activity(Class<?> activity, String... params) {
		start_activity(activity, false, Json.parse(params));
	}

	/**
	 * Like start_activity, this does nothing when the fragment isn't visible. The request code
	 * comes back to this fragment's onActivityResult.
	 */
	public void start_activity_for_result(Class<?> activity, int request_code, Json data) {
		if (isVisible()) {
			Intent intent = new Intent(this.context, activity);
			if (data != null) {
				data.intent_export(intent);
			}
			startActivityForResult(intent, request_code);
		}
	}

	public void start_activity_for_result(Class<?> activity, int request_code, String... params) {
		start_activity_for_result(activity, request_code, Json.parse(params));
	}

	/**
	 * Builds a result intent carrying data and sets it as RESULT_OK on the host activity, then
	 * optionally finishes it. It does nothing when the fragment isn't visible.
	 */
	public void start_activity_set_result(Boolean is_finish, Json data) {
		if (isVisible()) {
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			if (data != null) {
				data.intent_export(intent);
			}
			mActivity.setResult(Activity.RESULT_OK, intent);
			if (is_finish) {
				mActivity.finish();
			}
		}
	}

	/**
	 * Hides the keyboard for whichever view in the window currently has focus; if no view has
	 * focus, nothing happens.
	 */
	public void hide_key() {
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			View v = mActivity.getWindow().getDecorView().findFocus();
			if (v != null) {
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
	}


	/**
	 * Static, so one dialog is shared by all fragments. Each dialog_create or dialog_loading
	 * stores its dialog here.
	 */
	protected static Pdialog pdialog = null;

	public void dialog_show() {
		if (pdialog != null) {
			hide_key();
			pdialog.show_center(mActivity);
		}
	}

	/**
	 * Closing also clears the reference, so the next dialog_loading builds a new progress dialog.
	 */
	public void dialog_hide() {
		if (pdialog != null) {
			pdialog.close();
			pdialog = null;
		}
	}

	/**
	 * Static back-key counters used by the dialog key listener; each dialog_create with a
	 * back_count above 0 resets them.
	 */
	private static int back_count_all = 0;
	private static int back_count_c = 0;

	public void dialog_create(int id, String title, String body, StringArray items, StringArray btns, boolean isCancel, int back_count, boolean btn_cancel_close, boolean item_chkbox, StringArray item_selected, Json pms) {
		dialog_create(id, title, body, 0, null, items, btns, isCancel, back_count, btn_cancel_close, item_chkbox, item_selected, pms);
	}

	/**
	 * Builds the shared dialog from the layout dialog. It fills an optional title, body, item rows
	 * or a custom scroll view, and buttons, then shows it centred. Clicks are routed to
	 * dialog_item_onclick and dialog_btn_onclick with the dialog id.
	 */
	public void dialog_create(int id, String title, String body, int scroll_height, View scroll_view, StringArray items, StringArray btns, boolean isCancel, int back_count, boolean btn_cancel_close, boolean item_chkbox, StringArray item_selected, Json pms) {
		// Any dialog already held is closed first, so at most one shared dialog is open.
		dialog_hide();
		pdialog = new Pdialog(context, R.style.CustomProgressDialog);
		pdialog.setContentView(R.layout.dialog);
		pdialog.setCancelable(isCancel);
		if (!Str.isEmpty(title)) {
			TextView tv_title = (TextView) pdialog.findViewById(R.id.tv_title);
			tv_title.setText(title);
			tv_title.setVisibility(View.VISIBLE);
		}
		if (!Str.isEmpty(body)) {
			TextView tv_body = (TextView) pdialog.findViewById(R.id.tv_body);
			tv_body.setText(body);
			pdialog.findViewById(R.id.scroll_content).setVisibility(View.VISIBLE);
		}
		if (items != null && items.size() > 0) {
			// Long lists cap the window at 80 percent of the screen height, rounded: with a screen
			// height of 1920, 1536.5 becomes 1536.
			if (items.size() >= 8) {
				WindowManager.LayoutParams attributes = pdialog.getWindow().getAttributes();
				attributes.height = (int) ((MyApp.screen_height * 0.8) + 0.5f);
				pdialog.getWindow().setAttributes(attributes);
			}
			pdialog.findViewById(R.id.scroll_items).setVisibility(View.VISIBLE);
			LinearLayout layout_items = (LinearLayout) pdialog.findViewById(R.id.layout_items);
			for (int i = 0; i < items.size(); i++) {
				View item = MyApp.inflate(R.layout.dialog_item_text_2);
				// Only the first row and the first button get the gray background.
				if (i == 0)
					item.setBackgroundResource(R.drawable.btn_bg_gray);
				((TextView) item.findViewById(R.id.tv_text)).setText(items.get(i));
				if (item_chkbox) {
					PcheckBoxImage chk = (PcheckBoxImage) item.findViewById(R.id.chk_item);
					chk.setVisibility(View.VISIBLE);
					// item_selected holds row indices; a row is checked when its index appears
					// among them.
					if (item_selected != null && item_selected.size() > 0) {
						int[] selected = item_selected.to_int();
						for (int j : selected) {
							if (i == j) {
								chk.check();
								break;
							}
						}
					}
				}
				// The dialog id, row index and pms travel in params. With null pms, the
				// two-argument callback runs, which passes an empty Json on to the three-argument
				// one.
				item.setOnClickListener(new PclickListener(context, id, i, pms) {
					public void onclick() {
						if (params[3] != null)
							dialog_item_onclick((Integer) params[1], (Integer) params[2], (Json) params[3]);
						else
							dialog_item_onclick((Integer) params[1], (Integer) params[2]);
					}
				});
				layout_items.addView(item);
			}
		}
		// A custom view replaces any item rows already added and sets the scroll area to
		// scroll_height pixels.
		if (scroll_view != null) {
			ScrollView sv = (ScrollView) pdialog.findViewById(R.id.scroll_items);
			sv.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams sv_layout = sv.getLayoutParams();
			sv_layout.height = scroll_height;
			sv.setLayoutParams(sv_layout);
			LinearLayout layout_items = (LinearLayout) pdialog.findViewById(R.id.layout_items);
			layout_items.removeAllViews();
			layout_items.addView(scroll_view);
		}
		if (btns != null && btns.size() > 0) {
			LinearLayout layout_btns = (LinearLayout) pdialog.findViewById(R.id.layout_btns);
			View close = pdialog.findViewById(R.id.btn_close);
			close.setVisibility(View.VISIBLE);
			// A single button that belongs to an id -1 dialog, or is the cancel label with
			// btn_cancel_close set, shows only the close view, which hides the dialog.
			if (btns.size() == 1 && 
					(id == -1 || (btn_cancel_close && btns.get(0).equals(MyApp.getResString(R.string.btn_cancel))))
			) {
				close.setOnClickListener(new PclickListener() {
					public void onclick() {
						dialog_hide();
					}
				});
			} else {
				// Otherwise the close view is hidden and one equally weighted button per label
				// fills the row.
				layout_btns.setVisibility(View.VISIBLE);
				close.setVisibility(View.GONE);
				for (int i = 0; i < btns.size(); i++) {
					View item = MyApp.inflate(R.layout.dialog_item_text_1);
					// Weight 1 shares the row width equally among the buttons.
					LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					layout_params.weight = 1;
					item.setLayoutParams(layout_params);
					if (i == 0)
						item.setBackgroundResource(R.drawable.btn_bg_gray);
					((TextView) item.findViewById(R.id.tv_text)).setText(btns.get(i));
					// params[4] is true when this button is the cancel label and btn_cancel_close
					// is set. Such a button, or any button of an id -1 dialog, only hides the
					// dialog. Other buttons call dialog_btn_onclick without hiding it, so the
					// override decides when to close.
					item.setOnClickListener(new PclickListener(context, id, i, pms, btn_cancel_close && btns.get(i).equals(MyApp.getResString(R.string.btn_cancel))) {
						public void onclick() {
							if ((Integer) params[1] == -1 || (Boolean) params[4]) {
								dialog_hide();
							} else {
								if (params[3] != null)
									dialog_btn_onclick((Integer) params[1], (Integer) params[2], (Json) params[3]);
								else
									dialog_btn_onclick((Integer) params[1], (Integer) params[2]);
							}
						}
					});
					layout_btns.addView(item);
				}
			}
		}
		// Example: with back_count 2, the dialog is dismissed on the second back key event that
		// reaches the listener. Both the down and the up event of a press arrive there, and each
		// is counted.
		if (back_count > 0) {
			back_count_all = back_count;
			back_count_c = 0;
			// dismiss the dialog after the back key has been pressed back_count times
			pdialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (++back_count_c >= back_count_all) {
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

	public void dialog_tip(String msg) {
		dialog_tip(MyApp.getResString(R.string.dialog_tip), msg);
	}

	/**
	 * An id -1 dialog with one OK button, which only closes it. It is cancelable, and the first
	 * back event dismisses it.
	 */
	public void dialog_tip(String title, String msg) {
		dialog_create(-1, title, msg, null, StringArray.from_str(MyApp.getResString(R.string.btn_ok)), true, 1, true, false, null, null);
	}

	public void dialog_yes_no(String msg) {
		dialog_yes_no(MyApp.getResString(R.string.dialig_title_question), msg);
	}

	public void dialog_yes_no(String title, String msg) {
		dialog_yes_no(title, msg, StringArray.from_str(MyApp.getResString(R.string.btn_ok_cancel)));
	}

	public void dialog_yes_no(String title, String msg, StringArray btns) {
		dialog_yes_no(0, title, msg, btns, null);
	}

	public void dialog_yes_no(String msg, Json pms) {
		dialog_yes_no(0, msg, pms);
	}

	public void dialog_yes_no(int id, String msg, Json pms) {
		dialog_yes_no(id, MyApp.getResString(R.string.dialig_title_question), msg, StringArray.from_str(MyApp.getResString(R.string.btn_ok_cancel)), pms);
	}

	public void dialog_yes_no(int id, String title, String msg, StringArray btns, Json pms) {
		dialog_yes_no(id, title, msg, btns, 1, pms);
	}

	public void dialog_yes_no(String msg, int back_count) {
		dialog_yes_no(0, msg, back_count);
	}

	public void dialog_yes_no(int id, String msg, int back_count) {
		dialog_yes_no(id, MyApp.getResString(R.string.dialig_title_question), msg, StringArray.from_str(MyApp.getResString(R.string.btn_ok_cancel)), back_count, new Json());
	}

	/**
	 * setCancelable is false, so back closes it only through the back_count listener. Buttons
	 * other than a cancel label call dialog_btn_onclick with the id and the button index.
	 */
	public void dialog_yes_no(int id, String title, String msg, StringArray btns, int back_count, Json pms) {
		dialog_create(id, title, msg, null, btns, false, back_count, true, false, null, pms);
	}

	public void dialog_item(StringArray items) {
		dialog_item(items, null);
	}

	public void dialog_item(StringArray items, Json pms) {
		dialog_item(0, items, pms);
	}

	public void dialog_item(int id, StringArray items, Json pms) {
		dialog_item(id, MyApp.getResString(R.string.dialog_title_please_select), items, false, null, pms);
	}

	public void dialog_item(int id, String title, StringArray items, boolean item_chkbox, StringArray item_selected, Json pms) {
		dialog_item(id, title, items, StringArray.from_str(MyApp.getResString(R.string.btn_cancel)), item_chkbox, item_selected, pms);
	}

	/**
	 * Not cancelable. A single cancel button closes it because btn_cancel_close is passed as true.
	 */
	public void dialog_item(int id, String title, StringArray items, StringArray btns, boolean item_chkbox, StringArray item_selected, Json pms) {
		// Not cancelable. A single cancel button closes it because btn_cancel_close is passed as
		// true.
		dialog_create(id, title, null, items, btns, false, 1, true, item_chkbox, item_selected, pms);
	}

	/**
	 * Hook for buttons. t is the dialog id passed to dialog_create, and item is the button index
	 * counted from 0.
	 */
	public void dialog_btn_onclick(int t, int item) {
		dialog_btn_onclick(t, item, new Json());
	}

	public void dialog_btn_onclick(final int t, final int item, Json json) {

	}

	/**
	 * Hook for list rows. t is the dialog id, and item is the row index counted from 0.
	 */
	public void dialog_item_onclick(int t, int item) {
		dialog_item_onclick(t, item, new Json());
	}

	public void dialog_item_onclick(final int t, final int item, Json json) {

	}

	public void dialog_loading() {
		dialog_loading(MyApp.getResString(R.string.dialog_loading), true);
	}

	public void dialog_loading(String msg) {
		dialog_loading(msg, true);
	}

	/**
	 * If a dialog is already held, that dialog is shown again and no progress dialog is created.
	 * If showing fails, the dialog is closed and cleared.
	 */
	public void dialog_loading(String msg, boolean isCancel) {
		if (pdialog == null) {
			pdialog = Pdialog.create_progress(context, msg, isCancel);
		}
		try {
			pdialog.show();
		} catch (Exception e) {
			dialog_hide();
		}
	}

	/**
	 * Does nothing when the view is null or the address is empty. The same resource is shown while
	 * loading and on failure.
	 */
	public void showImage(int resource_id, String url, ImageView image) {
		if (image == null || Str.isEmpty(url)) {
			return;
		}
		// RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888 and has no alpha, so
		// transparent parts of an image are lost.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(resource_id) // 设置图片在下载期间显示的图片
				.showImageOnFail(resource_id) // 设置图片Uri为空或是错误的时候显示的图片
				.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
				.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565) // 这里是设置使用的图片解码类型
				.build();
		MyApp.getImageLoader(context).displayImage(url, image, options);
	}

	/**
	 * Same as showImage, but the image is drawn with corners rounded by roundPixels.
	 */
	public void showImage(int resource_id, String url, ImageView image, int roundPixels) {
		if (image == null || Str.isEmpty(url)) {
			return;
		}
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(resource_id) // 设置图片在下载期间显示的图片
				.showImageOnFail(resource_id) // 设置图片Uri为空或是错误的时候显示的图片
				.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
				.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
				.imageScaleType(ImageScaleType.EXACTLY)
				.displayer(new RoundedBitmapDisplayer(roundPixels))// 设置成圆角图片
				.bitmapConfig(Bitmap.Config.RGB_565) // 这里是设置使用的图片解码类型
				.build();
		ImageLoader imageLoader = MyApp.getImageLoader(context);
		imageLoader.displayImage(url, image, options);
	}

	/**
	 * Clears the memory and disk caches of the shared ImageLoader instance, which affects images
	 * on every screen.
	 */
	public void clearImage() {
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.clearMemoryCache();
		imageLoader.clearDiskCache();
	}


	public void ondestroy() {

	}

	/**
	 * Hides the shared dialog, cancels every tracked task with interruption so that no
	 * onPostExecute reaches a destroyed fragment, then runs the ondestroy hook.
	 */
	public void onDestroy() {
		super.onDestroy();
		dialog_hide();
		if (mTaskList.size() > 0) {
			for (get_server_data_task task : mTaskList) {
				task.cancel(true);
			}
			mTaskList.clear();
		}
		ondestroy();
	}

	/**
	 * Hold the runnable and handler of the latest lookNums call.
	 */
	public Prunnable lookNumsRunnable;
	public Handler lookNumsHandler;


	/**
	 * Shows the loading dialog and fetches a list of numbers on a new background thread. It then
	 * builds a grid of number cells with luck_num in red and shows it in a separate dialog titled
	 * title, or toasts the server message on failure.
	 */
	public void lookNums(final String url, final String title, final String luck_num, final String childTitle) {
		dialog_loading();
		HandlerThread thread = new HandlerThread("lookNumsThread");
		thread.start();
		lookNumsRunnable = new Prunnable(url, title, luck_num, childTitle) {
			@Override
			public void run() {
				// This runs on the HandlerThread, so the network call doesn't block the UI; views
				// are only built here and are shown later through the UI handler.
				Json json = Json.parse(MyApp.http_get(params[0] + ""));
				if (json.num("code") == 0) {
					// Cells per row: with a screen 1080 pixels wide and dip2pix(80) = 240,
					// dip2pix(70) = 210, (1080 − 240) / 210 = 4.
					int row_num = (MyApp.screen_width - MyApp.dip2pix(80)) / MyApp.dip2pix(70);
					LinearLayout layout_luck_num = createLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.VERTICAL);
					Object[] objs = json.arr("data");
					if (objs.length > 0) {
						ArrayList<View> views = new ArrayList<>();

						LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						layout_params.setMargins(0, 0, 0, 0);
						layout_params.weight = 1;

						// Compared as text with each number's toString, so the lucky number must
						// be formatted the same way as the server's values.
						String luck_num = (String) params[2];

						// 生成号码视图，幸运号码标红
						for (Object item : objs) {
							View view = MyApp.inflate(R.layout.app_list_text_tip_head);
							view.setLayoutParams(layout_params);
							TextView tv = (TextView) view.findViewById(R.id.tip);
							tv.setText(item + "");
							tv.setBackgroundResource(R.drawable.shape_rect);
							if (luck_num.equals(item.toString())) {
								tv.setTextColor(Color.RED);
							}
							views.add(view);
						}
						// Cells are packed into horizontal rows of row_num. With 10 numbers and
						// row_num 4, two full rows are added inside the loop, and the last row of
						// 2 is added after it.
						if (views.size() > 0) {
							int ico_num = 0;
							LinearLayout lay = null;
							boolean is_add_view = false;
							for (int i = 0; i < views.size(); i++) {
								if (ico_num % row_num == 0) {
									lay = createLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.HORIZONTAL);
									is_add_view = false;
								}
								lay.addView(views.get(i));
								if (++ico_num == row_num) {
									ico_num = 0;
									layout_luck_num.addView(lay);
									is_add_view = true;
								}
							}
							// A partial last row is padded with empty views of the same weight, so
							// its cells keep the width of full rows: 2 cells plus 2 blanks.
							if (!is_add_view) {
								// pad the last row with empty views so items keep their width
								for (int i = 0; i < (row_num - ico_num); i++) {
									View view = new View(context);
									view.setLayoutParams(layout_params);
									lay.addView(view);
								}
								layout_luck_num.addView(lay);
							}
						}
					}
					// The title, count, grid and sub-title are passed to the UI thread in params,
					// and the dialog is created there.
					MyApp.ui_handler.post(new Prunnable(params[1], objs.length, layout_luck_num, params[3]) {
						public void run() {
							dialog_hide();
							// Kept in a local variable, not in the shared pdialog, so dialog_hide
							// and onDestroy don't close it; only its OK button or the dialog's own
							// handling does.
							final Pdialog pdialog_lucknum = Pdialog.create_dialog(context
									, 0, params[0] + "", ""
									, 0.5f, (View) params[2]
									, StringArray.from_str(MyApp.getResString(R.string.btn_ok))
									, false, 1, true, true, null, new Json());
							// 处理查看号码对话框
							ViewGroup btns = (ViewGroup) pdialog_lucknum.findViewById(R.id.layout_btns);
							// With exactly one button, that button's background is removed and its
							// click dismisses this dialog.
							if (btns != null && btns.getChildCount() == 1) {
								btns.setBackgroundDrawable(null);
								ViewGroup okBtn = (ViewGroup) btns.getChildAt(0);
								okBtn.setOnClickListener(new PclickListener(pdialog_lucknum) {
									@Override
									public void onclick() {
										((Pdialog) params[0]).dismiss();
									}
								});
							}

							// params[3] + "" turns a null sub-title into the text null, which is
							// not empty, so a sub-title should be passed as an empty string
							// instead.
							String childTitle = params[3] + "";
							if (!Str.isEmpty(childTitle)) {
								View title = pdialog_lucknum.findViewById(R.id.tv_title);
								title.setBackgroundDrawable(null);

								TextView tvChildTitle = (TextView) pdialog_lucknum.findViewById(R.id.tv_child_title);
								tvChildTitle.setVisibility(View.VISIBLE);
								tvChildTitle.setText(childTitle);
							}
							pdialog_lucknum.show_center(mActivity);
						}
					});
				} else {
					// The server's msg is shown when present, otherwise the get_data_error string.
					MyApp.ui_handler.post(new Prunnable(json.str("msg", MyApp.getResString(R.string.get_data_error))) {
						public void run() {
							dialog_hide();
							MyApp.toast(params[0] + "");
						}
					});
				}
			}
		};
		if (lookNumsHandler != null) {
			lookNumsHandler.removeCallbacks(lookNumsRunnable);
		}
		lookNumsHandler = new Handler(thread.getLooper());
		lookNumsHandler.post(lookNumsRunnable);
		// quitSafely lets messages already queued, including the runnable just posted, finish
		// before the looper stops, so each call's thread ends after its single request.
		thread.quitSafely();
	}

	/**
	 * Builds a LinearLayout on the host activity with the given size and orientation, used for the
	 * grid's outer column and its rows.
	 */
	public LinearLayout createLayout(int width, int height, int iOrientation) {
		LinearLayout lay = new LinearLayout(mActivity);
		lay.setLayoutParams(new ViewGroup.LayoutParams(width, height));
		lay.setOrientation(iOrientation);
		return lay;
	}

	private String stat_name = "";

	public void set_stat_name(String name) {
		stat_name = name;
	}

	/**
	 * Page name for analytics. It falls back to the current text of the view with id title when no
	 * name was set.
	 */
	public String get_stat_name() {
		return Str.isEmpty(stat_name) ? get_text(R.id.title) : stat_name;
	}

	/**
	 * onPageStart and onPageEnd each read the name again, so they report the same page only if the
	 * title text hasn't changed in between.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(get_stat_name());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(get_stat_name());
	}
}
