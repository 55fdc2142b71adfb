package com.rentenix;

import android.text.TextWatcher;

/**
 * Text watcher that keeps its arguments in params.
 */
public abstract class PtextWatcher implements TextWatcher
{
	public Object[] params;

	public PtextWatcher(Object... params)
	{
		this.params = params;
	}
}
