package com.vp.vpserver.shared.admin;

/**
 * The counts of an import of users and groups: the groups (roles) imported new, updated, and
 * ignored as duplicates.
 */
public class AdImportUserResult {

	private int importedRoleCount;
	private int updatedRoleCount;
	private int ignoredRoleCount;

	public int getImportedRoleCount() {
		return importedRoleCount;
	}

	public void setImportedRoleCount(int importedRoleCount) {
		this.importedRoleCount = importedRoleCount;
	}

	public int getUpdatedRoleCount() {
		return updatedRoleCount;
	}

	public void setUpdatedRoleCount(int updatedRoleCount) {
		this.updatedRoleCount = updatedRoleCount;
	}

	public int getIgnoredRoleCount() {
		return ignoredRoleCount;
	}

	public void setIgnoredRoleCount(int ignoredRoleCount) {
		this.ignoredRoleCount = ignoredRoleCount;
	}
}
