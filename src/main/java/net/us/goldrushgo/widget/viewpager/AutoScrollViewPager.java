package net.us.goldrushgo.widget.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that moves to the next page every interval while auto-scroll is on; a touch holds it
 * until the finger lifts.
 */
public class AutoScrollViewPager extends ViewPager {
	private long interval = 3000;
	private boolean auto_scroll = false;

	private final Runnable next = new Runnable() {
		public void run() {
			if (getAdapter() != null && getAdapter().getCount() > 1)
				setCurrentItem((getCurrentItem() + 1) % getAdapter().getCount(), true);
			schedule();
		}
	};

	public AutoScrollViewPager(Context context) {
		super(context);
	}

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public void startAutoScroll() {
		auto_scroll = true;
		schedule();
	}

	public void stopAutoScroll() {
		auto_scroll = false;
		removeCallbacks(next);
	}

	private void schedule() {
		removeCallbacks(next);
		if (auto_scroll)
			postDelayed(next, interval);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN)
			removeCallbacks(next);
		else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
			schedule();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		schedule();
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(next);
		super.onDetachedFromWindow();
	}
}
