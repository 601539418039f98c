package common.error;

/**
 * A project or document could not be loaded: the file is missing, unreadable or not a project.
 */
public class LoadException extends Exception {

	private static final long serialVersionUID = 1L;

	public LoadException(String message) {
		super(message);
	}

	public LoadException(String message, Throwable cause) {
		super(message, cause);
	}
}
