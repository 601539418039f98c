package com.vp.vpserver.shared.scrum;

/**
 * A tag of a scrum project: its tag id, name, description, background (color) and foreground
 * colours, and whether it is active. Sent as JSON by the REST resources and in the project notices.
 */
public class ScTagDTO {

	private int id;
	private String name;
	private String description;
	private String color;
	private String fgColor;
	private boolean active;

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getFgColor() {
		return fgColor;
	}

	public void setFgColor(String fgColor) {
		this.fgColor = fgColor;
	}

	public boolean getActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
