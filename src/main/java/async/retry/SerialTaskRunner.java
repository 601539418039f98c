package async.retry;

import java.util.List;
import java.util.Vector;

/**
 * Provide serial running of task.
 */
public class SerialTaskRunner
{
	List<Runnable> tasks = new Vector<>();
	QueueWorker worker;

	/**
	 * Add a runnable to the queue.
	 * 
	 * @param runner The runnable to add
	 * @return this runner.
	 */
	public SerialTaskRunner enqueue(Runnable runner)
	{
		// Locks on the list itself because QueueWorker checks and removes under the same lock.
		synchronized (tasks)
		{
			tasks.add(runner);
		}
		return this;
	}

	/**
	 * Start the worker thread if it is not running.
	 */
	public void start()
	{
		// Starts a worker only when none is alive. A worker that empties the queue exits on its
		// own.
		if (worker == null || !worker.isAlive())
		{
			worker = new QueueWorker(this);
			worker.start();
		}
	}
}
