package core.model;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import lib.element.ModelElement;

/**
 * Reads serialized model data (the XML text kept for a model element, e.g. a project's data or a
 * changed item in a diff) back into a {@link ModelElement} tree; ModelElementSerializer writes it.
 * Each XML element becomes a model element of that tag's type, with its attributes, its child
 * elements, and its text when it has any besides white space.
 */
public class ModelConverter {

	/** Reports parse errors as exceptions only, without printing them. */
	private static final ErrorHandler QUIET = new ErrorHandler() {
		public void warning(SAXParseException e) {
		}

		public void error(SAXParseException e) throws SAXException {
			throw e;
		}

		public void fatalError(SAXParseException e) throws SAXException {
			throw e;
		}
	};

	/**
	 * Converts the serialized data to its model element.
	 *
	 * @throws ImportException if the data is null, empty or not well-formed XML
	 */
	public static ModelElement toElement(String data) throws ImportException {
		if (data == null || data.trim().length() == 0) {
			throw new ImportException("No model data to convert");
		}
		Document document;
		try {
			DocumentBuilder builder = newBuilder();
			document = builder.parse(new InputSource(new StringReader(data)));
		} catch (SAXException e) {
			throw new ImportException("Malformed model data: " + e.getMessage(), e);
		} catch (IOException e) {
			throw new ImportException("Cannot read model data: " + e.getMessage(), e);
		} catch (ParserConfigurationException e) {
			throw new ImportException("No XML parser for model data: " + e.getMessage(), e);
		}
		return convertElement(document.getDocumentElement());
	}

	private static ModelElement convertElement(Element source) {
		ModelElement element = new ModelElement(source.getTagName());
		NamedNodeMap attributes = source.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr attr = (Attr) attributes.item(i);
			element.setAttribute(attr.getName(), attr.getValue());
		}
		StringBuilder text = new StringBuilder();
		NodeList children = source.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			switch (child.getNodeType()) {
				case Node.ELEMENT_NODE:
					element.addChild(convertElement((Element) child));
					break;
				case Node.TEXT_NODE:
				case Node.CDATA_SECTION_NODE:
					text.append(child.getNodeValue());
					break;
				default:
					// comments and processing instructions carry no model data
					break;
			}
		}
		// White space between child elements is layout, not content.
		if (text.toString().trim().length() > 0) {
			element.setText(text.toString());
		}
		return element;
	}

	/** A parser that reads no DTD and resolves no external entities. */
	private static DocumentBuilder newBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setExpandEntityReferences(false);
		factory.setNamespaceAware(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setErrorHandler(QUIET);
		return builder;
	}
}
