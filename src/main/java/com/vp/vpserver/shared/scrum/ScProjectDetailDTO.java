package com.vp.vpserver.shared.scrum;

/**
 * A scrum project as it is opened: its project id, display name and TW id, its story map structure,
 * whether the user may only read it, and its tags, user story statuses, teams and members.
 */
public class ScProjectDetailDTO {

	private int id;
	private String name;
	private String trunkTwId;
	private short storyMapStructure;
	private boolean readOnly;
	private ScTagDTO[] tags;
	private ScUserStoryStatusDTO[] userStoryStatuses;
	private ScTeamDTO[] teams;
	private ScMemberDTO[] members;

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

	public String getTrunkTwId() {
		return trunkTwId;
	}

	public void setTrunkTwId(String trunkTwId) {
		this.trunkTwId = trunkTwId;
	}

	public short getStoryMapStructure() {
		return storyMapStructure;
	}

	public void setStoryMapStructure(short storyMapStructure) {
		this.storyMapStructure = storyMapStructure;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public ScTagDTO[] getTags() {
		return tags;
	}

	public void setTags(ScTagDTO[] tags) {
		this.tags = tags;
	}

	public ScUserStoryStatusDTO[] getUserStoryStatuses() {
		return userStoryStatuses;
	}

	public void setUserStoryStatuses(ScUserStoryStatusDTO[] userStoryStatuses) {
		this.userStoryStatuses = userStoryStatuses;
	}

	public ScTeamDTO[] getTeams() {
		return teams;
	}

	public void setTeams(ScTeamDTO[] teams) {
		this.teams = teams;
	}

	public ScMemberDTO[] getMembers() {
		return members;
	}

	public void setMembers(ScMemberDTO[] members) {
		this.members = members;
	}
}
