package core.diagram;

import lib.element.ModelElement;

/**
 * One diagram of an opened project: the model element of the diagram, whose shapes and
 * connectors (at any depth) are found by their id attribute.
 */
public class DiagramModel {

	private final ModelElement diagram;

	/** @param diagram the diagram's element of the project file */
	public DiagramModel(ModelElement diagram) {
		this.diagram = diagram;
	}

	/** @return the shape or connector of that id, or null when the diagram has none */
	public DiagramElement findElement(String id) {
		ModelElement found = id == null ? null : find(diagram, id);
		return found == null ? null : new DiagramElement(found);
	}

	private static ModelElement find(ModelElement element, String id) {
		for (ModelElement child : element.getChildren()) {
			if (id.equals(child.getAttribute("id")))
				return child;
			ModelElement found = find(child, id);
			if (found != null)
				return found;
		}
		return null;
	}
}
