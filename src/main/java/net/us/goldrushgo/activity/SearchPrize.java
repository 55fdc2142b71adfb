/*
 * Lets the user search prizes by keyword and keeps a most-recent-first search history in the app
 * cache under "search_logs". create wires the keyboard search action, the text watcher, the clear
 * button and the title button. onstart rebuilds the history as clickable tags from the cache.
 * search records the keyword and opens the prize list with a "search:" query before finishing, and
 * a history tag opens the same list for its own keyword.
 */
package net.us.goldrushgo.activity;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.rentenix.PclickListener;
import com.rentenix.Str;
import com.rentenix.StringArray;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.BaseActivity;
import net.us.goldrushgo.common.ConstData;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.widget.FixGridLayout;

public class SearchPrize extends BaseActivity {
	static String CURR_TITLE="";
	FixGridLayout search_logs;
	EditText et;
	StringArray sa=new StringArray();
	{ et=null; }
	public void create() {
		layout(R.layout.search);
		CURR_TITLE=MyApp.getResString(R.string.search);
		search_logs=(FixGridLayout)find(R.id.search_logs);

		et=edit_text(R.id.et_search_key);

		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				  boolean handled=false;
				  // Only the keyboard's search action is handled, and other actions return false
				  // so they get default handling; empty input shows a prompt instead of searching.
				  if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				  	String txt=et.getText().toString();
				  	if (Str.isEmpty(txt)) {
				  		MyApp.toast(MyApp.getResString(R.string.please_input_keyword));
				  	} else {
					    search();
					    handled = true;
				  	}
				  }
				  return handled;
			}
		});
		on_text_changed(et,this,"search_input");
		onclick(R.id.btn_clear_logs,new PclickListener() {
			public void onclick() {
				// Clearing empties both the cached string and the in-memory list, so the next
				// search starts a fresh history.
				MyApp.set_cache("search_logs","");
				sa=new StringArray();
				MyApp.toast(MyApp.getResString(R.string.search_history_clear_success));
				hide(R.id.search_mains);
			}
		});

		onclick(R.id.action_title,"search");
	}
	/**
	 * The title button doubles as cancel: with empty text it reads cancel, and search() then just
	 * finishes the activity.
	 */
	public void search_input() {
		String txt=et.getText().toString();
		if (Str.isEmpty(txt))
			set_text(R.id.action_title,MyApp.getResString(R.string.btn_cancel));
		else
			set_text(R.id.action_title,MyApp.getResString(R.string.search));
	}
	public void onstart() {
		onstart_no_call=true;
		String str=MyApp.get_cache("search_logs");
		if (!Str.isEmpty(str)) {
			show(R.id.search_mains);
			sa=StringArray.from_str(str);
			for (String s : sa) {
				View view=MyApp.inflate(R.layout.search_tag_item);
				set_text(view.findViewById(R.id.tv_tag),s);
				// The keyword rides in the listener's params so each tag opens its own "search:"
				// query.
				onclick(view,new PclickListener(s) { public void onclick() {
					ConstData.prize_list(context, MyApp.getResString(R.string.prize_search),"search:"+params[0]);
					finish();
				} });
				search_logs.addView(view);
			}
		}
		show_key_delayed();
	}
	public void search() {
		String txt=et.getText().toString();
		if (Str.isEmpty(txt))
			finish();
		else {
			hide_key();
			// Removing before inserting at index 0 keeps each keyword once and moves a repeat to
			// the front, e.g. history [b, a] plus "a" becomes [a, b].
			sa.remove(txt);
			sa.add(0,txt);
			MyApp.set_cache("search_logs",sa.to_str());
			ConstData.prize_list(context, MyApp.getResString(R.string.prize_search),"search:"+txt);
			finish();
		}
	}
}
