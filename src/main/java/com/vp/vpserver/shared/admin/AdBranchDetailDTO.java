package com.vp.vpserver.shared.admin;

/**
 * The details of a branch or tag: its name, TW id, project id, whether SelriTia shares in bulk, and
 * its members and groups.
 */
public class AdBranchDetailDTO {

	private boolean tag;
	private String name;
	private int projectId;
	private String twId;
	private boolean bulkShare;
	private AdProjectMemberDTO[] projectMembers;

	public boolean isTag() {
		return tag;
	}

	public void setTag(boolean tag) {
		this.tag = tag;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getProjectId() {
		return projectId;
	}

	public void setProjectId(int projectId) {
		this.projectId = projectId;
	}

	public String getTwId() {
		return twId;
	}

	public void setTwId(String twId) {
		this.twId = twId;
	}

	public boolean isBulkShare() {
		return bulkShare;
	}

	public void setBulkShare(boolean bulkShare) {
		this.bulkShare = bulkShare;
	}

	public AdProjectMemberDTO[] getProjectMembers() {
		return projectMembers;
	}

	public void setProjectMembers(AdProjectMemberDTO[] projectMembers) {
		this.projectMembers = projectMembers;
	}
}
