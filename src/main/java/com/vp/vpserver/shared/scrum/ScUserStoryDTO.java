package com.vp.vpserver.shared.scrum;

/**
 * A user story of a scrum project: its user story id and name.
 */
public class ScUserStoryDTO {

	private int id;
	private String name;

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
}
