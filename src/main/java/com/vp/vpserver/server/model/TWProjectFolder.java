/*
 * Represents one folder node: parent points up, and subFolders wraps the private child set with
 * callbacks that set a child's parent to this folder or back to null, which puts the child at the
 * root.
 */
package com.vp.vpserver.server.model;

import java.util.HashSet;
import java.util.Set;

/**
 * A folder of the project tree; a folder without parent is at the root.
 */
public class TWProjectFolder {

	private int Id;
	private String Name;
	private int orgId;
	private TWProjectFolder parent;
	/**
	 * Mapped child set, reached only through the private accessors and the subFolders wrapper.
	 */
	private Set<TWProjectFolder> ORM_subFolders = new HashSet<TWProjectFolder>();

	public final TWProjectFolderSetCollection subFolders = new TWProjectFolderSetCollection(this::getORM_subFolders,
			x -> x.setParent(this), x -> x.setParent(null));

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public String getName() {
		return Name;
	}

	public void setName(String value) {
		this.Name = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}

	public TWProjectFolder getParent() {
		return parent;
	}

	public void setParent(TWProjectFolder value) {
		this.parent = value;
	}

	private Set<TWProjectFolder> getORM_subFolders() {
		return ORM_subFolders;
	}

	private void setORM_subFolders(Set<TWProjectFolder> value) {
		this.ORM_subFolders = value;
	}
}
