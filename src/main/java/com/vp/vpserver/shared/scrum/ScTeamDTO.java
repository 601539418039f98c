package com.vp.vpserver.shared.scrum;

/**
 * A team of a scrum project: its team id and name.
 */
public class ScTeamDTO {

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
