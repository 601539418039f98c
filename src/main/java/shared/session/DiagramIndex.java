package shared.session;

import java.util.HashMap;
import java.util.Map;

import shared.diagram.DiagramConnector;
import shared.diagram.DiagramNode;

/**
 * The shapes and connectors of a project's diagrams, by id.
 */
public class DiagramIndex {

	private final Map<String, DiagramNode> nodes = new HashMap<String, DiagramNode>();
	private final Map<String, DiagramConnector> connectors = new HashMap<String, DiagramConnector>();

	public void addNode(DiagramNode node) {
		nodes.put(node.getId(), node);
	}

	public void addConnector(DiagramConnector connector) {
		connectors.put(connector.getId(), connector);
	}

	/** @return the shape of that id, or null */
	public DiagramNode findNode(String id) {
		return nodes.get(id);
	}

	/** @return the connector of that id, or null */
	public DiagramConnector findConnector(String id) {
		return connectors.get(id);
	}
}
