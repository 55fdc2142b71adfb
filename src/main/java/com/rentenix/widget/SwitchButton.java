package com.rentenix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * Sliding switch: a checkable CheckBox whose five drawables a subclass names in into().
 */
public class SwitchButton extends CheckBox
{
	protected int switch_button_bottom = 0;
	protected int switch_button_pressed = 0;
	protected int switch_button_unpressed = 0;
	protected int switch_button_frame = 0;
	protected int switch_button_mask = 0;

	public SwitchButton(Context context)
	{
		this(context, null);
	}

	public SwitchButton(Context context, AttributeSet attrs)
	{
		this(context, attrs, android.R.attr.checkboxStyle);
	}

	public SwitchButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		into();
	}

	/**
	 * Sets the five switch_button_* drawable ids.
	 */
	public void into()
	{
	}
}
