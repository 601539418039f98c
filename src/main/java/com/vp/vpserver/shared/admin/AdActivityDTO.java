package com.vp.vpserver.shared.admin;

/**
 * A just-in-time process activity as the admin lists it: its activity id, name, category and
 * visibility (accessibility).
 */
public class AdActivityDTO {

	private String id;
	private String name;
	private String category;
	private short accessibility;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public short getAccessibility() {
		return accessibility;
	}

	public void setAccessibility(short accessibility) {
		this.accessibility = accessibility;
	}
}
