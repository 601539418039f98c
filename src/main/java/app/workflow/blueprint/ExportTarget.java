/*
 * Narrows ExportSink to one variant of form and schema adders.
 */
package app.workflow.blueprint;

import com.google.gson.JsonObject;

interface ExportTarget {
    void addForm(String name, String formId, String formJson);
    void addModelSchema(String schemaId, JsonObject modelSchema);
}
