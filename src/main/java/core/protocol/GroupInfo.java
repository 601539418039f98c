package core.protocol;

/**
 * A user group as the teamwork protocol names it: its id and name.
 */
public class GroupInfo {

	private String twId;
	private String name;

	public String getTwId() {
		return twId;
	}

	public void setTwId(String twId) {
		this.twId = twId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
