/*
 * Check box image that uses this app's own drawables for its checked and unchecked states. The
 * constructors only chain to CheckBoxImage, and into() fills in the two image resources.
 */
package net.us.goldrushgo.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.rentenix.widget.CheckBoxImage;

import net.us.goldrushgo.R;

public class PcheckBoxImage extends CheckBoxImage
{
	public PcheckBoxImage(Context context)
	{
		this(context, null);
	}

	public PcheckBoxImage(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public PcheckBoxImage(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public void into()
	{
		check_box_image_checked   = R.drawable.checkbox_checked;
		check_box_image_unchecked = R.drawable.checkbox_unchecked;
	}
}
