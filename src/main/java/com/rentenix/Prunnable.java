package com.rentenix;

/**
 * Runnable that keeps its arguments in params.
 */
public abstract class Prunnable implements Runnable
{
	public Object[] params;

	public Prunnable(Object... params)
	{
		this.params = params;
	}
}
