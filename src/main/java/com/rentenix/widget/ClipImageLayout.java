/*
 * Shows a bitmap in a child ImageView drawn through one shared Matrix, and dims everything outside
 * a centred square frame. Drags translate the matrix and pinches scale it; after each change it is
 * clamped so the image still covers the frame. set_image resets the matrix to just cover the frame
 * and runs again on size change, and clip() inverts the matrix to map the frame back to bitmap
 * pixels.
 */
package com.rentenix.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Image that can be moved and pinch-zoomed under a centred square frame; clip() returns the part
 * of the bitmap inside the frame.
 */
public class ClipImageLayout extends RelativeLayout
{
	private final ImageView image;
	private final Matrix matrix = new Matrix();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final ScaleGestureDetector scaler;
	private final int padding;
	private Bitmap bitmap = null;
	/**
	 * Pointer centroid from the previous event, used as the origin of the next drag step.
	 */
	private float last_x, last_y;

	public ClipImageLayout(Context context)
	{
		this(context, null);
	}

	public ClipImageLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// 20dp gap kept on each side of the frame horizontally.
		padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
		image = new ImageView(context);
		image.setScaleType(ImageView.ScaleType.MATRIX);
		addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
		{
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				float s = detector.getScaleFactor();
				matrix.postScale(s, s, detector.getFocusX(), detector.getFocusY());
				fix();
				return true;
			}
		});
	}

	private RectF frame()
	{
		// The side is the smaller of width minus both paddings and full height: 1080x1500 with
		// padding 60 gives a 960 square whose top-left is (60, 270).
		float size = Math.min(getWidth() - 2 * padding, getHeight());
		float left = (getWidth() - size) / 2, top = (getHeight() - size) / 2;
		return new RectF(left, top, left + size, top + size);
	}

	/**
	 * Shows bm scaled so that it just covers the frame, centred.
	 */
	public void set_image(Bitmap bm)
	{
		bitmap = bm;
		image.setImageBitmap(bm);
		matrix.reset();
		// Before layout the width is 0 and the matrix stays identity; onSizeChanged calls this
		// again once the size is known.
		if (bm != null && getWidth() > 0)
		{
			RectF f = frame();
			// The larger ratio makes the shorter side fill the frame: a 2000x1000 bitmap in a 960
			// frame scales by 0.96 to 1920x960.
			float s = Math.max(f.width() / bm.getWidth(), f.height() / bm.getHeight());
			matrix.postScale(s, s);
			matrix.postTranslate(f.centerX() - bm.getWidth() * s / 2, f.centerY() - bm.getHeight() * s / 2);
		}
		image.setImageMatrix(matrix);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		set_image(bitmap);
	}

	/** Keeps the image covering the frame. */
	private void fix()
	{
		if (bitmap == null)
			return;
		RectF f = frame();
		RectF r = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		matrix.mapRect(r);
		if (r.width() < f.width() || r.height() < f.height())
		{
			// Scales up about the frame centre just enough to cover it again, then remaps the
			// bounds for the shift below.
			float s = Math.max(f.width() / r.width(), f.height() / r.height());
			matrix.postScale(s, s, f.centerX(), f.centerY());
			r.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
			matrix.mapRect(r);
		}
		// Moves the image so no frame edge is left uncovered: if its left edge sits 30px right of
		// the frame's left edge, dx is -30.
		float dx = r.left > f.left ? f.left - r.left : (r.right < f.right ? f.right - r.right : 0);
		float dy = r.top > f.top ? f.top - r.top : (r.bottom < f.bottom ? f.bottom - r.bottom : 0);
		matrix.postTranslate(dx, dy);
		image.setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		scaler.onTouchEvent(event);
		int action = event.getActionMasked();
		// On ACTION_POINTER_UP the lifting pointer is left out of the centroid, so the average
		// doesn't jump when one finger leaves.
		int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
		int n = event.getPointerCount() - (skip < 0 ? 0 : 1);
		float x = 0, y = 0;
		for (int i = 0; i < event.getPointerCount(); i++)
		{
			if (i == skip)
				continue;
			x += event.getX(i) / n;
			y += event.getY(i) / n;
		}
		// Dragging is ignored during a pinch, since the scale listener already changed the matrix.
		if (action == MotionEvent.ACTION_MOVE && !scaler.isInProgress())
		{
			matrix.postTranslate(x - last_x, y - last_y);
			fix();
		}
		last_x = x;
		last_y = y;
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		RectF f = frame();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xaa000000);
		canvas.drawRect(0, 0, getWidth(), f.top, paint);
		canvas.drawRect(0, f.bottom, getWidth(), getHeight(), paint);
		canvas.drawRect(0, f.top, f.left, f.bottom, paint);
		canvas.drawRect(f.right, f.top, getWidth(), f.bottom, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		paint.setColor(Color.WHITE);
		canvas.drawRect(f, paint);
	}

	/**
	 * The part of the bitmap inside the frame, at the bitmap's own resolution; null if none.
	 */
	public Bitmap clip()
	{
		if (bitmap == null || getWidth() <= 0)
			return null;
		try
		{
			Matrix inverse = new Matrix();
			matrix.invert(inverse);
			RectF r = frame();
			// Maps the frame into bitmap coordinates; the bounds are then kept inside the bitmap,
			// and a failing createBitmap gives null.
			inverse.mapRect(r);
			int left = Math.max(0, Math.round(r.left));
			int top = Math.max(0, Math.round(r.top));
			int w = Math.min(bitmap.getWidth() - left, Math.round(r.width()));
			int h = Math.min(bitmap.getHeight() - top, Math.round(r.height()));
			return Bitmap.createBitmap(bitmap, left, top, w, h);
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
