/*
 * Draws a dashed straight line across a view: along the top edge when horizontal, or along the
 * left edge when the dashVertical attribute is true. The line uses the dashColor attribute's
 * color, which is black by default. The constructor sets up the paint and the dash pattern, and
 * onDraw rebuilds the path, stroke and effect on every draw, so a call to set_line shows at the
 * next redraw.
 */
package net.us.goldrushgo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.view.View;

import com.rentenix.BaseApp;

import net.us.goldrushgo.R;

public class DashedLine extends View
{
	private Paint  paint   = null;
	private Path   path    = null;
	private PathEffect pe  = null;
	private boolean is_vertical = false; // 默认是横向的
	/**
	 * The dash pattern is the drawn length followed by the gap length, in pixels, and each starts
	 * at 2 dp.
	 */
	float [] intervals;

	public DashedLine(Context context)
	{
		this(context, null);
	}

	public DashedLine(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.dashedline);
		is_vertical = ta.getBoolean(R.styleable.dashedline_dashVertical, false);
		int line_color = ta.getColor(R.styleable.dashedline_dashColor, 0xFF000000);
		ta.recycle();

		paint = new Paint();
		path  = new Path();

		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(line_color);
		paint.setAntiAlias(true);

		int px = BaseApp.dip2pix(2);
		paint.setStrokeWidth(px);
		intervals = new float[]{ px, px};
		pe = new DashPathEffect(intervals, BaseApp.dip2pix(1));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// The line runs along the top edge when horizontal and along the left edge when vertical.
		// Each draw starts the path anew, at the view's present size.
		path.reset();
		path.moveTo(0, 0);

		float stroke_width;
		if(is_vertical) // 是纵向的，那么线宽是控件的宽度，线结束点是控件的下边
		{
			stroke_width = getMeasuredWidth();
			path.lineTo(0, getMeasuredHeight());
		}
		else // 不是纵向，就是横向，那么线宽是控件的高度，线结束点是控件的右边
		{
			stroke_width = getMeasuredHeight();
			path.lineTo(getMeasuredWidth(), 0);
		}
		// The stroke is as thick as the view is across the line; for example, a 6 px tall
		// horizontal view gives a 6 px stroke, and anything under 1 px falls back to 2 dp.
		if(stroke_width < 1) stroke_width = BaseApp.dip2pix(2);

		paint.setStrokeWidth(stroke_width);
		// A new effect is built from the current intervals so that values changed by set_line are
		// used.
		pe = new DashPathEffect(intervals, BaseApp.dip2pix(1));
		paint.setPathEffect(pe);
		canvas.drawPath(path, paint);
	}

	public void set_line(float solid_line, float dotted_line)
	{
		intervals[0] = solid_line;
		intervals[1] = dotted_line;
	}
}
