/*
 * Orders GraphNode elements by a fixed list of type names: each node's type is mapped through
 * TypeNameMapper to a name, a null mapping becomes "UNKNOWN", and the comparison subtracts the two
 * names' positions in the list. ProcessGroup uses it to sort its flow arrays.
 */
package app.workflow.convert;

import app.bpmn.GraphNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ElementOrderComparator implements Comparator {
    private TypeNameMapper typeMapper = new TypeNameMapper();

    private List<String> typeOrder = new ArrayList<String>();
    public ElementOrderComparator() {
        // define sort order
        typeOrder.add("auditing");
        typeOrder.add("monitoring");
        typeOrder.add("property");
        typeOrder.add("laneSet");
        typeOrder.add("flowElement");
        typeOrder.add("artifact");
        typeOrder.add("resourceRole");
        typeOrder.add("corrleationSubscription");
        typeOrder.add("supports");
        typeOrder.add("UNKNOWN");
    }

	@Override
	public int compare(Object obj1, Object obj2) {
        return compareTypes((GraphNode)obj1, (GraphNode)obj2);
	}

    public int compareTypes(GraphNode element1, GraphNode element2) {

        String type1 = typeKey(element1);
        String type2 = typeKey(element2);

        // A name absent from the list has index -1 and so sorts ahead of "auditing"; two nodes
        // with the same name compare as 0.
        return typeOrder.indexOf(type1) - typeOrder.indexOf(type2);
    }

    private String typeKey(GraphNode element) {
        String superType = typeMapper.nameOf(element.type);
        if (superType != null) {
            return superType;
        } else {
            return "UNKNOWN";
        }
    }
}
