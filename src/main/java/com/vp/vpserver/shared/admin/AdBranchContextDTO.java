package com.vp.vpserver.shared.admin;

/**
 * A branch as its page shows it: the list row, the details and the members of the trunk.
 */
public class AdBranchContextDTO {

	private AdBranchDTO basicInfo;
	private AdBranchDetailDTO detail;
	private AdProjectMemberDTO[] trunkMembers;

	public AdBranchDTO getBasicInfo() {
		return basicInfo;
	}

	public void setBasicInfo(AdBranchDTO basicInfo) {
		this.basicInfo = basicInfo;
	}

	public AdBranchDetailDTO getDetail() {
		return detail;
	}

	public void setDetail(AdBranchDetailDTO detail) {
		this.detail = detail;
	}

	public AdProjectMemberDTO[] getTrunkMembers() {
		return trunkMembers;
	}

	public void setTrunkMembers(AdProjectMemberDTO[] trunkMembers) {
		this.trunkMembers = trunkMembers;
	}
}
