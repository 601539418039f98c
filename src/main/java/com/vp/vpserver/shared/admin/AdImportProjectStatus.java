package com.vp.vpserver.shared.admin;

/**
 * The state of a project import with revisions: the next file to upload (null when the upload is
 * complete) and, once complete, the users found in the import and the server's users to map them to.
 */
public class AdImportProjectStatus {

	private String nextFile;
	private boolean uploadCompleted;
	private String[] projectUsers;
	private AdMemberBasicDTO[] teamworkUsers;

	public String getNextFile() {
		return nextFile;
	}

	public void setNextFile(String nextFile) {
		this.nextFile = nextFile;
	}

	public boolean getUploadCompleted() {
		return uploadCompleted;
	}

	public void setUploadCompleted(boolean uploadCompleted) {
		this.uploadCompleted = uploadCompleted;
	}

	public String[] getProjectUsers() {
		return projectUsers;
	}

	public void setProjectUsers(String[] projectUsers) {
		this.projectUsers = projectUsers;
	}

	public AdMemberBasicDTO[] getTeamworkUsers() {
		return teamworkUsers;
	}

	public void setTeamworkUsers(AdMemberBasicDTO[] teamworkUsers) {
		this.teamworkUsers = teamworkUsers;
	}
}
