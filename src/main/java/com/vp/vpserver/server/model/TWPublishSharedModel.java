/*
 * Holds just a persistence id, the organization id and the receiving viewer.
 * TWPublishSharedModelDAO.deleteAndDissociate reads sharedTo to drop the share from that viewer
 * before deleting it.
 */
package com.vp.vpserver.server.model;

/**
 * A model element shared privately with one viewer.
 */
public class TWPublishSharedModel {

	private int Id;
	private int orgId;
	private TWPublisherViewer sharedTo;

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

	public TWPublisherViewer getSharedTo() {
		return sharedTo;
	}

	public void setSharedTo(TWPublisherViewer value) {
		this.sharedTo = value;
	}
}
