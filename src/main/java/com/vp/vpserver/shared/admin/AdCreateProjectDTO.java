package com.vp.vpserver.shared.admin;

/**
 * A request to create a project: its name, its members (user info ids) and groups (ids), its folder
 * (null at the top level) and the features to turn on.
 */
public class AdCreateProjectDTO {

	private String projectName;
	private int[] projectMemberIds;
	private int[] projectGroupIds;
	private Integer folderId;
	private boolean tasifier;
	private boolean ueXceler;
	private boolean selriTia;

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public int[] getProjectMemberIds() {
		return projectMemberIds;
	}

	public void setProjectMemberIds(int[] projectMemberIds) {
		this.projectMemberIds = projectMemberIds;
	}

	public int[] getProjectGroupIds() {
		return projectGroupIds;
	}

	public void setProjectGroupIds(int[] projectGroupIds) {
		this.projectGroupIds = projectGroupIds;
	}

	public Integer getFolderId() {
		return folderId;
	}

	public void setFolderId(Integer folderId) {
		this.folderId = folderId;
	}

	public boolean getTasifier() {
		return tasifier;
	}

	public void setTasifier(boolean tasifier) {
		this.tasifier = tasifier;
	}

	public boolean getUeXceler() {
		return ueXceler;
	}

	public void setUeXceler(boolean ueXceler) {
		this.ueXceler = ueXceler;
	}

	public boolean getSelriTia() {
		return selriTia;
	}

	public void setSelriTia(boolean selriTia) {
		this.selriTia = selriTia;
	}
}
