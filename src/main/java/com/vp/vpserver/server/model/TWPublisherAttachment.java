package com.vp.vpserver.server.model;

/**
 * A file attached to a topic post; size is in bytes.
 */
public class TWPublisherAttachment {

	private int Id;
	private long size;
	private int orgId;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long value) {
		this.size = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}
}
