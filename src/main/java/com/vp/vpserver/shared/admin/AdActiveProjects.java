package com.vp.vpserver.shared.admin;

/**
 * All active projects with every project folder, for picking projects in the admin pages.
 */
public class AdActiveProjects {

	private AdProjectBasicDTO[] projects;
	private AdFolderDTO[] folders;

	public AdProjectBasicDTO[] getProjects() {
		return projects;
	}

	public void setProjects(AdProjectBasicDTO[] projects) {
		this.projects = projects;
	}

	public AdFolderDTO[] getFolders() {
		return folders;
	}

	public void setFolders(AdFolderDTO[] folders) {
		this.folders = folders;
	}
}
