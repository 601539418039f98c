package com.vp.vpserver.server.model;

/**
 * A layer of a published diagram, named by the layer id of the diagram model; the
 * diagram's shareLayerOption decides whether its layers are the shared ones or the hidden ones.
 */
public class TWPublishDiagramLayer {

	private int Id;
	private String layerId;
	private int orgId;
	private TWPublishDiagram publishDiagram;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public String getLayerId() {
		return layerId;
	}

	public void setLayerId(String value) {
		this.layerId = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}

	public TWPublishDiagram getPublishDiagram() {
		return publishDiagram;
	}

	public void setPublishDiagram(TWPublishDiagram value) {
		this.publishDiagram = value;
	}
}
