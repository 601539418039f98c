package core.protocol;

/**
 * A request to create a teamwork project: its name and id, where it goes, which features it has,
 * and the users and groups made its members.
 */
public class ProjectSaveRequest {

	private String twId;
	private String projectName;
	private String displayName;
	private String fileName;
	private String description;
	private Integer folderId;
	private boolean tasifier;
	private boolean ueXceler;
	private boolean selriTia;
	private boolean scrum;
	private ProjectMember[] members = new ProjectMember[0];
	private GroupMemberRequest[] groups = new GroupMemberRequest[0];

	/** The id the new project gets. */
	public String getTwId() {
		return twId;
	}

	public void setTwId(String twId) {
		this.twId = twId;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/** The name of the project file, without its extension. */
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/** The project folder; null for the root. */
	public Integer getFolderId() {
		return folderId;
	}

	public void setFolderId(Integer folderId) {
		this.folderId = folderId;
	}

	public boolean isTasifier() {
		return tasifier;
	}

	public void setTasifier(boolean tasifier) {
		this.tasifier = tasifier;
	}

	public boolean isUeXceler() {
		return ueXceler;
	}

	public void setUeXceler(boolean ueXceler) {
		this.ueXceler = ueXceler;
	}

	public boolean isSelriTia() {
		return selriTia;
	}

	public void setSelriTia(boolean selriTia) {
		this.selriTia = selriTia;
	}

	/** Whether the new project is a scrum project (made through the scrum pages). */
	public boolean isScrum() {
		return scrum;
	}

	public void setScrum(boolean scrum) {
		this.scrum = scrum;
	}

	public ProjectMember[] getMembers() {
		return members;
	}

	public void setMembers(ProjectMember[] members) {
		this.members = members;
	}

	public GroupMemberRequest[] getGroups() {
		return groups;
	}

	public void setGroups(GroupMemberRequest[] groups) {
		this.groups = groups;
	}
}
