package com.vp.vpserver.shared.webdiagram;

/**
 * The result of copying diagram shapes to another project: the diagrams copied with them (may be
 * null) and the shapes.
 */
public class WDDuplicateDiagramShapesDTO {

	private WDDiagramIdMapDTO[] diagrams;
	private WDShapeIdMapDTO[] shapes;

	public WDDiagramIdMapDTO[] getDiagrams() {
		return diagrams;
	}

	public void setDiagrams(WDDiagramIdMapDTO[] diagrams) {
		this.diagrams = diagrams;
	}

	public WDShapeIdMapDTO[] getShapes() {
		return shapes;
	}

	public void setShapes(WDShapeIdMapDTO[] shapes) {
		this.shapes = shapes;
	}
}
