/*
 * Plain bean for one release row, read and written by the ORM through its getters and setters.
 * ScReleaseCriteria and ScReleaseDetachedCriteria query it by the same property names.
 * ScReleaseDAO.deleteAndDissociate unlinks it from cards and user stories before deleting it.
 */
package com.vp.vpserver.server.model;

/**
 * A release column of a project's story map, ordered by listIndex; releaseId is its id within the
 * organization and releaseDate a time in milliseconds, or null.
 */
public class ScRelease {

	/**
	 * Row id. Cards and user stories refer to a release by this value, not by releaseId:
	 * deleteAndDissociate matches their releaseId against getId().
	 */
	private int Id;
	private int releaseId;
	private int projectId;
	private String name;
	private int listIndex;
	/**
	 * Boxed so it can be null; an unboxing read such as long d = getReleaseDate() throws
	 * NullPointerException when no date is set.
	 */
	private Long releaseDate;
	private String vpId;
	private String baggageId;
	private long modifiedAt;
	private int orgId;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public int getReleaseId() {
		return releaseId;
	}

	public void setReleaseId(int value) {
		this.releaseId = value;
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

	public int getListIndex() {
		return listIndex;
	}

	public void setListIndex(int value) {
		this.listIndex = value;
	}

	public Long getReleaseDate() {
		return releaseDate;
	}

	public void setReleaseDate(Long value) {
		this.releaseDate = value;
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

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}
}
