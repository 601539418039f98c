package com.vp.vpserver.server.model;

/**
 * What a user story refers to (UxUserStory.references): the kind of reference, its name and
 * its path.
 */
public class UxUserStoryReference {

	private int refType;
	private String name;
	private String path;

	public int getRefType() {
		return refType;
	}

	public void setRefType(int value) {
		this.refType = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String value) {
		this.path = value;
	}
}
