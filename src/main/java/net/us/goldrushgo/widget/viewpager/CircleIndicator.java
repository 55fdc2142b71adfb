package net.us.goldrushgo.widget.viewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under a looping pager, one per real page; the page shown is position % count.
 */
public class CircleIndicator extends View {
	private int count = 0;
	private int selected = 0;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;

	private final ViewPager.OnPageChangeListener listener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			select(position);
		}
	};

	public CircleIndicator(Context context) {
		this(context, null);
	}

	public CircleIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		radius = 3 * context.getResources().getDisplayMetrics().density;
	}

	public void setViewPager(ViewPager pager, int real_count) {
		count = real_count;
		pager.removeOnPageChangeListener(listener);
		pager.addOnPageChangeListener(listener);
		select(pager.getCurrentItem());
	}

	private void select(int position) {
		selected = count > 0 ? position % count : 0;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = (int) (count * radius * 4);
		int h = (int) (radius * 4);
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (count <= 1)
			return;
		float x = (getWidth() - count * radius * 4) / 2 + radius * 2;
		for (int i = 0; i < count; i++) {
			paint.setColor(i == selected ? Color.WHITE : 0x88FFFFFF);
			canvas.drawCircle(x + i * radius * 4, getHeight() / 2f, radius, paint);
		}
	}
}
