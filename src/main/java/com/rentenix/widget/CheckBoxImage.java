/*
 * ImageView that holds a checked flag and shows one of two drawable ids set by a subclass override
 * of into(); check, uncheck and toggle change the flag and redisplay.
 */
package com.rentenix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView showing one of two drawables, set by a subclass in into(), for a checked state.
 */
public class CheckBoxImage extends ImageView
{
	protected int check_box_image_checked = 0;
	protected int check_box_image_unchecked = 0;
	private boolean is_checked = false;

	public CheckBoxImage(Context context)
	{
		this(context, null);
	}

	public CheckBoxImage(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public CheckBoxImage(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// into() has to run before update() so the ids are set when the unchecked image is first
		// shown.
		into();
		update();
	}

	/**
	 * Sets check_box_image_checked and check_box_image_unchecked.
	 */
	public void into()
	{
	}

	private void update()
	{
		int id = is_checked ? check_box_image_checked : check_box_image_unchecked;
		// An id of 0 leaves the current image, so nothing changes until into() has set ids.
		if (id != 0)
			setImageResource(id);
	}

	public void check()
	{
		is_checked = true;
		update();
	}

	public void uncheck()
	{
		is_checked = false;
		update();
	}

	public void toggle()
	{
		is_checked = !is_checked;
		update();
	}

	public boolean checked()
	{
		return is_checked;
	}
}
