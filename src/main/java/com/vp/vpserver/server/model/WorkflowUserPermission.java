/*
 * Holds one permission row for a workflow as a plain bean: four boolean grants, the workflow and
 * organization ids, and two nullable grantee ids. The booleans default to false, so a new object
 * grants nothing until set.
 */
package com.vp.vpserver.server.model;

/**
 * What a user (userInfoId) or a user group (userGroupId) may do with a workflow; the other id
 * is null.
 */
public class WorkflowUserPermission {

	private int Id;
	private int workflowId;
	/**
	 * Integer rather than int so the unused id can be null; unboxing a null into an int throws
	 * NullPointerException.
	 */
	private Integer userInfoId;
	private Integer userGroupId;
	/**
	 * Flags are stored independently; nothing here makes owner imply the others.
	 */
	private boolean owner;
	private boolean edit;
	private boolean view;
	private boolean initiate;
	private int orgId;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public int getWorkflowId() {
		return workflowId;
	}

	public void setWorkflowId(int value) {
		this.workflowId = value;
	}

	public Integer getUserInfoId() {
		return userInfoId;
	}

	public void setUserInfoId(Integer value) {
		this.userInfoId = value;
	}

	public Integer getUserGroupId() {
		return userGroupId;
	}

	public void setUserGroupId(Integer value) {
		this.userGroupId = value;
	}

	public boolean getOwner() {
		return owner;
	}

	public void setOwner(boolean value) {
		this.owner = value;
	}

	public boolean getEdit() {
		return edit;
	}

	public void setEdit(boolean value) {
		this.edit = value;
	}

	public boolean getView() {
		return view;
	}

	public void setView(boolean value) {
		this.view = value;
	}

	public boolean getInitiate() {
		return initiate;
	}

	public void setInitiate(boolean value) {
		this.initiate = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}
}
