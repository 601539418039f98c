package core.protocol;

/**
 * The outcome of merging a teamwork file, as the merge request answers it (written by
 * common.protocol.MergeTwFileSerializer): the revision made and the file's id, or why none was
 * made.
 */
public class MergeTwFileResult {

	private String errorMessage;
	private int revision;
	private String fileId;

	/** Why the merge failed; null when it did not. */
	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/** The revision the merge made; 0 when it made none. */
	public int getRevision() {
		return revision;
	}

	public void setRevision(int revision) {
		this.revision = revision;
	}

	/** The id of the file merged. */
	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}
}
