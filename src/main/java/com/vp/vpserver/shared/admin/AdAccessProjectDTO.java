package com.vp.vpserver.shared.admin;

/**
 * A project a member or group can access: whether it may commit and, for a member, its client
 * permissions on the project. Links are matched to projects by TW id.
 */
public class AdAccessProjectDTO extends AdProjectBasicDTO {

	private boolean commit;
	private AdClientPermission projectUserClientPermission;

	public boolean isCommit() {
		return commit;
	}

	public void setCommit(boolean commit) {
		this.commit = commit;
	}

	public AdClientPermission getProjectUserClientPermission() {
		return projectUserClientPermission;
	}

	public void setProjectUserClientPermission(AdClientPermission projectUserClientPermission) {
		this.projectUserClientPermission = projectUserClientPermission;
	}
}
