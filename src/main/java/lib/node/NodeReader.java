package lib.node;

import lib.xml.XmlElement;

/**
 * Reads a member element of a model (a column, an attribute or an operation of a class) as the
 * text it stands for: its name attribute, or its own text when it has no name.
 */
public class NodeReader {

	private final XmlElement element;

	private NodeReader(XmlElement element) {
		this.element = element;
	}

	public static NodeReader read(XmlElement element) {
		return new NodeReader(element);
	}

	/** @return the member's text, trimmed; null when it has none */
	public String getText() {
		String text = element.hasAttribute("name") ? element.getAttribute("name") : element.getText();
		return text == null ? null : text.trim();
	}
}
