package core.protocol;

import com.vp.vpserver.server.jsp.UserRightInfo;

/**
 * A user as the teamwork protocol hands it to clients and takes it in a project save request: the
 * user's ids, name and mail, invitation state and rights.
 */
public class UserInfo {

	private int userId;
	private String twId;
	private String name;
	private String email;
	private String password;
	private String inviteCode;
	private Long acceptInviteAt;
	private boolean active;
	private boolean projectMember;
	private UserRightInfo[] rights;

	/** The user info id. */
	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getTwId() {
		return twId;
	}

	public void setTwId(String twId) {
		this.twId = twId;
	}

	/** The name the user logs in and is shown with. */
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

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** The code of a pending invitation; null when the user was not invited. */
	public String getInviteCode() {
		return inviteCode;
	}

	public void setInviteCode(String inviteCode) {
		this.inviteCode = inviteCode;
	}

	/** When the invitation was accepted, in milliseconds; null while it is not. */
	public Long getAcceptInviteAt() {
		return acceptInviteAt;
	}

	public void setAcceptInviteAt(Long acceptInviteAt) {
		this.acceptInviteAt = acceptInviteAt;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/** Whether the user may update the project the list was made for. */
	public boolean isProjectMember() {
		return projectMember;
	}

	public void setProjectMember(boolean projectMember) {
		this.projectMember = projectMember;
	}

	public UserRightInfo[] getRights() {
		return rights;
	}

	public void setRights(UserRightInfo[] rights) {
		this.rights = rights;
	}
}
