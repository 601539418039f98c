/*
 * Makes a task run only when a condition holds. A branch gateway takes over the task's incoming
 * sequence flows, a conditional "yes" flow leads into the task, and a default "no" flow bypasses
 * it. When the task has other than exactly one outgoing sequence flow, a waiting merge gateway
 * takes over those flows, and both the task and the bypass join it. Each new node is registered in
 * the ModelIndex and the Process, and each rewiring is done on both the GraphNode graph and its
 * ModelElement counterparts.
 */
package app.workflow.convert;

import app.bpmn.ElementType;
import app.bpmn.GraphNode;
import app.bpmn.ModelElement;
import app.bpmn.ModelIndex;
import app.bpmn.NodeType;
import app.bpmn.Process;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;

class GatewayInserter {
  public final GraphNode task;
  public final GraphNode[] incoming;
  public final GraphNode[] outgoing;
  public final GraphNode gatewayBefore;
  public final GraphNode flowYes;
  public final GraphNode flowNo;
  public final GraphNode gatewayAfter;
  public final GraphNode mergeFlow;
  /**
   * Keeps only links whose type is the given NodeType; a null array yields an empty one.
   */
  public static GraphNode[] filterByType(GraphNode[] links, NodeType nodeType) {
    Collection<GraphNode> filterList = new ArrayList<GraphNode>();
    if (links != null) {
      for (GraphNode node : links) {
        if (node.type == nodeType) {
          filterList.add(node);
        }
      }
    }
    return filterList.toArray(new GraphNode[filterList.size()]);
  }

  public GatewayInserter(GraphNode task, String conditionExpression, ModelIndex model, Process process) {
    this.task = task;
    // Snapshots taken before any rewiring, so flows added later (yes, merge) are never moved by
    // the loops; links of other types stay on the task.
    incoming = filterByType(task.getIncoming(), NodeType.SequenceFlow);
    outgoing = filterByType(task.getOutgoing(), NodeType.SequenceFlow);

    // create a branch & merge pair around the task
    gatewayBefore = new GraphNode(task.nodeId  + "-gateway-before", NodeType.Branch, new ModelElement(task.getElement().elementId  + "-gateway-before", ElementType.Branch));
    model.putElement(gatewayBefore.getElement());
    model.putNode(gatewayBefore);
    process.addChild(gatewayBefore);

    // With exactly one outgoing flow no merge is needed and the task keeps that flow. With zero or
    // several, a merge gateway is created, so gatewayAfter and mergeFlow are null only in the
    // one-flow case.
    if (outgoing.length == 1) {
      gatewayAfter = null;
    } else {
      gatewayAfter = new GraphNode(task.nodeId  + "-gateway-after", NodeType.Merge, new ModelElement(task.getElement().elementId  + "-gateway-after", ElementType.Merge));
      model.putElement(gatewayAfter.getElement());
      model.putNode(gatewayAfter);
      process.addChild(gatewayAfter);
      JsonObject props = new JsonObject();
      props.addProperty("wait", true);
      gatewayAfter.getElement().init("", null, props);
    }

    // continuation-task
    GraphNode nextFlowNode = gatewayAfter != null ? gatewayAfter : outgoing[0].getTargetNode();


    // connections from before task
    for (GraphNode prevFlow : incoming) {
      // Each flow keeps its source but is retargeted to the branch gateway and moved from the
      // task's incoming list to the gateway's.
      prevFlow.setSourceAndTarget(prevFlow.getSourceNode(), gatewayBefore);
      task.removeIncoming(prevFlow);
      gatewayBefore.addIncoming(prevFlow);

      prevFlow.getElement().setSourceAndTarget(prevFlow.getSourceNode().getElement(), gatewayBefore.getElement());
      task.getElement().removeIncoming(prevFlow.getElement());
      gatewayBefore.getElement().addIncoming(prevFlow.getElement());
    }

    // New flows
    flowYes = new GraphNode(gatewayBefore.nodeId  + "-flow-yes", NodeType.SequenceFlow, new ModelElement(gatewayBefore.nodeId  + "-flow-yes", ElementType.SequenceFlow));
    flowNo = new GraphNode(gatewayBefore.nodeId  + "-flow-no", NodeType.SequenceFlow, new ModelElement(gatewayBefore.nodeId  + "-flow-no", ElementType.SequenceFlow));
    model.putElement(flowYes.getElement());
    model.putNode(flowYes);
    process.addChild(flowYes);

    model.putElement(flowNo.getElement());
    model.putNode(flowNo);
    process.addChild(flowNo);

    JsonObject propsYes = new JsonObject();
    propsYes.addProperty("conditionExpression", conditionExpression);
    // The yes flow carries the task's condition; the no flow is marked default so it is taken when
    // the condition fails.
    flowYes.getElement().init("", null, propsYes);

     JsonObject propsNo = new JsonObject();
    propsNo.addProperty("default", true);
    flowNo.getElement().init("", null, propsNo);


    // connections out to process
    flowYes.setSourceAndTarget(gatewayBefore, task);
    flowNo.setSourceAndTarget(gatewayBefore, nextFlowNode);

    gatewayBefore.addOutgoing(flowYes);
    gatewayBefore.addOutgoing(flowNo);

    task.addIncoming(flowYes);
    nextFlowNode.addIncoming(flowNo);

    flowYes.getElement().setSourceAndTarget(gatewayBefore.getElement(), task.getElement());
    flowNo.getElement().setSourceAndTarget(gatewayBefore.getElement(), nextFlowNode.getElement());

    gatewayBefore.getElement().addOutgoing(flowYes.getElement());
    gatewayBefore.getElement().addOutgoing(flowNo.getElement());

    task.getElement().addIncoming(flowYes.getElement());
    nextFlowNode.getElement().addIncoming(flowNo.getElement());


    // connections from process
    if (gatewayAfter != null) {
      // Each original outgoing flow keeps its target but is re-sourced from the merge gateway and
      // moved off the task.
      for (GraphNode nextFlow : outgoing) {
        nextFlow.setSourceAndTarget(gatewayAfter, nextFlow.getTargetNode());
        task.removeOutgoing(nextFlow);
        gatewayAfter.addOutgoing(nextFlow);
        nextFlow.getElement().setSourceAndTarget(gatewayAfter.getElement(), nextFlow.getTargetNode().getElement());
        task.getElement().removeOutgoing(nextFlow.getElement());
        gatewayAfter.getElement().addOutgoing(nextFlow.getElement());
      }

      // Merge back to gateway
      mergeFlow = new GraphNode(gatewayAfter.nodeId + "-flow", NodeType.SequenceFlow, new ModelElement(gatewayAfter.nodeId  + "-flow", ElementType.SequenceFlow));
      model.putElement(mergeFlow.getElement());
      model.putNode(mergeFlow);
      process.addChild(mergeFlow);

      mergeFlow.setSourceAndTarget(task, gatewayAfter);
      task.addOutgoing(mergeFlow);
      gatewayAfter.addIncoming(mergeFlow);

      mergeFlow.getElement().setSourceAndTarget(task.getElement(), gatewayAfter.getElement());
      task.getElement().addOutgoing(mergeFlow.getElement());
      gatewayAfter.getElement().addIncoming(mergeFlow.getElement());
    } else {
      mergeFlow = null;
    }
  }
}
