package lib.revision;

/**
 * The revision information a committed model carries in its project element: which project it
 * belongs to, the revision number, and who committed it when with what comment.
 */
public class RevisionMetadata {

	private String projectId;
	private int revision;
	private String user;
	private long time;
	private String comment;

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public int getRevision() {
		return revision;
	}

	public void setRevision(int revision) {
		this.revision = revision;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	/** The commit time in milliseconds. */
	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
