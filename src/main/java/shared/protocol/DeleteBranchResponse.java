package shared.protocol;

import java.io.Serializable;

/**
 * The answer to a DeleteBranchRequest: why the branch or tag was not deleted, or no error when it
 * was.
 */
public class DeleteBranchResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private String error;

	/** @return the reason of the failure; null when the branch was deleted */
	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
