package com.vp.selritia.model;

import java.util.Map;

/**
 * A diagram, or a shape or connector of it, as its project file holds it: its id, its type, its
 * name and its layer, and, when its details are asked for, all its properties and its parts.
 */
public class TWKSelriTiaDiagramElement {

	private String id;
	private String type;
	private String name;
	private String layerId;
	private Map<String, String> properties;
	private TWKSelriTiaDiagramElement[] children;

	public void setId(String id) {
		this.id = id;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLayerId(String layerId) {
		this.layerId = layerId;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	public void setChildren(TWKSelriTiaDiagramElement[] children) {
		this.children = children;
	}
}
