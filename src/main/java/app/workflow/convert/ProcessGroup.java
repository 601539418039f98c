/*
 * Collects the elements of one pool or process for export, keeping message flows apart from all
 * other elements. Each element goes into a full list and, unless it is a decorative link, also
 * into a pending list. The getters return fresh arrays, and the non-message lists are sorted by
 * ElementOrderComparator.
 */
package app.workflow.convert;

import app.bpmn.GraphNode;
import app.bpmn.ModelElement;
import app.bpmn.NodeType;
import app.bpmn.Process;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

class ProcessGroup {
    /**
     * Null when the group stands for a process without a pool; hasElement tells the two kinds
     * apart.
     */
    private final ModelElement element;
    public final Process process;

    public ProcessGroup(ModelElement element, Process process) {
        this.element = element;
        this.process = process;
    }

    public ProcessGroup(Process process) {
        this.element = null;
        this.process = process;
    }

    public boolean hasElement() {
        return element != null;
    }

    public ModelElement getElement() {
        return element;
    }

    /**
     * decorativeLink only keeps the element out of the pending list; e.g. a linked element appears
     * in getFlows but not in getPendingFlows.
     */
    public void addElement(GraphNode modelElement, boolean decorativeLink) {
        if (modelElement.type == NodeType.MessageFlow) {
            if (! decorativeLink) {
                pendingMessageFlows.add(modelElement);
            }
            messageFlows.add(modelElement);
        } else {
            if (! decorativeLink) {
                pendingFlows.add(modelElement);
            }
            flows.add(modelElement);
        }
    }

    private Collection<GraphNode> pendingMessageFlows = new ArrayList<GraphNode>();
    private Collection<GraphNode> messageFlows = new ArrayList<GraphNode>();
    public int getPendingMessageFlowCount() {
        return pendingMessageFlows.size();
    }
    public GraphNode[] getPendingMessageFlows() {
        return pendingMessageFlows.toArray(new GraphNode[pendingMessageFlows.size()]);
    }
    public GraphNode[] getMessageFlows() {
        return messageFlows.toArray(new GraphNode[messageFlows.size()]);
    }

    private Collection<GraphNode> pendingFlows = new ArrayList<GraphNode>();
    private Collection<GraphNode> flows = new ArrayList<GraphNode>();
    public GraphNode[] getPendingFlows() {
        GraphNode[] elements = pendingFlows.toArray(new GraphNode[pendingFlows.size()]);
        if (elements.length > 1) {
            // Arrays.sort on objects is stable, so elements with the same type name keep their
            // insertion order.
            Arrays.sort(elements, new ElementOrderComparator());
        }
        return elements;
    }
    public GraphNode[] getFlows() {
        GraphNode[] elements = flows.toArray(new GraphNode[flows.size()]);
        if (elements.length > 1) {
            Arrays.sort(elements, new ElementOrderComparator());
        }
        return elements;
    }
}
