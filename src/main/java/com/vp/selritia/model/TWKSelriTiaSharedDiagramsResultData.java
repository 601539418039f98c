package com.vp.selritia.model;

/**
 * The diagrams shared with the user.
 */
public class TWKSelriTiaSharedDiagramsResultData extends TWKSelritiaResultData {

	private TWKSelriTiaDiagramSummary[] diagrams;

	public void setDiagrams(TWKSelriTiaDiagramSummary[] diagrams) {
		this.diagrams = diagrams;
	}
}
