package com.vp.selritia.model;

/**
 * The share links of a diagram that a client asked for.
 */
public class TWKSelriTiaGetDiagramShareCodeResultData extends TWKSelritiaResultData {

	private TWKSelriTiaShareLink[] links;

	public void setLinks(TWKSelriTiaShareLink[] links) {
		this.links = links;
	}
}
