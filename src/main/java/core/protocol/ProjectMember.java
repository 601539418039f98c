package core.protocol;

/**
 * A user made member of a project by a save request, with the permissions given to the user.
 */
public class ProjectMember extends Permissions {

	private final UserInfo user;
	private String twId;

	public ProjectMember(UserInfo user) {
		this.user = user;
	}

	public UserInfo getUser() {
		return user;
	}

	/** The member user's id. */
	public String getTwId() {
		return twId;
	}

	public void setTwId(String twId) {
		this.twId = twId;
	}
}
