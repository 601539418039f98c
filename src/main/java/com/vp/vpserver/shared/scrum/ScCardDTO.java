package com.vp.vpserver.shared.scrum;

/**
 * A card of the story map: its card id, name and status.
 */
public class ScCardDTO {

	private int id;
	private String name;
	private int status;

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
}
