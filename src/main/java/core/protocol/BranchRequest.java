package core.protocol;

/**
 * A request to create a branch or a tag of a project: its name, its type (0 a branch, 1 a tag),
 * the project and the revision it is copied from.
 */
public class BranchRequest {

	private String name;
	private int type;
	private String projectId;
	private int fromRevision;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** 0 for a branch, 1 for a tag. */
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/** The id of the project, or of the branch, that is copied. */
	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public int getFromRevision() {
		return fromRevision;
	}

	public void setFromRevision(int fromRevision) {
		this.fromRevision = fromRevision;
	}
}
