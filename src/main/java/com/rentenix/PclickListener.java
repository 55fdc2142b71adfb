package com.rentenix;

import android.view.View;

/**
 * Click listener that keeps its arguments in params and calls onclick().
 */
public abstract class PclickListener implements View.OnClickListener
{
	public Object[] params;
	/** The view that was clicked, set before onclick() runs. */
	public View view;

	public PclickListener(Object... params)
	{
		this.params = params;
	}

	@Override
	public void onClick(View v)
	{
		view = v;
		onclick();
	}

	public void onclick()
	{
	}
}
