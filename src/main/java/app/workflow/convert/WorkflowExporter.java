/*
 * Turns a ModelIndex into a BPMN string. User tasks flagged conditionalStep are first wrapped in
 * gateways by GatewayInserter, which changes the model in place. A missing or repeated start event
 * is then recorded in validationResult without stopping the export, and BpmnExporter writes the
 * model into a byte buffer.
 */
package app.workflow.convert;

import app.bpmn.GraphNode;
import app.bpmn.ModelIndex;
import app.bpmn.NodeType;
import app.workflow.blueprint.MissingStartEventError;
import app.workflow.blueprint.MultipleStartEventError;
import app.workflow.blueprint.ValidationResult;

import com.vp.vpserver.server.model.TWProject;

import java.io.ByteArrayOutputStream;

public class WorkflowExporter {
  public static String exportWorkflow(TWProject curProject, ModelIndex model, String projectName, int projectVersionId, ValidationResult validationResult) {
    // post-processing steps
    GraphNode[] taskList = model.getNodesByType(NodeType.UserTask);
    if (taskList != null) {
      for (GraphNode task : taskList) {
        if (task.getElement().getBooleanProperty("conditionalStep", false)) {
          String conditionExpression = task.getElement().getStringProperty("conditionExpression");
          // The inserter does all its work in its constructor, so the instance is not kept.
          new GatewayInserter(task, conditionExpression, model, model.model);
        }
      }
    }

    GraphNode[] startList = model.getNodesByType(NodeType.StartEvent);
    if (startList == null || startList.length == 0) {
      // missing start event
      validationResult.addError(new MissingStartEventError());
    } else if (startList.length > 1) {
      // multiple start events
      validationResult.addError(new MultipleStartEventError());
    }

    ByteArrayOutputStream bpmnOut = new ByteArrayOutputStream();
    BpmnExporter exporter = new BpmnExporter(curProject, projectName, projectVersionId);
    exporter.export(new ModelHolder(model), bpmnOut, false, null, validationResult);
    // The bytes are decoded with the platform's default charset.
    return new String(bpmnOut.toByteArray());
  }

}
