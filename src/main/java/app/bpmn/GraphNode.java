/*
 * Represents one node of the process graph, tied to exactly one ModelElement and optionally to a
 * parent Process. A node may hold a diagram shape (nodeRef) and a diagram connection (flowRef);
 * resolve turns those diagram references into links to other GraphNodes through a ModelIndex, so
 * every node must be put in the index before any node is resolved. Incoming and outgoing arrays
 * are rebuilt as new arrays on each change rather than edited in place.
 */
package app.bpmn;

import common.diagram.Connection;
import common.diagram.FlowNode2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class GraphNode {
	public final String nodeId;
	public final NodeType type;
	private final ModelElement element;
	private Process parent;

	/**
	 * Registers itself on element, which must not be null; the element then points at the last node
	 * built for it.
	 */
	public GraphNode(String nodeId, NodeType type, ModelElement element) {
		super();
		this.nodeId = nodeId;
		this.type = type;
		this.element = element;
		this.element.setNode(this);
	}

	public void setParent(Process process) {
		this.parent = process;
	}

	public Process getParent() {
		return parent;
	}

	public ModelElement getElement() {
		return element;
	}

	public final String getNodeId() {
		return nodeId;
	}

	/**
	 * Set through setNodeRef and setFlowRef before resolve, which reads only the ones that are
	 * non-null.
	 */
	private FlowNode2 nodeRef = null;
	private Connection flowRef = null;
	private GraphNode sourceNode;
	private GraphNode targetNode;
	/**
	 * Null until resolve runs on a node with a nodeRef or an add method is called, so callers must
	 * allow for null.
	 */
	private GraphNode[] incoming;
	private GraphNode[] outgoing;

	public void setNodeRef(FlowNode2 nodeRef) {
		this.nodeRef = nodeRef;
	}
	public void setFlowRef(Connection flowRef) {
		this.flowRef = flowRef;
	}
	
	// Looks up the linked graph nodes by id in the given index
	public void resolve(ModelIndex index) {
		// Prefers the connection's sourceRef and targetRef and falls back to source and target; an
		// id missing from the index leaves that end null.
		if (flowRef != null) {
			if (flowRef.getSourceRef() != null)
				sourceNode = index.getNode(flowRef.getSourceRef().getId());
			else if (flowRef.getSource() != null)
				sourceNode = index.getNode(flowRef.getSource().getId());
			if (flowRef.getTargetRef() != null)
				targetNode = index.getNode(flowRef.getTargetRef().getId());
			else if (flowRef.getTarget() != null)
				targetNode = index.getNode(flowRef.getTarget().getId());
		}

		if (nodeRef != null) {
			// Holds the flow nodes themselves, looked up by connection id; flows with no indexed
			// node are dropped, so three incoming flows with one unindexed give an array of length
			// two.
			Collection<GraphNode> nodes = new ArrayList<GraphNode>();
			Iterator iter = nodeRef.getIncomingFlows();
			while(iter.hasNext()) {
				GraphNode n = index.getNode(((Connection)iter.next()).getId());
				if (n != null) nodes.add(n);
			}
			incoming = nodes.toArray(new GraphNode[nodes.size()]);
			
			nodes = new ArrayList<GraphNode>();
			iter = nodeRef.getOutgoingFlows();
			while(iter.hasNext()) {
				GraphNode n = index.getNode(((Connection)iter.next()).getId());
				if (n != null) nodes.add(n);
			}
			outgoing = nodes.toArray(new GraphNode[nodes.size()]);
		}
	}
	
	public boolean hasNodeRef() {
		return nodeRef != null;
	}
	public boolean hasFlowRef() {
		return flowRef != null;
	}

	public GraphNode getSourceNode() {
		return sourceNode;
	}

	public GraphNode getTargetNode() {
		return targetNode;
	}

	public void setSourceAndTarget(GraphNode sourceNode, GraphNode targetNode) {
		this.sourceNode = sourceNode;
		this.targetNode = targetNode;
	}

	public GraphNode[] getIncoming() {
		return incoming;
	}

	public GraphNode[] getOutgoing() {
		return outgoing;
	}

	public void addIncoming(GraphNode node) {
		incoming = appendNode(incoming, node);
	}
	public void removeIncoming(GraphNode node) {
		incoming = removeNode(incoming, node);
	}
	public void addOutgoing(GraphNode node) {
		outgoing = appendNode(outgoing, node);
	}
	public void removeOutgoing(GraphNode node) {
		outgoing = removeNode(outgoing, node);
	}
	
	/**
	 * Copies into a new array so arrays already returned by getIncoming or getOutgoing stay
	 * unchanged; duplicates are not checked, so adding a node twice lists it twice.
	 */
	private GraphNode[] appendNode(GraphNode[] arr, GraphNode node) {
		Collection<GraphNode> nodes = new ArrayList<GraphNode>();
		if (arr != null) 
			for (GraphNode n : arr)
				nodes.add(n);
		nodes.add(node);
		return nodes.toArray(new GraphNode[nodes.size()]);
	}
	
	/**
	 * Compares by identity and drops every occurrence; a null input array yields an empty array,
	 * not null.
	 */
	private GraphNode[] removeNode(GraphNode[] arr, GraphNode node) {
		Collection<GraphNode> nodes = new ArrayList<GraphNode>();
		if (arr != null) 
			for (GraphNode n : arr)
				if (n != node) nodes.add(n);
		return nodes.toArray(new GraphNode[nodes.size()]);
	}

	/**
	 * Base defaults: no attached node, zero insets and a 100 by 40 default size.
	 */
	public GraphNode getAttachedNode() { return null; }

	public int getInsetX() { return 0; }
	public int getInsetY() { return 0; }
	public int getDefaultWidth() { return 100; }
	public int getDefaultHeight() { return 40; }
}
