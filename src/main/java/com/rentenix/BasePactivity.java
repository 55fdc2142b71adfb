/*
 * Base for activities. It copies the launching intent's extras into the intent Json on create and
 * again on every start. It then calls the onstart hook unless onstart_no_call is set, and finishes
 * at once when BaseApp.isProgramExit is set. Lifecycle callbacks are forwarded to overridable
 * hooks. The remaining helpers find views and show or hide them, read and set text by reflection,
 * bind clicks and text changes to methods named by string through BaseApp.invoke_direct, and start
 * activities with Json data sent as String extras.
 */
package com.rentenix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;

import net.us.goldrushgo.R;

/**
 * Activity base with the view, click, text and navigation helpers; launch extras are kept in intent.
 */
public abstract class BasePactivity extends Activity
{
	/**
	 * This activity itself; onclick by method name uses it as the default target.
	 */
	protected final Context context = this;
	protected final Json intent = new Json();
	protected BaseListAdapter adaptor = null;
	/**
	 * When set before onStart runs, the onstart hook is skipped.
	 */
	protected boolean onstart_no_call = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		fill_intent();
	}

	private void fill_intent()
	{
		// Cleared first so keys from an earlier intent don't linger after a refill.
		intent.clear();
		Intent launch_intent = getIntent();
		Bundle bundle = (launch_intent == null) ? null : launch_intent.getExtras();
		if (bundle != null)
		{
			for (String key : bundle.keySet())
			{
				// Values keep their bundle types; a null value removes the key instead of storing
				// it.
				intent.set(key, bundle.get(key));
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if (BaseApp.isProgramExit)
		{
			finish();
			return;
		}
		// Refilled on each start, so the current getIntent() extras are in place before onstart
		// runs.
		fill_intent();
		if (!onstart_no_call)
		{
			onstart();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		log("" + requestCode + " | " + resultCode);
		// onresult sees every result, cancelled ones included, while on_activity_result sees only
		// RESULT_OK.
		onresult(requestCode, data);
		if (resultCode == RESULT_OK)
		{
			on_activity_result(requestCode, data);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		ondestroy();
	}

	public void onstart()
	{
	}

	public void onresult(int requestCode, Intent data)
	{
	}

	public void on_activity_result(int requestCode, Intent data)
	{
	}

	public void ondestroy()
	{
	}

	public void layout(int layout_resource_id)
	{
		setContentView(layout_resource_id);
	}

	public View find(int element_id)
	{
		return findViewById(element_id);
	}

	public TextView text_view(int resource_id)
	{
		return (TextView) find(resource_id);
	}

	public ImageView image_view(int resource_id)
	{
		return (ImageView) find(resource_id);
	}

	public EditText edit_text(int resource_id)
	{
		return (EditText) find(resource_id);
	}

	public LinearLayout linear_layout(int resource_id)
	{
		return (LinearLayout) find(resource_id);
	}

	public void show(View v)
	{
		if (v != null)
			v.setVisibility(View.VISIBLE);
	}

	public void show(int element_id)
	{
		show(find(element_id));
	}

	public void hide(View v)
	{
		if (v != null)
			v.setVisibility(View.GONE);
	}

	public void hide(int element_id)
	{
		hide(find(element_id));
	}

	public void invisible(View v)
	{
		if (v != null)
			v.setVisibility(View.INVISIBLE);
	}

	public void invisible(int element_id)
	{
		invisible(find(element_id));
	}

	public String get_text(int element_id)
	{
		return get_text(find(element_id));
	}

	/**
	 * Any view with a public getText() works; the text is trimmed, and "" is returned on failure.
	 */
	public String get_text(View view)
	{
		try
		{
			// The lookup is by reflection, so any view class with getText works; a null view, a
			// missing method or a null text all throw and give "".
			Method method = view.getClass().getMethod("getText");
			return method.invoke(view).toString().trim();
		}
		catch (Exception e)
		{
			return "";
		}
	}

	public void set_text(int element_id, String text)
	{
		set_text(find(element_id), text);
	}

	public void set_text(View v, String text)
	{
		if (v != null)
		{
			try
			{
				// Only a setText(CharSequence) method is matched; a view without one is left as it
				// is, with no error.
				Method method = v.getClass().getMethod("setText", CharSequence.class);
				method.invoke(v, text);
			}
			catch (Exception e)
			{
			}
		}
	}

	public void set_focus(int element_id)
	{
		EditText t = edit_text(element_id);
		if (t != null)
		{
			t.setFocusableInTouchMode(true);
			t.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.showSoftInput(t, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	public void set_image(int element_id, int resource_id)
	{
		ImageView image = image_view(element_id);
		if (image != null)
			image.setImageResource(resource_id);
	}

	public void set_background(int element_id, int resource_id)
	{
		set_background(find(element_id), resource_id);
	}

	public void set_background(View view, int resource_id)
	{
		// setBackgroundResource is called by name through BaseApp.invoke_direct.
		if (view != null)
			BaseApp.invoke_direct(view, "setBackgroundResource", resource_id);
	}

	/**
	 * Inflates into the container and returns the container (LayoutInflater attaches the view).
	 */
	public View inflate(int layout_id, int container_id)
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// If the container id is not found, the root is null and LayoutInflater returns the
		// inflated view itself, unattached.
		return inflater.inflate(layout_id, (ViewGroup) find(container_id));
	}

	public LinearLayout createLayout(int width, int height, int orientation)
	{
		LinearLayout lay = new LinearLayout(this);
		lay.setLayoutParams(new ViewGroup.LayoutParams(width, height));
		lay.setOrientation(orientation);
		return lay;
	}

	public void show_key_delayed()
	{
		// Toggles the keyboard one second later on BaseApp.ui_handler, after the new layout has
		// had time to settle.
		BaseApp.ui_handler.postDelayed(new Runnable()
		{
			public void run()
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 1000);
	}

	public void hide_key()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		View v = getWindow().getDecorView().findFocus();
		// With no focused view there is no window token, so nothing is hidden.
		if (imm != null && imm.isActive() && v != null)
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public void onclick(int element_id, View.OnClickListener listener)
	{
		onclick(find(element_id), listener);
	}

	public void onclick(View v, View.OnClickListener listener)
	{
		if (v != null && listener != null)
			v.setOnClickListener(listener);
	}

	/**
	 * The method is looked up on this activity when the view is clicked.
	 */
	public void onclick(int element_id, String method_name, Object... pms)
	{
		onclick(element_id, context, method_name, pms);
	}

	public void onclick(int element_id, Object obj, String method_name, Object... pms)
	{
		onclick(find(element_id), obj, method_name, pms);
	}

	public void onclick(View view, Object obj, String method_name, Object... pms)
	{
		if (view != null)
		{
			// The keyboard is hidden when the listener is bound, not when the view is clicked.
			hide_key();
			view.setOnClickListener(new PclickListener(obj, method_name, pms)
			{
				@Override
				public void onclick()
				{
					// params holds the PclickListener constructor arguments in order: the target,
					// the method name and the argument array.
					BaseApp.invoke_direct(params[0], (String) params[1], (Object[]) params[2]);
				}
			});
		}
	}

	public void onclick(int element_id, Class<?> activity, Json json)
	{
		View view = find(element_id);
		if (view != null)
		{
			hide_key();
			view.setOnClickListener(new PclickListener(activity, json)
			{
				@Override
				public void onclick()
				{
					// The Json is read at click time, so later changes to it are the ones sent.
					start_activity((Class<?>) params[0], (Json) params[1]);
				}
			});
		}
	}

	public void on_text_changed(EditText view, Object obj, String method_name, Object... params)
	{
		on_text_changed(true, view, obj, method_name, params);
	}

	public void on_text_changed(Boolean is_click, int element_id, Object obj, String method_name, Object... params)
	{
		on_text_changed(is_click, edit_text(element_id), obj, method_name, params);
	}

	/**
	 * Every text change (and a click, if is_click) calls obj.method_name(params) with the fixed params.
	 */
	public void on_text_changed(Boolean is_click, EditText view, Object obj, String method_name, Object... params)
	{
		if (view == null)
			return;
		// With is_click, the same method is also bound as the click listener, which also hides the
		// keyboard.
		if (is_click)
			onclick(view, obj, method_name, params);
		view.addTextChangedListener(new PtextWatcher(obj, method_name, params)
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Only the stored target, name and arguments are used; the changed text itself is
				// not passed on.
				BaseApp.invoke_direct(this.params[0], (String) this.params[1], (Object[]) this.params[2]);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
	}

	/**
	 * Sends the given fields of json (all keys if none) as String extras.
	 */
	public void start_activity(Class<?> activity, Boolean is_finish, Json json, String... fields)
	{
		Intent it = new Intent(this, activity);
		if (json == null)
			json = new Json();
		if (fields == null || fields.length == 0)
			fields = json.key_names();
		for (String field : fields)
		{
			// Each value goes as its string form; a field missing from json is sent as "".
			it.putExtra(field, json.str(field));
		}
		startActivity(it);
		if (is_finish)
			finish();
	}

	public void start_activity(Class<?> activity, Json json, String... fields)
	{
		start_activity(activity, false, json, fields);
	}

	public void start_activity(Class<?> activity, Boolean is_finish)
	{
		start_activity(activity, is_finish, new Json());
	}

	public void start_activity(Class<?> activity)
	{
		start_activity(activity, false, new Json());
	}

	public void start_activity_for_result(Class<?> activity, int request_code, Json data)
	{
		Intent it = new Intent(this, activity);
		// intent_export adds every key as a String extra.
		if (data != null)
			data.intent_export(it);
		startActivityForResult(it, request_code);
	}

	public void start_activity_for_result(Class<?> activity, int request_code, String... params)
	{
		// Each param is a "key:value" pair or JSON object text, merged into one Json; for example,
		// ("id:7", "name:a") gives the extras id="7" and name="a".
		start_activity_for_result(activity, request_code, Json.parse(params));
	}

	/**
	 * Always RESULT_OK, with data exported into an ACTION_PICK intent.
	 */
	public void start_activity_set_result(Boolean is_finish, Json data)
	{
		// With null data the result intent carries no extras.
		Intent it = new Intent(Intent.ACTION_PICK, null);
		if (data != null)
			data.intent_export(it);
		setResult(RESULT_OK, it);
		if (is_finish)
			finish();
	}

	public void log(Object obj)
	{
		// The tag names the concrete activity class, so log lines show which screen wrote them.
		log("act_" + getClass().getName(), "" + obj);
	}

	public void log(String tag, String msg)
	{
		BaseApp.log(tag, "" + msg);
	}

	/**
	 * An empty message becomes appear_error, or network_not_open when there is no network.
	 */
	public String err(String str)
	{
		if (Str.isEmpty(str))
			str = getString(SysAction.networkAvailable(context) ? R.string.appear_error : R.string.network_not_open);
		return str;
	}
}
