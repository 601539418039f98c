/*
 * Routes forms and model schemas to the built-in slots of an ExportSink, so WorkflowExporter can
 * run one export path that writes built-in resources.
 */
package app.workflow.blueprint;

import com.google.gson.JsonObject;

public class BuiltInExportTarget implements ExportTarget {
    private final ExportSink target;

    public BuiltInExportTarget(ExportSink target) {
        this.target = target;
    }

    @Override
    public void addForm(String name, String formId, String formJson) {
        target.addBuiltInForm(name, formId, formJson);
    }

    @Override
    public void addModelSchema(String schemaId, JsonObject modelSchema) {
        target.addBuiltInModelSchema(schemaId, modelSchema);
    }
}
