package common.diagram;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import lib.diagram.Url;

/**
 * Reads and rewrites the XML of a web diagram. The XML holds one or more diagrams (the root is a
 * Diagram, or any element with Diagram elements inside):
 *
 * <pre>
 * &lt;Diagram id="..." vpId="..."&gt;
 *   &lt;FlowNode id="..." vpId="..." type="_WorkflowUserTask" name="..."/&gt;
 *   &lt;Connection id="..." vpId="..." type="_WorkflowFlow" name="..." from="..." to="..."
 *       sourceRef="..." targetRef="..."/&gt;
 * &lt;/Diagram&gt;
 * </pre>
 *
 * FlowNode and Connection elements may be nested at any depth inside their diagram, e.g. inside a
 * pool's FlowNode. from and to name the shapes at a connection's ends; sourceRef and targetRef,
 * when present, the shapes it stands for. An empty attribute counts as missing.
 */
public class DiagramXmlCodec {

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

	private static final String DIAGRAM = "Diagram";
	private static final String FLOW_NODE = "FlowNode";
	private static final String CONNECTION = "Connection";

	/** Characters that can be part of an id; an id is only replaced where none is next to it. */
	private static final String ID_CHAR = "[A-Za-z0-9_.\\-]";
	/** Characters of a URL scheme; a URL is only replaced where none comes before it. */
	private static final String SCHEME_CHAR = "[A-Za-z0-9+.\\-]";
	/** Characters of a host name; a URL ending in one is only replaced where none follows. */
	private static final String HOST_CHAR = "[A-Za-z0-9.\\-]";

	/**
	 * Parses the diagram XML into its diagrams, their flow nodes and their connections, all in
	 * document order, with each connection linked to its shapes and added to their incoming and
	 * outgoing flows (through sourceRef and targetRef where given, else from and to). References
	 * to ids not in the document stay null.
	 *
	 * @throws IllegalArgumentException if the XML is null or not well-formed
	 */
	public static DiagramDocument parse(String xml) {
		Element root = readRoot(xml);
		DiagramDocument document = new DiagramDocument();
		List<Element> diagrams = new ArrayList<Element>();
		if (DIAGRAM.equals(root.getTagName())) {
			diagrams.add(root);
		} else {
			collectDiagrams(root, diagrams);
		}

		Map<String, FlowNode2> flowNodesById = new HashMap<String, FlowNode2>();
		Map<Connection, Element> connectionElements = new LinkedHashMap<Connection, Element>();
		for (Element diagramElement : diagrams) {
			DiagramNode node = new DiagramNode(attribute(diagramElement, "id"), attribute(diagramElement, "vpId"));
			readContent(diagramElement, node, flowNodesById, connectionElements);
			document.addNode(node);
		}

		// Connections are linked once every shape is known, so they may name shapes after them.
		for (Map.Entry<Connection, Element> entry : connectionElements.entrySet()) {
			Connection connection = entry.getKey();
			Element element = entry.getValue();
			connection.setSource(lookup(flowNodesById, attribute(element, "from")));
			connection.setTarget(lookup(flowNodesById, attribute(element, "to")));
			connection.setSourceRef(lookup(flowNodesById, attribute(element, "sourceRef")));
			connection.setTargetRef(lookup(flowNodesById, attribute(element, "targetRef")));
			FlowNode2 source = connection.getSourceRef() != null ? connection.getSourceRef() : connection.getSource();
			FlowNode2 target = connection.getTargetRef() != null ? connection.getTargetRef() : connection.getTarget();
			if (source != null) {
				source.addOutgoingFlow(connection);
			}
			if (target != null) {
				target.addIncomingFlow(connection);
			}
		}
		return document;
	}

	/**
	 * Rewrites the diagram XML with new ids and URLs. Each old shape, flow node or connection id
	 * and vpId is replaced by the new one wherever it stands as a whole (not next to another id
	 * character), so references to it change too. Each old URL is replaced where it starts a URL
	 * and, when it ends in a host name, where that host name ends. Everything else is left exactly
	 * as it was, so the result equals the input when nothing matched. Any map may be null.
	 *
	 * @return the rewritten XML, or null for null XML
	 */
	public static String remap(String xml, Map<ElementKey, ElementKey> shapeIdMap,
			Map<ElementId, ElementId> flowIdMap, Map<Url, Url> urlMap) {
		if (xml == null) {
			return null;
		}
		Map<String, String> ids = new HashMap<String, String>();
		if (shapeIdMap != null) {
			for (Map.Entry<ElementKey, ElementKey> entry : shapeIdMap.entrySet()) {
				putReplacement(ids, entry.getKey().getId(), entry.getValue().getId());
				putReplacement(ids, entry.getKey().getVpId(), entry.getValue().getVpId());
			}
		}
		if (flowIdMap != null) {
			for (Map.Entry<ElementId, ElementId> entry : flowIdMap.entrySet()) {
				putReplacement(ids, entry.getKey().getId(), entry.getValue().getId());
				putReplacement(ids, entry.getKey().getVpId(), entry.getValue().getVpId());
			}
		}
		Map<String, String> urls = new HashMap<String, String>();
		if (urlMap != null) {
			for (Map.Entry<Url, Url> entry : urlMap.entrySet()) {
				putReplacement(urls, entry.getKey().toString(), entry.getValue().toString());
			}
			// Ids are replaced first, so also match each URL as the id replacement leaves it.
			for (Map.Entry<String, String> entry : new HashMap<String, String>(urls).entrySet()) {
				String rewritten = replace(entry.getKey(), ids, "(?<!" + ID_CHAR + ")", "(?!" + ID_CHAR + ")");
				if (!urls.containsKey(rewritten)) {
					urls.put(rewritten, entry.getValue());
				}
			}
		}

		String result = replace(xml, ids, "(?<!" + ID_CHAR + ")", "(?!" + ID_CHAR + ")");
		return replaceUrls(result, urls);
	}

