package com.vp.vpserver.shared.model;

/**
 * A project folder offered when a project is created: its id, the id of its parent folder (null at
 * the top level) and its name.
 */
public class CoFolderDTO {

	private int id;
	private Integer parentId;
	private String name;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Integer getParentId() {
		return parentId;
	}

	public void setParentId(Integer parentId) {
		this.parentId = parentId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
