/*
 * Plain bean for one process row, which the ORM reads and writes through these getters and
 * setters; VPProcessCriteria queries it by the same property names and always adds a match on
 * orgId.
 */
package com.vp.vpserver.server.model;

/**
 * A process of a project (twProjectId is the project's TwId) whose type is the VPProcessType with
 * processTypeId typeId.
 */
public class VPProcess {

	private int Id;
	private String processId;
	private String name;
	private String typeId;
	private String twProjectId;
	/**
	 * Matched against the current organization id by every VPProcessCriteria.
	 */
	private int orgId;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String value) {
		this.processId = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getTypeId() {
		return typeId;
	}

	public void setTypeId(String value) {
		this.typeId = value;
	}

	public String getTwProjectId() {
		return twProjectId;
	}

	public void setTwProjectId(String value) {
		this.twProjectId = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}
}
