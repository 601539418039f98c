package core.diagram;

import lib.element.ModelElement;

/**
 * A shape or connector of a diagram, as a DiagramModel finds it: the model element that the
 * project file holds for it.
 */
public class DiagramElement {

	private final ModelElement element;

	DiagramElement(ModelElement element) {
		this.element = element;
	}

	/** @return the id of the layer the element lies on (its layerId attribute); null for none */
	public String getLayerId() {
		return element.getAttribute("layerId");
	}
}
