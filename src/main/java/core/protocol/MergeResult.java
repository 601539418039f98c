package core.protocol;

import core.log.LogFile;

/**
 * The outcome of merging an uploaded project into the repository, as the merge request answers
 * it (written by common.protocol.MergeResultSerializer): the revision made and its check-in log,
 * or why none was made.
 */
public class MergeResult {

	private int revision;
	private LogFile log;
	private String errorMessage;

	/** The revision the merge made; 0 when it made none. */
	public int getRevision() {
		return revision;
	}

	public void setRevision(int revision) {
		this.revision = revision;
	}

	/** What the revision created, updated and deleted, as its check-in log tells it. */
	public LogFile getLog() {
		return log;
	}

	public void setLog(LogFile log) {
		this.log = log;
	}

	/** Why no revision was made; null when one was. */
	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
