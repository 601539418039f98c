/*
 * Holds one element of the process model: its id and kind, a name, the raw JSON and a properties
 * object, plus links to source, target, incoming and outgoing elements. init fills the descriptive
 * data after construction, and the typed property getters read from the properties object, giving
 * null or a caller default for missing or JSON-null values. Links can be set directly, or copied
 * from the GraphNode registered through setNode by calling resolveLinks once that node has been
 * resolved.
 */
package app.bpmn;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;

public class ModelElement {
	public final String elementId;
	public final ElementType type;
	private String name;
	/**
	 * Both null until init runs; the property getters then return null or their default.
	 */
	private JsonObject json;
	private JsonObject properties;
	private ModelElement sourceElement;
	private ModelElement targetElement;
	private ModelElement[] incoming;
	private ModelElement[] outgoing;
	/**
	 * Set by the GraphNode constructor; resolveLinks needs it to be non-null.
	 */
	private GraphNode node;

	public ModelElement(String elementId, ElementType type) {
		super();
		this.elementId = elementId;
		this.type = type;
	}

	public final String getElementId() {
		return elementId;
	}

	public void init(String name, JsonObject json, JsonObject properties) {
		this.name = name;
		this.json = json;
		this.properties = properties;
	}

	public String getName() { return name; }
	public JsonObject getJson() { return json; }

	/**
	 * A missing properties object and a missing key both give null here.
	 */
	private JsonElement getRawProperty(String key) {
		if (properties == null) return null;
		return properties.get(key);
	}
	
	public String getStringProperty(String key) {
		JsonElement el = getRawProperty(key);
		if (el == null || el.isJsonNull()) return null;
		// A number or boolean is returned as text, so 3 becomes "3"; an object value makes Gson's
		// getAsString throw.
		return el.getAsString();
	}

	public boolean getBooleanProperty(String key, boolean defaultValue) {
		JsonElement el = getRawProperty(key);
		if (el == null || el.isJsonNull()) return defaultValue;
		// A string value is parsed, so "true" gives true and any other text gives false instead of
		// the default.
		return el.getAsBoolean();
	}

	public float getFloatProperty(String key, float defaultValue) {
		JsonElement el = getRawProperty(key);
		if (el == null || el.isJsonNull()) return defaultValue;
		// A numeric string such as "2.5" is parsed; non-numeric text throws rather than falling
		// back to the default.
		return el.getAsFloat();
	}

	public String[] getStringArrayProperty(String key) {
		JsonElement el = getRawProperty(key);
		if (el == null || el.isJsonNull()) return null;
		Collection<String> config = new ArrayList<String>();
		// The value must be a JSON array or this throws; JSON-null entries stay as null slots, so
		// ["a", null] gives a two-element array.
		for (JsonElement e : el.getAsJsonArray())
			config.add(e.isJsonNull() ? null : e.getAsString());
		return config.toArray(new String[config.size()]);
	}

	public ModelElement getParentElement() {
		return null;
	}

	public ModelElement getSourceElement() {
		return sourceElement;
	}

	public ModelElement getTargetElement() {
		return targetElement;
	}

	public void setSourceAndTarget(ModelElement sourceElement, ModelElement targetElement) {
		this.sourceElement = sourceElement;
		this.targetElement = targetElement;
	}

	public ModelElement[] getIncoming() {
		return incoming;
	}

	public ModelElement[] getOutgoing() {
		return outgoing;
	}

	public void addIncoming(ModelElement element) {
		incoming = appendElement(incoming, element);
	}
	public void removeIncoming(ModelElement element) {
		incoming = removeElement(incoming, element);
	}
	public void addOutgoing(ModelElement element) {
		outgoing = appendElement(outgoing, element);
	}
	public void removeOutgoing(ModelElement element) {
		outgoing = removeElement(outgoing, element);
	}

	/**
	 * Builds a new array each time, leaving any array already handed out untouched; removal
	 * compares by identity.
	 */
	private ModelElement[] appendElement(ModelElement[] arr, ModelElement element) {
		Collection<ModelElement> elements = new ArrayList<ModelElement>();
		if (arr != null)
			for (ModelElement e : arr)
				elements.add(e);
		elements.add(element);
		return elements.toArray(new ModelElement[elements.size()]);
	}

	private ModelElement[] removeElement(ModelElement[] arr, ModelElement element) {
		Collection<ModelElement> elements = new ArrayList<ModelElement>();
		if (arr != null)
			for (ModelElement e : arr)
				if (e != element) elements.add(e);
		return elements.toArray(new ModelElement[elements.size()]);
	}

	public void setNode(GraphNode node) {
		this.node = node;
	}

	// Copies the links of the graph node over to the matching model elements
	public void resolveLinks() {
		// Throws NullPointerException if setNode was never called.
		GraphNode node = this.node;
		GraphNode source = node.getSourceNode();
		if (source != null)
			sourceElement = source.getElement();
		GraphNode target = node.getTargetNode();
		if (target != null)
			targetElement = target.getElement();
		GraphNode[] incoming = node.getIncoming();
		// A null or empty node array leaves this element's current list in place rather than
		// clearing it, so earlier addIncoming results survive.
		if (incoming != null && incoming.length > 0) {
			Collection<ModelElement> elements = new ArrayList<ModelElement>();
			for (GraphNode n : incoming)
				elements.add(n.getElement());
			this.incoming = elements.toArray(new ModelElement[elements.size()]);
		}
		GraphNode[] outgoing = node.getOutgoing();
		if (outgoing != null && outgoing.length > 0) {
			Collection<ModelElement> elements = new ArrayList<ModelElement>();
			for (GraphNode n : outgoing)
				elements.add(n.getElement());
			this.outgoing = elements.toArray(new ModelElement[elements.size()]);
		}
	}
}
