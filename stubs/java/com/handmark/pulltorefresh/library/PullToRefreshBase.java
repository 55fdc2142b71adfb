/* Stand-in for handmark PullToRefresh (not served here): a small working replacement; the base of the pull views. */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Holds the refreshable view between a header and a footer; a pull at either end calls the listener. */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	public enum Mode { DISABLED, PULL_FROM_START, BOTH }

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T view;
	private final TextView header, footer;
	private final GestureDetector detector;
	private final float slop;
	private Mode mode = Mode.BOTH;
	private OnRefreshListener2<T> listener;
	private boolean refreshing, pulled;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		slop = 48 * getResources().getDisplayMetrics().density;
		header = label(context);
		footer = label(context);
		view = createRefreshableView(context);
		super.addView(header, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		super.addView(view, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		super.addView(footer, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				float d = e1 == null ? 0 : e2.getY() - e1.getY();
				return Math.abs(d) > slop && pull(d);
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				return pull(vy);
			}
		});
	}

	protected abstract T createRefreshableView(Context context);

	private static TextView label(Context context) {
		TextView t = new TextView(context);
		t.setText("Loading...");
		t.setGravity(android.view.Gravity.CENTER);
		t.setPadding(0, 16, 0, 16);
		t.setVisibility(GONE);
		return t;
	}

	/** Children from a layout go into the refreshable view. */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		((ViewGroup) view).addView(child, index, params);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			pulled = false;
		}
		detector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	/** dy > 0 is a pull down; it counts at the top of the content, dy < 0 at its bottom. */
	private boolean pull(float dy) {
		if (pulled || refreshing) {
			return false;
		}
		boolean start = dy > 0 && mode != Mode.DISABLED && !view.canScrollVertically(-1);
		boolean end = dy < 0 && mode == Mode.BOTH && !view.canScrollVertically(1);
		if (start || end) {
			pulled = true;
			refresh(start);
		}
		return start || end;
	}

	private void refresh(boolean start) {
		refreshing = true;
		TextView t = start ? header : footer;
		t.setVisibility(t.length() > 0 ? VISIBLE : GONE);
		if (listener != null) {
			if (start) {
				listener.onPullDownToRefresh(this);
			} else {
				listener.onPullUpToRefresh(this);
			}
		}
	}

	public final T getRefreshableView() {
		return view;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		this.listener = listener;
	}

	/** Starts a refresh from the top as a pull down would. */
	public void setRefreshing(boolean doScroll) {
		if (!refreshing && mode != Mode.DISABLED) {
			refresh(true);
		}
	}

	public void onRefreshComplete() {
		refreshing = false;
		header.setVisibility(GONE);
		footer.setVisibility(GONE);
	}

	/** The header shows nothing while refreshing. */
	public void setHeaderLoadingEmpty() {
		header.setText("");
	}

	/** The footer shows nothing while refreshing. */
	public void setFooterLoadingEmpty() {
		footer.setText("");
	}
}
