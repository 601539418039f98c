package com.vp.selritia.model;

/**
 * Names a diagram to open (at a revision, or the latest when it is 0), one of its elements, or the
 * page of its topics to list (from 1; 0 is the first).
 */
public class TWKSelriTiaOpenDiagramRequestData extends TWKSelriTiaDiagramRequestData {

	private int revision;
	private String elementId;
	private int page;

	public int getRevision() {
		return revision;
	}

	public String getElementId() {
		return elementId;
	}

	public int getPage() {
		return page;
	}
}
