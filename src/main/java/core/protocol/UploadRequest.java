package core.protocol;

/**
 * An uploaded project to merge into the repository, as read by common.protocol.UploadParser:
 * the project it goes to and whether that project must be prepared for merging first.
 */
public class UploadRequest {

	private String projectId;
	private boolean needsPreparation;

	/** The twId of the project the upload is merged into. */
	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	/** Whether app.merge.ProjectMerger must prepare the project before the merge. */
	public boolean needsPreparation() {
		return needsPreparation;
	}

	public void setNeedsPreparation(boolean needsPreparation) {
		this.needsPreparation = needsPreparation;
	}
}
