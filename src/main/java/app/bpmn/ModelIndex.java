/*
 * Keeps three id-keyed lookup tables for one Process: model elements, graph nodes and JSON
 * objects. Putting an entry under an id already present replaces the earlier one.
 * GraphNode.resolve reads nodes from this index, so all nodes should be put before resolution
 * begins. The array getters copy out of HashMap values, so their order is unspecified and may
 * change after further puts.
 */
package app.bpmn;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ModelIndex {
	public final Process model;
	private Map<String, ModelElement> elementMap;
	private Map<String, GraphNode> nodeMap;
	private Map<String, JsonObject> jsonMap;
	
	public ModelIndex(Process model) {
		super();
		this.model = model;
		this.elementMap = new HashMap<String, ModelElement>();
		this.nodeMap = new HashMap<String, GraphNode>();
		this.jsonMap = new HashMap<String, JsonObject>();
	}

	public void putElement(ModelElement element) {
		this.elementMap.put(element.getElementId(), element);
	}
	
	public ModelElement getElement(String elementId) {
		return this.elementMap.get(elementId);
	}
	
	public void putNode(GraphNode node) {
		this.nodeMap.put(node.getNodeId(), node);
	}
	
	/**
	 * Returns null for an unknown id, which resolve relies on to drop unindexed flows.
	 */
	public GraphNode getNode(String nodeId) {
		return this.nodeMap.get(nodeId);
	}
	
	public void putJson(String jsonId, JsonObject json) {
		this.jsonMap.put(jsonId, json);
	}
	
	public JsonObject getJson(String jsonId) {
		return this.jsonMap.get(jsonId);
	}

	/**
	 * Compares by enum identity; a null type matches elements whose own type is null.
	 */
	public ModelElement[] getElementsByType(ElementType type) {
		Collection<ModelElement> elements = new ArrayList<ModelElement>();
		for (ModelElement e : elementMap.values())
			if (e.type == type) elements.add(e);
		return elements.toArray(new ModelElement[elements.size()]);
	}

	public ModelElement[] getAllElements() {
		Collection<ModelElement> elements = new ArrayList<ModelElement>();
		for (ModelElement e : elementMap.values())
			elements.add(e);
		return elements.toArray(new ModelElement[elements.size()]);
	}

	public GraphNode[] getNodesByType(NodeType type) {
		Collection<GraphNode> nodes = new ArrayList<GraphNode>();
		for (GraphNode n : nodeMap.values())
			if (n.type == type) nodes.add(n);
		return nodes.toArray(new GraphNode[nodes.size()]);
	}

	public GraphNode[] getAllNodes() {
		Collection<GraphNode> nodes = new ArrayList<GraphNode>();
		for (GraphNode n : nodeMap.values())
			nodes.add(n);
		return nodes.toArray(new GraphNode[nodes.size()]);
	}
}
