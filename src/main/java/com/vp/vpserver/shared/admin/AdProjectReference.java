package com.vp.vpserver.shared.admin;

/**
 * A project with the projects it references, each with its own references. A project met again
 * further down carries no references, so the tree ends there.
 */
public class AdProjectReference {

	private int id;
	private String name;
	private AdProjectReference[] references;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public AdProjectReference[] getReferences() {
		return references;
	}

	public void setReferences(AdProjectReference[] references) {
		this.references = references;
	}
}
