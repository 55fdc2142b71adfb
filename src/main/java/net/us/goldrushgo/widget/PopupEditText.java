/*
 * Extends EditText with a PopupWindow created in every constructor through init, whose content
 * view is given by setup and which showPopup places as a dropdown below the field.
 */
package net.us.goldrushgo.widget;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import net.us.goldrushgo.common.MyApp;

public class PopupEditText extends EditText {
	private PopupWindow popupWindow;
	private View contentView;
	private OnTextChangeListener listener;

	public PopupEditText(Context context) {
		this(context, null);
	}

	public PopupEditText(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PopupEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		popupWindow = new PopupWindow(getContext());
	}

	private void hide() {
		popupWindow.dismiss();
	}

	private void showPopup(Editable editable) {
		// Shows contentView below the field, 10dp in, as wide as the field and 150dp tall. setup()
		// must run first.
		if (!popupWindow.isShowing())
			popupWindow.showAsDropDown(this);
		popupWindow.update(this, MyApp.dip2pix(10), MyApp.dip2pix(10),getWidth(), MyApp.dip2pix(150));
		
	}

	/**
	 * Rejects a null view with IllegalArgumentException; otherwise the view becomes the popup's
	 * content and is kept in contentView.
	 */
	public void setup(View contentView) {
		if (contentView == null) {
			throw new IllegalArgumentException("contentView has null");
		}
		this.contentView = contentView;
		popupWindow.setContentView(contentView);

	}

	public void setOnTextChangeListener(OnTextChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Callback that receives the text as a String; setOnTextChangeListener only stores it.
	 */
	public interface OnTextChangeListener {
		void onChanged(String editable);
	}
}
