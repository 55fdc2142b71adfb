package net.us.goldrushgo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout whose children may size themselves as a share of it, with the plain (no
 * namespace) attributes layout_widthPercent / layout_heightPercent, e.g. "50%".
 */
public class PercentRelativeLayout extends RelativeLayout {
	public PercentRelativeLayout(Context context) {
		super(context);
	}

	public PercentRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PercentRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i).getLayoutParams() instanceof LayoutParams) {
				LayoutParams lp = (LayoutParams) getChildAt(i).getLayoutParams();
				if (lp.width_percent > 0)
					lp.width = (int) (w * lp.width_percent);
				if (lp.height_percent > 0)
					lp.height = (int) (h * lp.height_percent);
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public static class LayoutParams extends RelativeLayout.LayoutParams {
		public float width_percent, height_percent;

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
			width_percent = percent(attrs, "layout_widthPercent");
			height_percent = percent(attrs, "layout_heightPercent");
		}

		private static float percent(AttributeSet attrs, String name) {
			String v = attrs == null ? null : attrs.getAttributeValue(null, name);
			try {
				return Float.parseFloat(v.replace("%", "").trim()) / 100f;
			} catch (Exception e) {
				return 0;
			}
		}
	}
}
