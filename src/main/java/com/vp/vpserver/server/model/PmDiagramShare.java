/*
 * Persistent bean linking an organization id to a shared WebDiagram; PmDiagramShareCriteria
 * filters it by Id, orgId or the diagram's Id.
 */
package com.vp.vpserver.server.model;

/**
 * A share of a web diagram.
 */
public class PmDiagramShare {

	private int Id;
	private int orgId;
	private WebDiagram diagram;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}

	public WebDiagram getDiagram() {
		return diagram;
	}

	public void setDiagram(WebDiagram value) {
		this.diagram = value;
	}
}
