/*
 * Bean for one sprint team row, linking a UxSprint and an ScTeam by object reference.
 * ScSprintTeamMember rows point back to it, and ScSprintTeamCriteria queries it.
 */
package com.vp.vpserver.server.model;

/**
 * A team taking part in a sprint; sprintTeamId is its id within the organization.
 */
public class ScSprintTeam {

	/**
	 * Row id. ScSprintTeamMemberCriteria.sprintTeamId compares against this value through the
	 * sprintTeam.Id path, not against the sprintTeamId field.
	 */
	private int Id;
	private int sprintTeamId;
	private String vpId;
	private String baggageId;
	private long modifiedAt;
	private String processTwProjectId;
	private String processProcessId;
	/**
	 * Boxed so it can hold null; unboxing it while null throws NullPointerException.
	 */
	private Integer milestoneId;
	private int orgId;
	/**
	 * Held as object references, not ids; ScSprintTeamCriteria reaches the sprint's row id through
	 * the sprint.Id path.
	 */
	private UxSprint sprint;
	private ScTeam team;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public int getSprintTeamId() {
		return sprintTeamId;
	}

	public void setSprintTeamId(int value) {
		this.sprintTeamId = value;
	}

	public String getVpId() {
		return vpId;
	}

	public void setVpId(String value) {
		this.vpId = value;
	}

	public String getBaggageId() {
		return baggageId;
	}

	public void setBaggageId(String value) {
		this.baggageId = value;
	}

	public long getModifiedAt() {
		return modifiedAt;
	}

	public void setModifiedAt(long value) {
		this.modifiedAt = value;
	}

	public String getProcessTwProjectId() {
		return processTwProjectId;
	}

	public void setProcessTwProjectId(String value) {
		this.processTwProjectId = value;
	}

	public String getProcessProcessId() {
		return processProcessId;
	}

	public void setProcessProcessId(String value) {
		this.processProcessId = value;
	}

	public Integer getMilestoneId() {
		return milestoneId;
	}

	public void setMilestoneId(Integer value) {
		this.milestoneId = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}

	public UxSprint getSprint() {
		return sprint;
	}

	public void setSprint(UxSprint value) {
		this.sprint = value;
	}

	public ScTeam getTeam() {
		return team;
	}

	public void setTeam(ScTeam value) {
		this.team = value;
	}
}
