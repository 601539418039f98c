package core.teamwork;

/**
 * The answer to a request for the file values of a teamwork project; when the request failed it
 * carries a message telling why. Written by FileListWriter.
 */
public class FileListResult {

	private String message;

	/** Why the request failed; null when it did not. */
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
