package lib.element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A model element read from serialized model data: its type (the XML tag), its attributes in
 * the order they were set, its child elements and its text. Built by core.model.ModelConverter and
 * written back by ModelElementSerializer.
 */
public class ModelElement {

	private final String type;
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();
	private final List<ModelElement> children = new ArrayList<ModelElement>();
	private String text;

	public ModelElement(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	/** The name attribute, or null when it has none. */
	public String getName() {
		return attributes.get("name");
	}

	public String getAttribute(String name) {
		return attributes.get(name);
	}

	/** A null value removes the attribute. */
	public void setAttribute(String name, String value) {
		if (value == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, value);
		}
	}

	public Map<String, String> getAttributes() {
		return Collections.unmodifiableMap(attributes);
	}

	public void addChild(ModelElement child) {
		children.add(child);
	}

	public List<ModelElement> getChildren() {
		return Collections.unmodifiableList(children);
	}

	/** The element's text, or null when it has none. */
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