	private static Element readRoot(String xml) {
		if (xml == null) {
			throw new IllegalArgumentException("No diagram XML");
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(QUIET);
			Document document = builder.parse(new InputSource(new StringReader(xml)));
			return document.getDocumentElement();
		} catch (SAXException e) {
			throw new IllegalArgumentException("Malformed diagram XML: " + e.getMessage(), e);
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot read diagram XML: " + e.getMessage(), e);
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException("No XML parser for diagram XML", e);
		}
	}

	/** The outermost Diagram elements below parent. */
	private static void collectDiagrams(Element parent, List<Element> diagrams) {
		for (Element child : childElements(parent)) {
			if (DIAGRAM.equals(child.getTagName())) {
				diagrams.add(child);
			} else {
				collectDiagrams(child, diagrams);
			}
		}
	}

	/** Adds the flow nodes and connections below parent, stopping at nested diagrams. */
	private static void readContent(Element parent, DiagramNode node, Map<String, FlowNode2> flowNodesById,
			Map<Connection, Element> connectionElements) {
		for (Element child : childElements(parent)) {
			String tag = child.getTagName();
			if (DIAGRAM.equals(tag)) {
				continue;
			}
			if (FLOW_NODE.equals(tag)) {
				FlowNode2 flowNode = new FlowNode2(attribute(child, "id"), attribute(child, "vpId"),
						attribute(child, "type"), attribute(child, "name"));
				node.addFlowNode(flowNode);
				if (flowNode.getId() != null && !flowNodesById.containsKey(flowNode.getId())) {
					flowNodesById.put(flowNode.getId(), flowNode);
				}
			} else if (CONNECTION.equals(tag)) {
				Connection connection = new Connection(attribute(child, "id"), attribute(child, "vpId"),
						attribute(child, "type"), attribute(child, "name"));
				node.addConnection(connection);
				connectionElements.put(connection, child);
			}
			readContent(child, node, flowNodesById, connectionElements);
		}
	}

	private static List<Element> childElements(Element parent) {
		List<Element> result = new ArrayList<Element>();
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				result.add((Element) child);
			}
		}
		return result;
	}

	/** The attribute's value, or null when it is missing or empty. */
	private static String attribute(Element element, String name) {
		String value = element.getAttribute(name);
		return value.length() == 0 ? null : value;
	}

	private static FlowNode2 lookup(Map<String, FlowNode2> flowNodesById, String id) {
		return id == null ? null : flowNodesById.get(id);
	}

	/** Maps the old value, and its XML-escaped form if different, to the XML-escaped new one. */
	private static void putReplacement(Map<String, String> replacements, String oldValue, String newValue) {
		if (oldValue == null || oldValue.length() == 0 || newValue == null) {
			return;
		}
		replacements.put(oldValue, escape(newValue));
		String escaped = escape(oldValue);
		if (!escaped.equals(oldValue)) {
			replacements.put(escaped, escape(newValue));
		}
	}

	private static String replaceUrls(String text, Map<String, String> urls) {
		// Split by whether a host name character must not follow, as the pattern differs.
		Map<String, String> hostEnded = new HashMap<String, String>();
		Map<String, String> others = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : urls.entrySet()) {
			String url = entry.getKey();
			boolean endsInHost = String.valueOf(url.charAt(url.length() - 1)).matches(HOST_CHAR);
			(endsInHost ? hostEnded : others).put(url, entry.getValue());
		}
		String before = "(?<!" + SCHEME_CHAR + ")";
		String result = replace(text, hostEnded, before, "(?!" + HOST_CHAR + ")");
		return replace(result, others, before, "");
	}

	/**
	 * Replaces every key found between the boundary patterns in one pass, longest key first, so a
	 * new value is never replaced again.
	 */
	private static String replace(String text, Map<String, String> replacements, String before, String after) {
		if (replacements.isEmpty()) {
			return text;
		}
		List<String> keys = new ArrayList<String>(replacements.keySet());
		Collections.sort(keys, (a, b) -> b.length() != a.length() ? b.length() - a.length() : a.compareTo(b));
		StringBuilder alternatives = new StringBuilder();
		for (String key : keys) {
			if (alternatives.length() > 0) {
				alternatives.append('|');
			}
			alternatives.append(Pattern.quote(key));
		}
		Matcher matcher = Pattern.compile(before + "(?:" + alternatives + ")" + after).matcher(text);
		StringBuffer result = new StringBuffer(text.length());
		while (matcher.find()) {
			matcher.appendReplacement(result, Matcher.quoteReplacement(replacements.get(matcher.group())));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
