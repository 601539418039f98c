/*
 * Holds one ModelIndex in a final field for BpmnExporter.export.
 */
package app.workflow.convert;

import app.bpmn.ModelIndex;

public class ModelHolder {
  public final ModelIndex model;
  public ModelHolder(ModelIndex model) {
    this.model = model;
  }
}
