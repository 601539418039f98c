/*
 * Adds no members to ExportSink and is marked deprecated.
 */
package app.workflow.blueprint;

@Deprecated
public interface LegacyWorkflowHandler extends ExportSink {
}
