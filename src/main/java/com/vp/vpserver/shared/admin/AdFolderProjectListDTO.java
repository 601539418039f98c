package com.vp.vpserver.shared.admin;

/**
 * The projects (by project id) and folders (by folder id) a request deletes or moves.
 */
public class AdFolderProjectListDTO {

	private int[] projectIds;
	private int[] folderIds;

	public int[] getProjectIds() {
		return projectIds;
	}

	public void setProjectIds(int[] projectIds) {
		this.projectIds = projectIds;
	}

	public int[] getFolderIds() {
		return folderIds;
	}

	public void setFolderIds(int[] folderIds) {
		this.folderIds = folderIds;
	}
}
