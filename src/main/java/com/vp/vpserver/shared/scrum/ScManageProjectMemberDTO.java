package com.vp.vpserver.shared.scrum;

import java.util.List;

/**
 * The member manager of a project: whether the user may invite new members, the members of the
 * project and all the users that can be added.
 */
public class ScManageProjectMemberDTO {

	private boolean canInviteMember;
	private List<ScProjectMemberDTO> projectMembers;
	private List<ScProjectMemberDTO> allMembers;

	public boolean getCanInviteMember() {
		return canInviteMember;
	}

	public void setCanInviteMember(boolean canInviteMember) {
		this.canInviteMember = canInviteMember;
	}

	public List<ScProjectMemberDTO> getProjectMembers() {
		return projectMembers;
	}

	public void setProjectMembers(List<ScProjectMemberDTO> projectMembers) {
		this.projectMembers = projectMembers;
	}

	public List<ScProjectMemberDTO> getAllMembers() {
		return allMembers;
	}

	public void setAllMembers(List<ScProjectMemberDTO> allMembers) {
		this.allMembers = allMembers;
	}
}
