package com.vp.selritia.model;

/**
 * Posts a topic on a published diagram, or on one of its elements: its subject, its body and the
 * kind of action it asks for.
 */
public class TWKSelriTiaPostTopicRequestData extends TWKSelriTiaDiagramRequestData {

	private String modelId;
	private String compositeId;
	private String title;
	private String content;
	private int actionType;

	/** The id of the element the topic is about; null for the diagram itself. */
	public String getModelId() {
		return modelId;
	}

	public String getCompositeId() {
		return compositeId;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public int getActionType() {
		return actionType;
	}
}
