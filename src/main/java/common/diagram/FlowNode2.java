package common.diagram;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A shape of a diagram: its ids, its type (a model type name such as _WorkflowUserTask) and its
 * name, with the connections that end and start at it.
 */
public class FlowNode2 {

	private final String id;
	private final String vpId;
	private final String type;
	private final String name;
	private final List<Connection> incomingFlows = new ArrayList<Connection>();
	private final List<Connection> outgoingFlows = new ArrayList<Connection>();

	/** Any value may be null. */
	public FlowNode2(String id, String vpId, String type, String name) {
		this.id = id;
		this.vpId = vpId;
		this.type = type;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getVpId() {
		return vpId;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public void addIncomingFlow(Connection connection) {
		incomingFlows.add(connection);
	}

	public void addOutgoingFlow(Connection connection) {
		outgoingFlows.add(connection);
	}

	public Iterator<Connection> getIncomingFlows() {
		return incomingFlows.iterator();
	}

	public Iterator<Connection> getOutgoingFlows() {
		return outgoingFlows.iterator();
	}
}
