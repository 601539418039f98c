package com.vp.vpserver.shared.scrum;

/**
 * A release of the story map: its release id, name and date (milliseconds, null for none).
 */
public class ScReleaseDTO {

	private int id;
	private String name;
	private Long date;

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

	public Long getDate() {
		return date;
	}

	public void setDate(Long date) {
		this.date = date;
	}
}
