package com.vp.vpserver.shared.processmap;

/**
 * A project as the process canvas sees it: its TW id and name, whether Tasifier and UeXceler are
 * on, its process and referenced project revisions, the TW ids of the projects it references, and
 * whether the user may update its processes and write to it.
 */
public class VpProcessProjectDTO {

	private String projectId;
	private String projectName;
	private boolean tasifierEnabled;
	private boolean uexcelerEnabled;
	private int modifyProcessRevision;
	private int modifyReferencedProjectRevision;
	private String[] referencedProjectIds;
	private boolean updateProcessPermission;
	private boolean writePermission;

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public boolean isTasifierEnabled() {
		return tasifierEnabled;
	}

	public void setTasifierEnabled(boolean tasifierEnabled) {
		this.tasifierEnabled = tasifierEnabled;
	}

	public boolean isUexcelerEnabled() {
		return uexcelerEnabled;
	}

	public void setUexcelerEnabled(boolean uexcelerEnabled) {
		this.uexcelerEnabled = uexcelerEnabled;
	}

	public int getModifyProcessRevision() {
		return modifyProcessRevision;
	}

	public void setModifyProcessRevision(int modifyProcessRevision) {
		this.modifyProcessRevision = modifyProcessRevision;
	}

	public int getModifyReferencedProjectRevision() {
		return modifyReferencedProjectRevision;
	}

	public void setModifyReferencedProjectRevision(int modifyReferencedProjectRevision) {
		this.modifyReferencedProjectRevision = modifyReferencedProjectRevision;
	}

	public String[] getReferencedProjectIds() {
		return referencedProjectIds;
	}

	public void setReferencedProjectIds(String[] referencedProjectIds) {
		this.referencedProjectIds = referencedProjectIds;
	}

	public boolean isUpdateProcessPermission() {
		return updateProcessPermission;
	}

	public void setUpdateProcessPermission(boolean updateProcessPermission) {
		this.updateProcessPermission = updateProcessPermission;
	}

	public boolean isWritePermission() {
		return writePermission;
	}

	public void setWritePermission(boolean writePermission) {
		this.writePermission = writePermission;
	}
}
