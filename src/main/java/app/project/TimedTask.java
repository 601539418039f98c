/*
 * Runs run(argument) on a TimedTaskThread and waits on this object for up to timeoutMillis,
 * returning a TaskResult that the thread fills in.
 */
package app.project;

public abstract class TimedTask<P> {

	private final long timeoutMillis;

	final P argument;

	public TimedTask(long timeoutMillis, P argument) {
		this.timeoutMillis = timeoutMillis;
		this.argument = argument;
	}

	protected abstract void run(P argument) throws Throwable;

	public TaskResult start() {
		TaskResult result = new TaskResult();
		InstanceConfig.getInstance();
		int orgId = InstanceConfig.getCurrentOrganizationId();
		TimedTask<P> self = this;
		TimedTaskThread taskThread = new TimedTaskThread(self, orgId, result, self);
		synchronized (self) {
			// started under the lock, so its notify comes only once this thread waits
			taskThread.start();
			try {
				// On timeout the result comes back unsuccessful with no error while the thread may
				// still be running; a timeout of 0 waits until notified.
				self.wait(timeoutMillis);
			} catch (Throwable t) {
				result.setError(t);
			}
		}
		return result;
	}

}
