package app.command;

/**
 * A request for the files of a project at one version (see ListTWFileValuesHandler): the TW id of
 * the project or branch and the version.
 */
public class StatusRequest {

	private String projectId;
	private int version;

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
