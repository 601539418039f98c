package lib.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One element of a {@link DataDocument}, or a text node where {@link #getChildAt(int)} hands one
 * out. A missing attribute reads as null, or as the given default; the numeric reads without a
 * default throw NumberFormatException for it, and getBoolean reads it as false.
 */
public class XmlElement {

	private final Node node;

	XmlElement(Node node) {
		this.node = node;
	}

	/** @return the tag name as written, prefix included (e.g. "bpmn:process") */
	public String getName() {
		return node.getNodeName();
	}

	/** @return the text inside this element, that of nested elements included */
	public String getText() {
		return node.getTextContent();
	}

	/** Replaces the content of this element with the given text. */
	public void setText(String text) {
		node.setTextContent(text);
	}

	// ---- attributes

	public boolean hasAttribute(String name) {
		return node instanceof Element && ((Element) node).hasAttribute(name);
	}

	/** @return the attribute's value, or null if it is not set */
	public String getAttribute(String name) {
		return hasAttribute(name) ? ((Element) node).getAttribute(name) : null;
	}

	/** @return the attribute's value, or defaultValue if it is not set */
	public String getAttribute(String name, String defaultValue) {
		return hasAttribute(name) ? ((Element) node).getAttribute(name) : defaultValue;
	}

	public int getInt(String name) {
		return Integer.parseInt(trimmed(name));
	}

	public int getInt(String name, int defaultValue) {
		return hasAttribute(name) ? getInt(name) : defaultValue;
	}

	public long getLong(String name) {
		return Long.parseLong(trimmed(name));
	}

	public long getLong(String name, long defaultValue) {
		return hasAttribute(name) ? getLong(name) : defaultValue;
	}

	public byte getByteAttribute(String name) {
		return Byte.parseByte(trimmed(name));
	}

	/** @return true only for the value "true", in any case */
	public boolean getBoolean(String name) {
		return Boolean.parseBoolean(trimmed(name));
	}

	public boolean getBoolean(String name, boolean defaultValue) {
		return hasAttribute(name) ? getBoolean(name) : defaultValue;
	}

	private String trimmed(String name) {
		String value = getAttribute(name);
		return value == null ? null : value.trim();
	}

	/** Sets the attribute; a null value removes it. */
	public void setAttribute(String name, String value) {
		if (value == null)
			element().removeAttribute(name);
		else
			element().setAttribute(name, value);
	}

	public void setAttribute(String name, boolean value) {
		setAttribute(name, String.valueOf(value));
	}

	public void setIntAttribute(String name, int value) {
		setAttribute(name, String.valueOf(value));
	}

	public void setLongAttribute(String name, long value) {
		setAttribute(name, String.valueOf(value));
	}

	// ---- children

	/** Appends a new child element with the given tag name and returns it. */
	public XmlElement addElement(String name) {
		Element child = node.getOwnerDocument().createElement(name);
		element().appendChild(child);
		return new XmlElement(child);
	}

	/** @return the child elements, in document order */
	public Iterator<XmlElement> children() {
		return childElements(null).iterator();
	}

	/** @return the child elements with the given tag name; empty, never null, if there are none */
	public Iterator<XmlElement> getChildren(String name) {
		return childElements(name).iterator();
	}

	public int countChildren(String name) {
		return childElements(name).size();
	}

	/** @return the index-th (from 0) child element with the given tag name, or null */
	public XmlElement getChild(String name, int index) {
		List<XmlElement> list = childElements(name);
		return index >= 0 && index < list.size() ? list.get(index) : null;
	}

	/**
	 * @return the index-th (from 0) child: an element, or a text (e.g. the JSON held by a library
	 *         root). Whitespace between elements does not count. Null if there is no such child.
	 */
	public XmlElement getChildAt(int index) {
		int i = 0;
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			boolean counts;
			switch (n.getNodeType()) {
			case Node.ELEMENT_NODE:
				counts = true;
				break;
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
				counts = !n.getNodeValue().isBlank();
				break;
			default:
				counts = false;
			}
			if (counts && i++ == index)
				return new XmlElement(n);
		}
		return null;
	}

	private List<XmlElement> childElements(String name) {
		List<XmlElement> list = new ArrayList<XmlElement>();
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(n.getNodeName())))
				list.add(new XmlElement(n));
		}
		return list;
	}

	private Element element() {
		if (!(node instanceof Element))
			throw new IllegalStateException("not an element: " + node.getNodeName());
		return (Element) node;
	}
}
