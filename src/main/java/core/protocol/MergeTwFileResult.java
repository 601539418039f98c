package core.protocol;

/**
 * The outcome of merging a teamwork file, as the merge request answers it (written by
 * common.protocol.MergeTwFileSerializer).
 */
public class MergeTwFileResult {

	private String errorMessage;

	/** Why the merge failed; null when it did not. */
	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
