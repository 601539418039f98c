/*
 * Routes forms and model schemas to the user slots of an ExportSink, so WorkflowExporter can run
 * one export path that writes user resources.
 */
package app.workflow.blueprint;

import com.google.gson.JsonObject;

public class UserExportTarget implements ExportTarget {
    private final ExportSink target;

    public UserExportTarget(ExportSink target) {
        this.target = target;
    }

    @Override
    public void addForm(String name, String formId, String formJson) {
        target.addUserForm(name, formId, formJson);
    }

    @Override
    public void addModelSchema(String schemaId, JsonObject modelSchema) {
        target.addUserModelSchema(schemaId, modelSchema);
    }
}
