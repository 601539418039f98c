package com.vp.vpserver.server.model;

/**
 * A disk usage change not yet added to its organization, trunk or branch: both TwIds null
 * for the organization itself, trunkTwId for a project, branchTwId for a branch.
 */
public class VPOrganizationUsageChange {

	private int Id;
	private int orgId;
	private String trunkTwId;
	private String branchTwId;
	private char usageType;
	private long diskUsage;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}

	public String getTrunkTwId() {
		return trunkTwId;
	}

	public void setTrunkTwId(String value) {
		this.trunkTwId = value;
	}

	public String getBranchTwId() {
		return branchTwId;
	}

	public void setBranchTwId(String value) {
		this.branchTwId = value;
	}

	public char getUsageType() {
		return usageType;
	}

	public void setUsageType(char value) {
		this.usageType = value;
	}

	public long getDiskUsage() {
		return diskUsage;
	}

	public void setDiskUsage(long value) {
		this.diskUsage = value;
	}
}
