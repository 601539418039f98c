/*
 * Receives exported artifacts: addModel takes diagram and element models, while forms and schemas
 * each have a user and a built-in adder.
 */
package app.workflow.blueprint;

import com.google.gson.JsonObject;

/** 导出工作流定义到这个接口，外面决定用户工作流还是内置工作流。 */
public interface ExportSink {
    void addModel(String modelType, String modelId, JsonObject modelJson);

    void addUserForm(String name, String formId, String formJson);

    void addUserModelSchema(String schemaId, JsonObject modelSchema);

    void addBuiltInForm(String name, String formId, String formJson);

    void addBuiltInModelSchema(String schemaId, JsonObject modelSchema);
}
