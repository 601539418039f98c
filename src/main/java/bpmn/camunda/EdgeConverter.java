package bpmn.camunda;

import app.bpmn.GraphNode;
import app.bpmn.ModelElement;
import app.workflow.convert.BpmnExporter;
import app.convert.DiagramNames;
import lib.xml.XmlElement;

/**
 * 
 * Represents base class for all object capable of generating XML tags for BPMN workflow flows.
 * 
 */
public abstract class EdgeConverter extends ElementConverter {
	/**
	 * Builds an edge element in the diagram.
	 * 
	 * @param parent the parent of the process element
	 * @param diagramNode the body of the current diagram element
	 * @param node the graph node
	 * @param ctx the model exporter
	 * @return the newly created element
	 */
	@Override
	protected XmlElement buildElement(final XmlElement parent, final XmlElement diagramNode, final GraphNode node,
			final BpmnExporter ctx) {
		// The parent argument is not used; the edge is added under the diagram node.
		return buildEdgeElement(diagramNode, node, ctx);
	}

	/**
	 * Builds the edge element in the diagram format. The element is added as a child of the parent and associated
	 * attributes are set, but element content is not filled in.
	 * 
	 * @param parent the parent of the object
	 * @param node the graph node attached
	 * @param ctx the model exporter
	 * @return the newly built element, with wired up attributes
	 */
	static XmlElement buildEdgeElement(final XmlElement parent, final GraphNode node, final BpmnExporter ctx) {
		// Only attributes are set here; the edge content is left for the caller.
		final XmlElement elem = parent.addElement(DiagramNames.Elements.EDGE);
		writeDiagramId(elem, node, ctx);
		// This goes through writeTargetRef, so DataObject and DataStore ids get no "-reference"
		// suffix. An element not yet generated is scheduled.
		writeTargetRef(elem, "bpmnElement", node.getElement(), ctx);
		// The source is always written before the target.
		writeSourceOrTarget(node, true, elem, ctx);
		writeSourceOrTarget(node, false, elem, ctx);
		return elem;
	}

	/**
	 * Writes the source or target definition of the given graph node. If source or target node on the model element is distinct
	 * from source or target of the graph node, the source or target node will be written out.
	 * 
	 * @param node the graph node
	 * @param source whether writing source or writing target
	 * @param elem the element
	 * @param ctx the model exporter
	 */
	private static void writeSourceOrTarget(final GraphNode node, final boolean source, final XmlElement elem,
			final BpmnExporter ctx) {
		final GraphNode endpoint = source ? node.getSourceNode() : node.getTargetNode();
		// A missing endpoint writes no attribute.
		if (endpoint != null) {
			boolean isSame = false;
			if (node.getElement() != null) {
				final ModelElement end = source ? node.getElement().getSourceElement() : node.getElement().getTargetElement();
				if (end != null) {
					isSame = end == endpoint.getElement();
				}
			}

			final String nodeTag = source ? "sourceElement" : "targetElement";
			// The attribute is written only when the graph endpoint differs (by identity) from the
			// model element's own endpoint. It is also written when the model element or its
			// endpoint is null.
			if (!isSame) {
				elem.setAttribute(nodeTag, ctx.getContext().getFlowId(endpoint));
			}
		}
	}
}
