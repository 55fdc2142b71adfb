package net.us.goldrushgo.widget;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.rentenix.Str;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.MyApp;

/**
 * A quantity field between a minus (R.id.btn_sub) and a plus (R.id.btn_add) button. By default the
 * buttons step by one, never below 1; callers may set their own click listeners on them.
 */
public class AddAndSubView extends LinearLayout implements View.OnClickListener {
	public Button subButton;
	public EditText editText;
	public Button addButton;
	public OnNumChangeListener onNumChangeListener;

	public interface OnNumChangeListener {
		void onNumChange(View view, int num);
	}

	public AddAndSubView(Context context) {
		this(context, null);
	}

	public AddAndSubView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		subButton = new Button(context);
		subButton.setId(R.id.btn_sub);
		subButton.setText("-");
		editText = new EditText(context);
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		editText.setGravity(Gravity.CENTER);
		editText.setSingleLine(true);
		editText.setMinWidth(MyApp.dip2pix(50));
		editText.setText("1");
		editText.setTextColor(MyApp.color(R.color.text));
		addButton = new Button(context);
		addButton.setId(R.id.btn_add);
		addButton.setText("+");
		addView(subButton, new LayoutParams(MyApp.dip2pix(40), LayoutParams.WRAP_CONTENT));
		addView(editText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(addButton, new LayoutParams(MyApp.dip2pix(40), LayoutParams.WRAP_CONTENT));
		subButton.setOnClickListener(this);
		addButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int num = Str.to_i(editText.getText().toString()) + (v == addButton ? 1 : -1);
		if (num < 1)
			num = 1;
		editText.setText("" + num);
		editText.setSelection(editText.getText().length());
		if (onNumChangeListener != null)
			onNumChangeListener.onNumChange(this, num);
	}
}
