/*
 * Bean for one team row. Its members are held as value objects in teamMembers rather than as
 * separate entities with their own criteria, and ScTeamCriteria queries only the team's scalar
 * properties.
 */
package com.vp.vpserver.server.model;

import java.util.HashSet;
import java.util.Set;

/**
 * A team of a project's story map; teamId is its id within the organization.
 */
public class ScTeam {

	private int Id;
	private int teamId;
	private int projectId;
	private String name;
	private String vpId;
	private String baggageId;
	private long modifiedAt;
	private String description;
	private int status;
	private int orgId;
	/**
	 * ScTeamMember defines no equals or hashCode, so this set compares members by identity: two
	 * objects with the same userInfoId and role are both kept.
	 */
	private Set<ScTeamMember> teamMembers = new HashSet<ScTeamMember>();

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public int getTeamId() {
		return teamId;
	}

	public void setTeamId(int value) {
		this.teamId = value;
	}

	public int getProjectId() {
		return projectId;
	}

	public void setProjectId(int value) {
		this.projectId = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int value) {
		this.status = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}

	/**
	 * Returns the live set, not a copy; adding or removing through it changes this team's members
	 * directly.
	 */
	public Set<ScTeamMember> getTeamMembers() {
		return teamMembers;
	}

	/**
	 * Replaces the whole set; the previous set is no longer tied to this team.
	 */
	public void setTeamMembers(Set<ScTeamMember> value) {
		this.teamMembers = value;
	}
}
