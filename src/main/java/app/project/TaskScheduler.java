/*
 * Provides a process-wide, lazily created scheduler backed by a single-thread
 * ScheduledThreadPoolExecutor, so scheduled tasks run one at a time, with all delays in
 * milliseconds. shutdownAndFlush moves still-queued tasks to immediate execution, then shuts down
 * and waits up to 30 minutes. resetInstance only drops the reference.
 */
package app.project;

import core.log.Log2;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskScheduler
{
	private static TaskScheduler		        INSTANCE	= null;
	private ScheduledThreadPoolExecutor	executor;

	private TaskScheduler()
	{
		executor = new ScheduledThreadPoolExecutor(1);
		// With this policy, delayed one-shot tasks still run after shutdown instead of being
		// dropped.
		executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(true);
	}

	public synchronized static TaskScheduler getInstance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new TaskScheduler();
		}
		return INSTANCE;
	}

	public ScheduledFuture<?> schedule(Runnable command, long delay)
	{
		return executor.schedule(command, delay, TimeUnit.MILLISECONDS);
	}

	public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period)
	{
		return executor.scheduleAtFixedRate(command, initialDelay, period, TimeUnit.MILLISECONDS);
	}

	public boolean cancel(Runnable command)
	{
		// The executor removes an entry only if its queue holds that exact object, which is why
		// shutdownAndFlush passes the entries it read from getQueue.
		return executor.remove(command);
	}

	public void shutdownAndFlush()
	{
		BlockingQueue<Runnable> queue = executor.getQueue();
		if (!queue.isEmpty())
		{
			Runnable[] left = queue.toArray(new Runnable[queue.size()]);
			for (Runnable task : left)
			{
				// Each entry that is still removable is resubmitted before shutdown, so it runs
				// promptly instead of waiting for its delay.
				if (cancel(task))
				{
					executor.submit(task);
				}
			}
		}
		executor.shutdown();
		try
		{
			// Returns early once all tasks finish; after 30 minutes it returns with tasks possibly
			// still running.
			executor.awaitTermination(30, TimeUnit.MINUTES);
		}
		catch (InterruptedException e)
		{
			Log2.error(e);
		}
	}

	public static void shutdownInstance()
	{
		if (INSTANCE != null)
		{
			INSTANCE.shutdownAndFlush();
		}
	}

	static void resetInstance()
	{
		// Only clears the reference; the old executor keeps its thread and queued tasks.
		INSTANCE = null;
	}
}
