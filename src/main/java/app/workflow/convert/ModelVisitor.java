/*
 * Declares a single callback that receives a BpmnExporter to work on.
 */
package app.workflow.convert;

public interface ModelVisitor {
  public void accept(BpmnExporter exporter);
}
