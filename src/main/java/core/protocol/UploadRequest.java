package core.protocol;

import java.util.Base64;

/**
 * An uploaded project to merge into the repository, as read by common.protocol.UploadParser:
 * the project it goes to, whether that project must be prepared for merging first, the project
 * file (in Base64) and the commit's comment.
 */
public class UploadRequest {

	private String projectId;
	private boolean needsPreparation;
	private String data;
	private String comment;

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

	/** The project file uploaded; null when the request carries none. */
	public byte[] getData() {
		return data == null ? null : Base64.getMimeDecoder().decode(data);
	}

	public String getComment() {
		return comment;
	}
}
