package com.vp.vpserver.shared.model;

/**
 * What a user needs to create a project: the project folders and the users and groups that can be
 * members.
 */
public class CoRequestCreateProjectDTO {

	private CoFolderDTO[] folders;
	private CoMemberDTO[] allMembers;

	public CoFolderDTO[] getFolders() {
		return folders;
	}

	public void setFolders(CoFolderDTO[] folders) {
		this.folders = folders;
	}

	public CoMemberDTO[] getAllMembers() {
		return allMembers;
	}

	public void setAllMembers(CoMemberDTO[] allMembers) {
		this.allMembers = allMembers;
	}
}
