/*
 * Plain bean for one process type row, which the ORM fills through these getters and setters.
 * VPProcessTypeDAO creates it with the current organization id and saves or deletes it, and
 * VPProcessTypeCriteria queries it by these same property names.
 */
package com.vp.vpserver.server.model;

/**
 * A process type of the organization. path names its .dat file in the organization's Process
 * folder, or is null when it has none.
 */
public class VPProcessType {

	private int Id;
	private String processTypeId;
	private String name;
	private String description;
	private String kind;
	private String subKind;
	private String source;
	private String authorProjectId;
	private String path;
	/**
	 * Set by VPProcessTypeDAO.createVPProcessType from the current organization and matched by
	 * VPProcessTypeCriteria, so a row stored under another id is left out of criteria results.
	 */
	private int orgId;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public String getProcessTypeId() {
		return processTypeId;
	}

	public void setProcessTypeId(String value) {
		this.processTypeId = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	public String getKind() {
		return kind;
	}

	public void setKind(String value) {
		this.kind = value;
	}

	public String getSubKind() {
		return subKind;
	}

	public void setSubKind(String value) {
		this.subKind = value;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String value) {
		this.source = value;
	}

	public String getAuthorProjectId() {
		return authorProjectId;
	}

	public void setAuthorProjectId(String value) {
		this.authorProjectId = value;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String value) {
		this.path = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}
}
