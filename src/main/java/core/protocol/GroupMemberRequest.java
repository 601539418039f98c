package core.protocol;

/**
 * A user group made member of a project by a save request, with the permissions given to the
 * group.
 */
public class GroupMemberRequest extends Permissions {

	private final GroupInfo group;

	public GroupMemberRequest(GroupInfo group) {
		this.group = group;
	}

	public GroupInfo getGroup() {
		return group;
	}
}
