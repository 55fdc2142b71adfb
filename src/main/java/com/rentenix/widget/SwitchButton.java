package com.rentenix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * Sliding switch: a checkable CheckBox drawn from the five drawables a subclass sets in into().
 * The bottom slides under the mask, the knob sits right when checked.
 */
public class SwitchButton extends CheckBox
{
	protected int switch_button_bottom = 0;
	protected int switch_button_pressed = 0;
	protected int switch_button_unpressed = 0;
	protected int switch_button_frame = 0;
	protected int switch_button_mask = 0;
	private Drawable bottom, pressed, unpressed, frame, mask;
	private final Paint mask_paint = new Paint();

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
		bottom = drawable(switch_button_bottom);
		pressed = drawable(switch_button_pressed);
		unpressed = drawable(switch_button_unpressed);
		frame = drawable(switch_button_frame);
		mask = drawable(switch_button_mask);
		mask_paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	}

	/**
	 * Sets the five switch_button_* drawable ids.
	 */
	public void into()
	{
	}

	private Drawable drawable(int id)
	{
		return id == 0 ? null : getResources().getDrawable(id);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (mask == null || mask.getIntrinsicWidth() <= 0 || mask.getIntrinsicHeight() <= 0)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		setMeasuredDimension(resolveSize(mask.getIntrinsicWidth(), widthMeasureSpec),
				resolveSize(mask.getIntrinsicHeight(), heightMeasureSpec));
	}

	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int w = getWidth(), h = getHeight();
		Drawable knob = isPressed() && pressed != null ? pressed : unpressed;
		int kw = (knob != null && knob.getIntrinsicWidth() > 0) ? Math.min(knob.getIntrinsicWidth(), w) : h;
		int x = isChecked() ? w - kw : 0;
		int layer = canvas.saveLayer(0, 0, w, h, null);
		if (bottom != null)
		{
			int bw = 2 * w - kw;
			int left = x + kw / 2 - bw / 2;
			bottom.setBounds(left, 0, left + bw, h);
			bottom.draw(canvas);
		}
		if (mask != null)
		{
			canvas.saveLayer(0, 0, w, h, mask_paint);
			mask.setBounds(0, 0, w, h);
			mask.draw(canvas);
			canvas.restore();
		}
		if (frame != null)
		{
			frame.setBounds(0, 0, w, h);
			frame.draw(canvas);
		}
		if (knob != null)
		{
			knob.setBounds(x, 0, x + kw, h);
			knob.draw(canvas);
		}
		canvas.restoreToCount(layer);
	}
}
