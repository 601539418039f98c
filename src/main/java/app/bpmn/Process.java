/*
 * Represents one process: its id, name and JSON, plus the list of GraphNodes it contains in
 * insertion order. addChild records the node and sets the node's parent to this process, keeping
 * both sides in step.
 */
package app.bpmn;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;

public class Process {
	public final String elementId;
	public final String elementName;
	private final Collection<GraphNode> children = new ArrayList<GraphNode>();
	private final JsonObject json;
	
	public Process(String elementId, String elementName, JsonObject json) {
		super();
		this.elementId = elementId;
		this.elementName = elementName;
		this.json = json;
	}

	public final String getElementId() {
		return elementId;
	}
	public String getElementName() {
		return elementName;
	}
	public JsonObject getJson() {
		return json;
	}
	
	public void addChild(GraphNode node) {
		this.children.add(node);
		node.setParent(this);
	}
	
	/**
	 * Returns a fresh array, so changing it does not alter the process.
	 */
	public GraphNode[] getChildren() {
		return children.toArray(new GraphNode[children.size()]);
	}
}
