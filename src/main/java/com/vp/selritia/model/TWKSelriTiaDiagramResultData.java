package com.vp.selritia.model;

import common.topic.TopicDto;
import lib.io.RevisionEntry;

/**
 * An opened diagram: the published diagram's number, name and type, the revision it was read
 * from, and the elements its viewers see; or one element (or the diagram itself) with its topics
 * or details, and the project's revisions.
 */
public class TWKSelriTiaDiagramResultData extends TWKSelritiaResultData {

	private int diagramId;
	private String name;
	private String type;
	private int revision;
	private TWKSelriTiaDiagramElement[] elements;
	private TWKSelriTiaDiagramElement element;
	private TopicDto[] topics;
	private RevisionEntry[] revisions;

	public void setDiagramId(int diagramId) {
		this.diagramId = diagramId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setRevision(int revision) {
		this.revision = revision;
	}

	public void setElements(TWKSelriTiaDiagramElement[] elements) {
		this.elements = elements;
	}

	public void setElement(TWKSelriTiaDiagramElement element) {
		this.element = element;
	}

	public void setTopics(TopicDto[] topics) {
		this.topics = topics;
	}

	public void setRevisions(RevisionEntry[] revisions) {
		this.revisions = revisions;
	}
}
