package common.diagram;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One diagram of a diagram document, holding its flow nodes and connections in document order.
 * Its id, when set, is the id of the diagram's model.
 */
public class DiagramNode {

	private final String id;
	private final String vpId;
	private final List<FlowNode2> flowNodes = new ArrayList<FlowNode2>();
	private final List<Connection> connections = new ArrayList<Connection>();

	/** Either id may be null. */
	public DiagramNode(String id, String vpId) {
		this.id = id;
		this.vpId = vpId;
	}

	public String getId() {
		return id;
	}

	public String getVpId() {
		return vpId;
	}

	public void addFlowNode(FlowNode2 flowNode) {
		flowNodes.add(flowNode);
	}

	public void addConnection(Connection connection) {
		connections.add(connection);
	}

	public Iterator<FlowNode2> getFlowNodes() {
		return flowNodes.iterator();
	}

	public Iterator<Connection> getConnections() {
		return connections.iterator();
	}
}
