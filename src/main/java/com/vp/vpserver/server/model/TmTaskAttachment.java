package com.vp.vpserver.server.model;

/**
 * A file attached to a task; size is in bytes, and a deleted attachment keeps its row.
 */
public class TmTaskAttachment {

	private int Id;
	private long size;
	private boolean deleted;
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

	public boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(boolean value) {
		this.deleted = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}
}
