package com.vp.vpserver.shared.scrum;

/**
 * A project in the project list of a scrum user: its project id, display name, and whether it is
 * permanent (false for a temporary project, status 1).
 */
public class ScProjectDTO {

	private int id;
	private String name;
	private boolean permanent;

	public ScProjectDTO(int id, String name, boolean permanent) {
		this.id = id;
		this.name = name;
		this.permanent = permanent;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isPermanent() {
		return permanent;
	}
}
