package com.vp.vpserver.shared.admin;

/**
 * A member or group of a project or branch. For a member: its user info id, whether the e-mail should
 * show by default (when others share its name), and its own and its project client permissions; for
 * a group: its id and member count. Both tell whether they may commit.
 */
public class AdProjectMemberDTO {

	private int id;
	private String name;
	private String email;
	private boolean group;
	private int memberCount;
	private boolean defaultShowEmail;
	private boolean commit;
	private AdClientPermission userClientPermission;
	private AdClientPermission projectUserClientPermission;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public boolean isGroup() {
		return group;
	}

	public void setGroup(boolean group) {
		this.group = group;
	}

	public int getMemberCount() {
		return memberCount;
	}

	public void setMemberCount(int memberCount) {
		this.memberCount = memberCount;
	}

	public boolean isDefaultShowEmail() {
		return defaultShowEmail;
	}

	public void setDefaultShowEmail(boolean defaultShowEmail) {
		this.defaultShowEmail = defaultShowEmail;
	}

	public boolean isCommit() {
		return commit;
	}

	public void setCommit(boolean commit) {
		this.commit = commit;
	}

	public AdClientPermission getUserClientPermission() {
		return userClientPermission;
	}

	public void setUserClientPermission(AdClientPermission userClientPermission) {
		this.userClientPermission = userClientPermission;
	}

	public AdClientPermission getProjectUserClientPermission() {
		return projectUserClientPermission;
	}

	public void setProjectUserClientPermission(AdClientPermission projectUserClientPermission) {
		this.projectUserClientPermission = projectUserClientPermission;
	}
}
