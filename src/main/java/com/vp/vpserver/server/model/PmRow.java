/*
 * Persistent bean for one row of a PmMap, holding its row id, name, organization id and owning
 * map; the callbacks of PmMap.rows call setMap with that map or with null.
 */
package com.vp.vpserver.server.model;

/**
 * A row of a process map.
 */
public class PmRow {

	private int Id;
	private String name;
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
