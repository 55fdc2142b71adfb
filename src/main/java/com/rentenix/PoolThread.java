/*
 * Runs the subclass's execute on a fixed-size thread pool; add queues one task per call with its
 * arguments, and exit stops the pool, interrupting running tasks.
 */
package com.rentenix;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fixed pool of worker threads; each add queues one execute call.
 */
public abstract class PoolThread
{
	private final ExecutorService pool;

	public PoolThread(int threads)
	{
		pool = Executors.newFixedThreadPool(threads);
	}

	public abstract void execute(Object[] params);

	public void add(final Object... params)
	{
		try
		{
			pool.execute(new Runnable()
			{
				public void run()
				{
					try
					{
						// Exceptions are caught and printed here so one failing task doesn't end
						// its worker thread.
						execute(params);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}
		catch (Exception e)
		{
		}
	}

	public void exit()
	{
		pool.shutdownNow();
	}
}
