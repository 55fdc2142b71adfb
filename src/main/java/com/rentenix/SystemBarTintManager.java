/*
 * Adds a hidden full-width view, as tall as the system status bar dimen, to the top of the
 * activity's decor view; the two setters show or hide it and set its background.
 */
package com.rentenix;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Colours the area under a translucent status bar with a view added to the window's decor.
 */
public class SystemBarTintManager
{
	private final View status_view;

	public SystemBarTintManager(Activity activity)
	{
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		int height = 0;
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (id > 0)
			height = activity.getResources().getDimensionPixelSize(id);
		status_view = new View(activity);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		lp.gravity = Gravity.TOP;
		status_view.setLayoutParams(lp);
		status_view.setVisibility(View.GONE);
		decor.addView(status_view);
	}

	public void setStatusBarTintEnabled(boolean enabled)
	{
		status_view.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	public void setStatusBarTintResource(int res)
	{
		status_view.setBackgroundResource(res);
	}
}
