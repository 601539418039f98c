/*
 * Sorts every child of the given processes into ProcessGroups, doing all the work in the
 * constructor; getGroups then reads the result. A pool is grouped under its own element id. Any
 * other element goes to the pool found by walking its attachment chain or reached through
 * BpmnExporter.findReachableTarget, and otherwise to a group for its parent process. An element
 * whose reachable target is some other non-pool node is recorded in the ExportContext as a link
 * and added to its group as decorative.
 */
package app.workflow.convert;

import app.bpmn.GraphNode;
import app.bpmn.NodeType;
import app.bpmn.Process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// organize sub-elements into pool-related groups
class PoolGrouper {

    public PoolGrouper(Process[] contents, ExportContext exportContext) {
        Collection<GraphNode> modelElements = new ArrayList<GraphNode>();
        for (Process process : contents) {
            GraphNode[] process_contents = process.getChildren();
            if (process_contents != null) {
                for (GraphNode element : process_contents) {
                    modelElements.add(element);
                }
            }
        }

        Collection<GraphNode> messageFlows = new ArrayList<GraphNode>();
        TypeNameMapper typeMapper = new TypeNameMapper();
        for (GraphNode modelElement : modelElements) {
            // group model element by pool
            if (modelElement.type == NodeType.Pool) {
                // A pool heads its own group, keyed by its element id.
                groupFor(modelElement, modelElement.getParent()).addElement(modelElement, false);

            } else {
                GraphNode pool = null;
              boolean linked = false;
                // walk up the attachment chain to the enclosing pool
                GraphNode modelNode = modelElement.getAttachedNode();
                // Stops at the first Pool ancestor; pool stays null when the chain ends without
                // one.
                while (modelNode != null) {
                    if (modelNode.type == NodeType.Pool) {
                        pool = modelNode;
                        break;
                    }
                    modelNode = modelNode.getAttachedNode();
                }

              modelNode = BpmnExporter.findReachableTarget(modelElement, typeMapper);
              if (modelNode != null) {
                // A reachable pool overrides one found by attachment; any other reachable node
                // makes the element a link to that node.
                if (modelNode.type == NodeType.Pool) {
                  pool = modelNode;
                } else if (modelNode != pool) {
                  linked = true;
                  exportContext.addLink(modelNode, modelElement);
                }
              }

                groupFor(pool, modelElement.getParent()).addElement(modelElement, linked);
            
            }
        }

        if (messageFlows.size() > 0) {
            for (GraphNode modelElement : messageFlows) {
                GraphNode attachedNode = resolveAnnotationTarget(modelElement);
                boolean linked = false;
                if (attachedNode != null) {
                    linked = true;
                }
                groupFor(null, modelElement.getParent()).addElement(modelElement, linked);
            }
        }
    
    }

    /**
     * Follows a text annotation's first association, outgoing before incoming, to the node at its
     * other end, and recurses in case that node is another annotation. Any element with a node
     * reference yields its attached node; otherwise the result is null.
     */
    private GraphNode resolveAnnotationTarget(GraphNode modelElement) {
        if (modelElement.type == NodeType.TextAnnotation) {
            GraphNode[] outgoing = modelElement.getOutgoing();
            if (outgoing != null) {
                for (GraphNode flow : outgoing) {
                    if (flow.type == NodeType.Association) {
                        return resolveAnnotationTarget(flow.getTargetNode());
                    }
                }
            }
            GraphNode[] incoming = modelElement.getIncoming();
            if (incoming != null) {
                for (GraphNode flow : incoming) {
                    if (flow.type == NodeType.Association) {
                        return resolveAnnotationTarget(flow.getSourceNode());
                    }
                }
            }
        }

        if (modelElement.hasNodeRef()) {
            return modelElement.getAttachedNode();
        }

        return null;
    }

    /**
     * The maps give lookup and the lists keep the order in which groups were first created, since
     * HashMap iteration has no fixed order.
     */
    private List<Process> orderedKeys = new ArrayList<Process>();
    private Map<Process, ProcessGroup> groupsByModel = new HashMap<Process, ProcessGroup>();
    private List<String> orderedNames = new ArrayList<String>();
    private Map<String, ProcessGroup> groupsByName = new HashMap<String, ProcessGroup>();

    /**
     * A null pool picks the group for modelProcess. Otherwise the group is keyed by the pool's
     * element id and keeps the process passed when it was first created; later calls with another
     * process reuse it.
     */
    private ProcessGroup groupFor(GraphNode modelPool, Process modelProcess) {
        if (modelPool == null) {
            ProcessGroup group = groupsByModel.get(modelProcess);
            if (group == null) {
                group = new ProcessGroup(modelProcess);
                groupsByModel.put(modelProcess, group);
                orderedKeys.add(modelProcess);
            }
            return group;

        } else {
            String key = modelPool.getElement().elementId;
            ProcessGroup group = groupsByName.get(key);
            if (group == null) {
                group = new ProcessGroup(modelPool.getElement(), modelProcess);
                groupsByName.put(key, group);
                orderedNames.add(key);
            }
            return group;
        }
    }

    /**
     * Process-keyed groups come first, then pool groups, each set in creation order; each call
     * builds a new array.
     */
    public ProcessGroup[] getGroups() {
        Collection<ProcessGroup> groups = new ArrayList<ProcessGroup>();
        for (Process modelProcess : orderedKeys) {
            groups.add(groupsByModel.get(modelProcess));
        }
        for (String key : orderedNames) {
            groups.add(groupsByName.get(key));
        }
        return groups.toArray(new ProcessGroup[groups.size()]);
    }

}
