package app.project;

/**
 * Outcome of a TimedTask. Success stays false on error or while the task is still unfinished.
 */
public class TaskResult {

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

}
