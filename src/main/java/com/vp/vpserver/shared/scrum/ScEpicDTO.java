package com.vp.vpserver.shared.scrum;

/**
 * A card of the story map made from a user story or an epic: its id, name, status, and whether it
 * is in the backlog.
 */
public class ScEpicDTO {

	private int id;
	private String name;
	private int status;
	private boolean backlog;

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

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isBacklog() {
		return backlog;
	}

	public void setBacklog(boolean backlog) {
		this.backlog = backlog;
	}
}
