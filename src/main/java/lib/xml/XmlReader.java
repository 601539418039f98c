package lib.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Parses and writes {@link DataDocument}s. A reader holds one current document: the last one
 * parsed or created, or an empty one made on first use of {@link #getDocument()}. Parsing never
 * throws: unreadable or malformed XML gives null. Documents and DTDs are not fetched from outside.
 */
public class XmlReader {

	private static final Logger LOG = Logger.getLogger(XmlReader.class.getName());

	private DataDocument document;

	public XmlReader() {
	}

	/** Parses XML text, e.g. "&lt;Result/&gt;". */
	public DataDocument parse(String xml) {
		if (xml == null)
			return failed("null text", null);
		return parse(new InputSource(new StringReader(xml)), "text");
	}

	/** Parses the rest of the stream; the caller closes it. */
	public DataDocument parse(InputStream in) {
		if (in == null)
			return failed("null stream", null);
		return parse(new InputSource(in), "stream");
	}

	/** @return the document, or null if the file is missing, unreadable or not XML */
	public DataDocument parse(File file) {
		if (file == null || !file.isFile())
			return failed("no file " + file, null);
		InputSource source = new InputSource(file.toURI().toString());
		return parse(source, file.getPath());
	}

	private DataDocument parse(InputSource source, String what) {
		try {
			document = new DataDocument(newBuilder().parse(source));
			return document;
		} catch (SAXException | IOException e) {
			return failed(what, e);
		}
	}

	private DataDocument failed(String what, Exception e) {
		LOG.log(Level.FINE, "Cannot parse XML: " + what, e);
		document = null;
		return null;
	}

	/** Starts a new empty document, which becomes the current one. */
	public DataDocument newDocument() {
		document = new DataDocument(newBuilder().newDocument());
		return document;
	}

	/** @return the current document; a new empty one if there is none */
	public DataDocument getDocument() {
		if (document == null)
			newDocument();
		return document;
	}

	/**
	 * Writes the current document as XML text without the XML declaration.
	 * 
	 * @param indent whether elements go on their own lines, indented by two spaces
	 */
	public String toXml(boolean indent) {
		return toXml(getDocument(), indent);
	}

	/** Writes the given document as {@link #toXml(boolean)} writes the current one. */
	public String toXml(DataDocument document, boolean indent) {
		try {
			TransformerFactory factory = TransformerFactory.newInstance();
			try {
				factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
				factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
			} catch (IllegalArgumentException ignore) {
				// a factory without these settings
			}
			Transformer transformer = factory.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
			if (indent) {
				try {
					transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
				} catch (IllegalArgumentException ignore) {
					// the transformer's own indentation is kept
				}
			}
			StringWriter out = new StringWriter();
			transformer.transform(new DOMSource(document.getDomDocument()), new StreamResult(out));
			return out.toString();
		} catch (TransformerException e) {
			throw new IllegalStateException("Cannot write XML", e);
		}
	}

	/** Lets go of the current document. Documents already handed out stay usable. */
	public void close() {
		document = null;
	}

	private static DocumentBuilder newBuilder() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setCoalescing(true);
		factory.setExpandEntityReferences(false);
		factory.setXIncludeAware(false);
		setFeature(factory, XMLConstants.FEATURE_SECURE_PROCESSING, true);
		setFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
		setFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
		setFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new ErrorHandler() {
				// Errors end the parse instead of being printed.
				public void warning(SAXParseException e) {
				}

				public void error(SAXParseException e) throws SAXException {
					throw e;
				}

				public void fatalError(SAXParseException e) throws SAXException {
					throw e;
				}
			});
			return builder;
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void setFeature(DocumentBuilderFactory factory, String feature, boolean value) {
		try {
			factory.setFeature(feature, value);
		} catch (ParserConfigurationException e) {
			// a parser without this feature
		}
	}
}
