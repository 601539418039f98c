package com.vp.vpserver.server.model;

import java.sql.Timestamp;

/**
 * A published diagram shared privately with one viewer: who shared it (a userInfoId), when,
 * when the viewer last opened it and how many comments the viewer has posted on it.
 */
public class TWPublishSharedDiagram {

	private int Id;
	private int sharedBy;
	private Timestamp sharedAt;
	private Timestamp lastVisitedAt;
	private int postedCount;
	private int orgId;
	private TWPublishDiagram publishDiagram;
	private TWPublisherViewer sharedTo;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public int getSharedBy() {
		return sharedBy;
	}

	public void setSharedBy(int value) {
		this.sharedBy = value;
	}

	public Timestamp getSharedAt() {
		return sharedAt;
	}

	public void setSharedAt(Timestamp value) {
		this.sharedAt = value;
	}

	public Timestamp getLastVisitedAt() {
		return lastVisitedAt;
	}

	public void setLastVisitedAt(Timestamp value) {
		this.lastVisitedAt = value;
	}

	public int getPostedCount() {
		return postedCount;
	}

	public void setPostedCount(int value) {
		this.postedCount = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}

	public TWPublishDiagram getPublishDiagram() {
		return publishDiagram;
	}

	public void setPublishDiagram(TWPublishDiagram value) {
		this.publishDiagram = value;
	}

	public TWPublisherViewer getSharedTo() {
		return sharedTo;
	}

	public void setSharedTo(TWPublisherViewer value) {
		this.sharedTo = value;
	}
}
