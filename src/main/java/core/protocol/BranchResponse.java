package core.protocol;

/**
 * The answer to a branch request: the error that stopped it, or none when the branch was made.
 */
public class BranchResponse {

	private String error;

	/** Null when the branch or tag was created. */
	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
