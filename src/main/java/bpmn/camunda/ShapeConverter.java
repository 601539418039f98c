package bpmn.camunda;

import app.bpmn.GraphNode;
import app.workflow.convert.BpmnExporter;
import app.convert.DiagramNames;
import lib.xml.XmlElement;

/**
 * 
 * Represents the base class for all object capable of generating nodes, which
 * are represented as shapes in the picture.
 *
 */
public abstract class ShapeConverter extends ElementConverter {
	/**
	 * Builds a shape element in the diagram.
	 * 
	 * @param parent the parent of the process element
	 * @param diagramNode the body of the current diagram tag to be filled in
	 * @param node the graph node
	 * @param ctx the model exporter
	 * @return the newly created element
	 */
	@Override
	protected XmlElement buildElement(final XmlElement parent, final XmlElement diagramNode, final GraphNode node,
			final BpmnExporter ctx) {
		// The parent argument is not used; the shape is added under the diagram node.
		return buildShapeElement(diagramNode, node, ctx);
	}

	/**
	 * Builds the shape tag with the specified parent and set all associated attributes related to shape.
	 * 
	 * @param parent the parent tag
	 * @param node the graph node
	 * @param ctx the model exporter
	 * @return the newly constructed tag
	 */
	static XmlElement buildShapeElement(final XmlElement parent, final GraphNode node, final BpmnExporter ctx) {
		final XmlElement elem = parent.addElement(DiagramNames.Elements.SHAPE);
		writeDiagramId(elem, node, ctx);
		// With reference=true, a DataObject or DataStore is referenced by its "-reference" id, for
		// example "d1-reference".
		writeRefAttribute(elem, "bpmnElement", node.getElement(), ctx, true);

		final XmlElement bounds = elem.addElement(DiagramNames.Elements.BOUNDS);
		// These are the node's absolute insets. addBounds in ElementConverter instead makes them
		// relative to the default bounds. Width and height are the node's default size.
		bounds.setIntAttribute("x", node.getInsetX());
		bounds.setIntAttribute("y", node.getInsetY());
		bounds.setIntAttribute("width", node.getDefaultWidth());
		bounds.setIntAttribute("height", node.getDefaultHeight());

		return elem;
	}
}
