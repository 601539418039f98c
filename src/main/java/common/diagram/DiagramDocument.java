package common.diagram;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A parsed diagram XML document: its diagrams, in document order. Built by
 * {@link DiagramXmlCodec#parse(String)}.
 */
public class DiagramDocument {

	private final List<DiagramNode> nodes = new ArrayList<DiagramNode>();

	public void addNode(DiagramNode node) {
		nodes.add(node);
	}

	public Iterator<DiagramNode> getNodes() {
		return nodes.iterator();
	}
}
