package com.rentenix;

/**
 * Thread that keeps its arguments in params and starts itself when created.
 */
public abstract class Pthread extends Thread
{
	public Object[] params;

	public Pthread(Object... params)
	{
		this.params = params;
		start();
	}

	@Override
	public void run()
	{
	}
}
