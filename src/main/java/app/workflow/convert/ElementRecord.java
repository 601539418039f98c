package app.workflow.convert;

import common.diagram.Connection;
import common.diagram.FlowNode2;

/**
 * A shape or connection of a workflow diagram: its id, its name (the id of the stored model it
 * shows) and the diagram part itself. Exactly one of flowNode and connection is set.
 */
class ElementRecord {
	final String id;
	final String name;
	final FlowNode2 flowNode;
	final Connection connection;

	ElementRecord(String id, String name, FlowNode2 flowNode) {
		this.id = id;
		this.name = name;
		this.flowNode = flowNode;
		this.connection = null;
	}

	ElementRecord(String id, String name, Connection connection) {
		this.id = id;
		this.name = name;
		this.flowNode = null;
		this.connection = connection;
	}
}
