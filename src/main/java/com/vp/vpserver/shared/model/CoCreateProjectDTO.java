package com.vp.vpserver.shared.model;

/**
 * A request to create a project: its name, its folder (null at the top level), whether Tasifier,
 * UeXceler and SelriTia are on, and the user info ids of its members and the ids of its groups.
 */
public class CoCreateProjectDTO {

	private String projectName;
	private Integer folderId;
	private boolean tasifier;
	private boolean ueXceler;
	private boolean selriTia;
	private int[] projectMemberIds;
	private int[] projectGroupIds;

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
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
}
