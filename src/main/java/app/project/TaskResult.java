package app.project;

/**
 * Outcome of a TimedTask. Success stays false on error or while the task is still unfinished.
 */
public class TaskResult {
	private long timeoutMillis;

	private Throwable error;

	private boolean success;

	public Throwable getError() {
		return error;
	}

	public void setError(Throwable error) {
		this.error = error;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}


	public TaskResult() {
	}

	/**
	 * A task written as a TaskResult: start runs process on its own thread, as a TimedTask, and
	 * waits at most timeoutMillis for it.
	 */
	public TaskResult(long timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}

	/** The task's work; false or an exception leaves the result unsuccessful. */
	public boolean process() throws Throwable {
		return false;
	}

	public TaskResult start() {
		final TaskResult task = this;
		return new TimedTask<TaskResult>(timeoutMillis, task) {
			@Override
			protected void run(TaskResult argument) throws Throwable {
				if (!argument.process()) {
					throw new IllegalStateException("The task did not complete");
				}
			}
		}.start();
	}
}
