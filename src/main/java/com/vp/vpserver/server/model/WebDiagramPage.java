/*
 * Holds one page row: its Id and a reference to its WebDiagram, which WebDiagram.pages sets and
 * clears.
 */
package com.vp.vpserver.server.model;

/**
 * A page of a web diagram.
 */
public class WebDiagramPage {

	private int Id;
	private WebDiagram diagram;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public WebDiagram getDiagram() {
		return diagram;
	}

	public void setDiagram(WebDiagram value) {
		this.diagram = value;
	}
}
