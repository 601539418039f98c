package com.vp.vpserver.shared.admin;

/**
 * The details of a project: its list row, its directory and folder path, its members and watchers,
 * whether SelriTia shares in bulk, whether the current user may delete it, its latest revision and
 * the disk space all its branches take (cloud and embedded servers only).
 */
public class AdProjectDetailDTO {

	private AdProjectDTO baseInfo;
	private String relativeProjectDirectory;
	private String location;
	private AdProjectMemberDTO[] projectMembers;
	private AdProjectWatcherDTO[] projectWatchers;
	private boolean bulkShare;
	private boolean deletePermission;
	private int latestRev;
	private long allBranchesSize;

	public AdProjectDTO getBaseInfo() {
		return baseInfo;
	}

	public void setBaseInfo(AdProjectDTO baseInfo) {
		this.baseInfo = baseInfo;
	}

	public String getRelativeProjectDirectory() {
		return relativeProjectDirectory;
	}

	public void setRelativeProjectDirectory(String relativeProjectDirectory) {
		this.relativeProjectDirectory = relativeProjectDirectory;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public AdProjectMemberDTO[] getProjectMembers() {
		return projectMembers;
	}

	public void setProjectMembers(AdProjectMemberDTO[] projectMembers) {
		this.projectMembers = projectMembers;
	}

	public AdProjectWatcherDTO[] getProjectWatchers() {
		return projectWatchers;
	}

	public void setProjectWatchers(AdProjectWatcherDTO[] projectWatchers) {
		this.projectWatchers = projectWatchers;
	}

	public boolean isBulkShare() {
		return bulkShare;
	}

	public void setBulkShare(boolean bulkShare) {
		this.bulkShare = bulkShare;
	}

	public boolean isDeletePermission() {
		return deletePermission;
	}

	public void setDeletePermission(boolean deletePermission) {
		this.deletePermission = deletePermission;
	}

	public int getLatestRev() {
		return latestRev;
	}

	public void setLatestRev(int latestRev) {
		this.latestRev = latestRev;
	}

	public long getAllBranchesSize() {
		return allBranchesSize;
	}

	public void setAllBranchesSize(long allBranchesSize) {
		this.allBranchesSize = allBranchesSize;
	}
}
