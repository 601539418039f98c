/*
 * A plain holder for one referenced-project row: its row id, the TwId string that identifies the
 * referenced project, and a TWProject link.
 */
package com.vp.vpserver.server.model;

/**
 * A project (by its TwId) that a project references.
 */
public class TWReferencedProject {

	private int Id;
	private String TwId;
	private TWProject tWProject;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public String getTwId() {
		return TwId;
	}

	public void setTwId(String value) {
		this.TwId = value;
	}

	public TWProject gettWProject() {
		return tWProject;
	}

	public void settWProject(TWProject value) {
		this.tWProject = value;
	}
}
