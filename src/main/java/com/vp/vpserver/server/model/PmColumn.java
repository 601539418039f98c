/*
 * Persistent bean for one column of a PmMap, holding its row id, name, description, organization
 * id and owning map. The link and unlink callbacks of PmMap.columns call setMap with that map or
 * with null.
 */
package com.vp.vpserver.server.model;

/**
 * A column of a process map.
 */
public class PmColumn {

	private int Id;
	private String name;
	private String description;
	private int orgId;
	private PmMap map;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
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

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}

	public PmMap getMap() {
		return map;
	}

	public void setMap(PmMap value) {
		this.map = value;
	}
}
