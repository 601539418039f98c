package lib.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An XML document as the handlers and exporters pass it around: one root element, reached through
 * {@link #getRoot()}. Documents come from {@link XmlReader}, which parses and writes them.
 */
public class DataDocument {

	private final Document document;

	DataDocument(Document document) {
		this.document = document;
	}

	/**
	 * @return the root element, or null while the document is empty
	 */
	public XmlElement getRoot() {
		Element root = document.getDocumentElement();
		return root == null ? null : new XmlElement(root);
	}

	/**
	 * Creates the root element with the given tag name. A document has one root, so an existing
	 * root is replaced together with its content.
	 */
	public XmlElement createRoot(String name) {
		Element root = document.createElement(name);
		Element old = document.getDocumentElement();
		if (old != null)
			document.replaceChild(root, old);
		else
			document.appendChild(root);
		return new XmlElement(root);
	}

	/** The DOM behind this document, for XmlReader's writing. */
	Document getDomDocument() {
		return document;
	}
}
