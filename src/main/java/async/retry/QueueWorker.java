package async.retry;

/**
 * The worker for handle queuing operation.
 */
class QueueWorker extends Thread
{
	final SerialTaskRunner queue;

	QueueWorker(SerialTaskRunner runner)
	{
		this.queue = runner;
	}

	/**
	 * Runs the queued tasks one by one until the queue is empty.
	 */
	@Override
	public void run()
	{
		while (true)
		{
			int size;
			synchronized (queue.tasks)
			{
				size = queue.tasks.size();
				if (size == 0)
				{
					// Clearing the reference lets the next start launch a new worker.
					queue.worker = null;
				}
			}
			if (size == 0)
			{
				break;
			}

			Runnable item;
			synchronized (queue.tasks)
			{
				item = queue.tasks.remove(0);
			}
			// Runs outside the lock so enqueue is not blocked. An exception from a task ends this
			// worker.
			item.run();
		}
	}
}
