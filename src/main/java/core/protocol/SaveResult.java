package core.protocol;

/**
 * The outcome of a save (a project, a password, a user check): whether it succeeded and, when it
 * did not, why.
 */
public class SaveResult {

	private boolean success;
	private String message;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	/** The reason of a failure; null when there is none to tell. */
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
