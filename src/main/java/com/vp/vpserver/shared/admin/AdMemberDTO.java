package com.vp.vpserver.shared.admin;

/**
 * A member row of the admin member list, with the number of projects the member belongs to.
 */
public class AdMemberDTO extends AdMemberBasicDTO {

	private int projectCount;

	public int getProjectCount() {
		return projectCount;
	}

	public void setProjectCount(int projectCount) {
		this.projectCount = projectCount;
	}
}
