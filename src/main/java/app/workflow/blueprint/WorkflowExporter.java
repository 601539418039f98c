/*
 * Exports a workflow together with what it references: element models and the models their
 * properties point to, the forms named by start events and user tasks, the forms those forms
 * reference, and the model schemas behind the forms, followed through schema-to-schema references.
 * exportWorkflow writes to the user slots of an ExportSink; exportWorkflowModels writes to the
 * built-in slots, starting from given form ids. Forms are loaded in rounds: each round marks the
 * pending ids visited, loads them, and exportSchemas refills the pending list with unvisited
 * references, so a form reached again is not reloaded.
 */
package app.workflow.blueprint;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.bpmn.GraphNode;
import app.bpmn.ModelElement;
import app.bpmn.ModelIndex;
import app.workflow.convert.ModelFormRef;
import app.workflow.convert.WorkflowLoader;
import common.diagram.DiagramXmlCodec;

public class WorkflowExporter {

    /** 将工作流引用的表单和模型结构导出，用于导出内置工作流。 */
    public static void exportWorkflowModels(String workflowName, int blueprintId,
                                            ExportSink resources, String[] initialFormIds) {
        // Starting ids are copied without deduplication, so an id listed twice is passed twice to
        // the first load.
        BuiltInExportTarget target = new BuiltInExportTarget(resources);
        Collection<String> newFormIds = new ArrayList<>();
        for (String formId : initialFormIds) {
            newFormIds.add(formId);
        }
        // These sets live across all rounds, so forms and schemas handled earlier are not
        // requested again.
        Collection<String> visitedFormIds = new HashSet<>();
        Collection<String> exportedSchemaIds = new HashSet<>();
        Collection<String> exportedSchemaNames = new HashSet<>();
        while (newFormIds.size() > 0) {
            String[] fetchUIIds = newFormIds.toArray(new String[newFormIds.size()]);
            // Ids are marked visited before loading, so a form that references itself or an
            // earlier form does not queue it again.
            visitedFormIds.addAll(newFormIds);
            // Cleared so exportSchemas can refill the same collection with the next round's ids;
            // the loop stops when a round finds none.
            newFormIds.clear();
            exportSchemas(WorkflowLoader.loadWebDiagrams(fetchUIIds),
                    target,
                    blueprintId,
                    workflowName,
                    newFormIds,
                    visitedFormIds,
                    exportedSchemaIds,
                    exportedSchemaNames);
        }
    }

    /**
     * Exports the diagram, then each node's element model with its referenced models, then the
     * forms found on start events and user tasks with their forms and schemas. A null or empty
     * selectedNodeIds exports every node; otherwise only listed node ids.
     */
    public static void exportWorkflow(int blueprintId,
                                String workflowName,
                                String xmlString,
                                ExportSink resources,
                                String[] selectedNodeIds) {
        UserExportTarget target = new UserExportTarget(resources);
        ModelIndex model = WorkflowLoader.buildModel(DiagramXmlCodec.parse(xmlString), blueprintId, workflowName);
        Collection<String> newFormIds = new ArrayList<>();
        Collection<String> selectedNodes = null;
        if (selectedNodeIds != null && selectedNodeIds.length != 0) {
            selectedNodes = new HashSet<>();
            for (String nodeId : selectedNodeIds) {
                selectedNodes.add(nodeId);
            }
        }
        // The diagram model itself is exported whatever the selection.
        resources.addModel("_WorkflowDiagram", model.model.elementId, model.model.getJson());
        for (GraphNode node : model.getAllNodes()) {
            ModelElement element = node.getElement();
            if (element == null || (selectedNodes != null && !selectedNodes.contains(node.nodeId))) {
                continue;
            }
            JsonObject json = element.getJson();
            if (json == null) {
                continue;
            }
            exportModelWithReferences(element.type.bpmnName, element.elementId, json, model, workflowName, blueprintId, resources);
            // Only start events and user tasks seed forms; every other element type contributes
            // its model only.
            switch (element.type) {
                case StartEvent: {
                    // The contains check keeps each form id once even when several nodes share a
                    // form.
                    String mainForm = element.getStringProperty("mainForm");
                    if (mainForm != null && !newFormIds.contains(mainForm)) {
                        newFormIds.add(mainForm);
                    }
                    break;
                }
                case UserTask: {
                    String formId = element.getStringProperty("form");
                    if (formId != null && !newFormIds.contains(formId)) {
                        newFormIds.add(formId);
                    }
                    break;
                }
            }
        }
        Collection<String> visitedFormIds = new HashSet<>();
        Collection<String> exportedSchemaIds = new HashSet<>();
        Collection<String> exportedSchemaNames = new HashSet<>();
        while (newFormIds.size() > 0) {
            String[] fetchUIIds = newFormIds.toArray(new String[newFormIds.size()]);
            visitedFormIds.addAll(newFormIds);
            newFormIds.clear();
            exportSchemas(WorkflowLoader.loadWebDiagrams(fetchUIIds),
                    target,
                    blueprintId,
                    workflowName,
                    newFormIds,
                    visitedFormIds,
                    exportedSchemaIds,
                    exportedSchemaNames);
        }
    }

    /**
     * Exports one model, then reads its type's definition from the index; for every property with
     * editorType elementRefMyOwn (one id) or elementRefsMyOwn (array of ids) and a non-empty
     * elementRefModelType, fetches the referenced models and exports them recursively under that
     * type. A type with no definition ends the recursion.
     */
    private static void exportModelWithReferences(String type, String elementId, JsonObject element, ModelIndex model, String workflowName, int blueprintId, ExportSink resources) {
        resources.addModel(type, elementId, element);
        JsonObject definition = model.getJson(type);
        if (definition == null) {
            return;
        }
        // The definition must hold properties.props as an array; a missing key throws.
        JsonArray props = definition.get("properties").getAsJsonObject().get("props").getAsJsonArray();
        for (JsonElement property : props) {
            JsonObject prop = property.getAsJsonObject();
            String editorType = prop.get("editorType") == null ? null : prop.get("editorType").getAsString();
            String elementRefModelType = prop.get("elementRefModelType") == null ? null : prop.get("elementRefModelType").getAsString();
            if (elementRefModelType == null || elementRefModelType.length() == 0) {
                continue;
            }
            if (!"elementRefMyOwn".equals(editorType) && !"elementRefsMyOwn".equals(editorType)) {
                continue;
            }
            Collection<String> foreignIds = new ArrayList<>();
            // The element's own properties object holds stored values keyed by the definition's
            // property name.
            JsonObject properties = element.get("properties").getAsJsonObject();
            String propName = prop.get("name").getAsString();
            if ("elementRefMyOwn".equals(editorType)) {
                JsonElement prop2 = properties.get(propName);
                // A missing or JSON null value yields no id.
                String propId = prop2 == null || prop2.isJsonNull() ? null : prop2.getAsString();
                if (propId != null) {
                    foreignIds.add(propId);
                }
            } else {
                JsonElement prop3 = properties.get(propName);
                JsonArray propIds = prop3 == null || prop3.isJsonNull() ? null : prop3.getAsJsonArray();
                if (propIds != null) {
                    for (JsonElement jsonElement : propIds) {
                        String propId = jsonElement.getAsString();
                        foreignIds.add(propId);
                    }
                }
            }
            // Ids for this property are fetched in one call; an empty array is still passed when
            // the property holds none.
            JsonObject[] models = WorkflowLoader.fetchModelsByIds(foreignIds.toArray(new String[foreignIds.size()]),
                    elementRefModelType,
                    workflowName,
                    blueprintId);
            if (models == null) {
                continue;
            }
            for (JsonObject form : models) {
                // Each fetched model's _id becomes its element id in the recursive export.
                exportModelWithReferences(elementRefModelType, form.get("_id").getAsString(), form, model, workflowName, blueprintId, resources);
            }
        }
    }

    /**
     * Exports each loaded form, adds its unvisited form references to newFormIds via
     * ReferenceCollector, and gathers the form's modelSchemaId; schema ids not yet exported are
     * fetched together and handed to exportModelSchemas. Filling newFormIds here is what keeps the
     * caller's loop running.
     */
    private static void exportSchemas(ModelFormRef[] forms, ExportTarget resources,
                                      int blueprintId, String workflowName,
                                      Collection<String> newFormIds, Collection<String> visitedFormIds, Collection<String> exportedSchemaIds, Collection<String> exportedSchemaNames) {
        Collection<String> newSchemaIds = new ArrayList<>();
        for (ModelFormRef modelUI : forms) {
            resources.addForm(modelUI.name, modelUI.formId, modelUI.formJson);
            // The parsed form returned by visitFormRefs is reused to read modelSchemaId.
            JsonObject remainFormJson = visitFormRefs(modelUI.formJson,
                    new ReferenceCollector(visitedFormIds, newFormIds));
            JsonElement schemaIdElement = remainFormJson.get("modelSchemaId");
            String schemaId = schemaIdElement == null || schemaIdElement.isJsonNull() ? null : schemaIdElement.getAsString();
            // newSchemaIds deduplicates within the round and exportedSchemaIds across rounds; two
            // forms sharing schema S in one round cause a single fetch of S.
            if (schemaId != null && !exportedSchemaIds.contains(schemaId) && !newSchemaIds.contains(schemaId)) {
                newSchemaIds.add(schemaId);
            }
        }
        if (newSchemaIds.size() > 0) {
            exportModelSchemas(
                    WorkflowLoader.fetchModelsByIds(newSchemaIds.toArray(new String[newSchemaIds.size()]),
                            "_ModelSchema",
                            workflowName,
                            blueprintId),
                    resources, blueprintId, workflowName, exportedSchemaIds,
                    exportedSchemaNames);
        }
    }

    /**
     * Exports each schema, records its id and name, then collects the elementRefModelType of every
     * elementRef or elementRefs prop whose name is not yet exported; those names are queried as
     * _ModelSchema and exported recursively. Recursion stops when a level finds no new name or the
     * query returns null or empty.
     */
    private static void exportModelSchemas(JsonObject[] workflowModels, ExportTarget resources,
                                           int blueprintId, String workflowName,
                                           Collection<String> exportedSchemaIds, Collection<String> exportedSchemaNames) {
        if (workflowModels == null || workflowModels.length == 0) {
            return;
        }
        Collection<String> foreignSchemas = new ArrayList<>();
        for (JsonObject modelSchema : workflowModels) {
            String schemaId = modelSchema.get("_id").getAsString();
            resources.addModelSchema(schemaId, modelSchema);
            exportedSchemaIds.add(schemaId);
            // The name is recorded before the props are scanned, so a schema referring to its own
            // name is not queued.
            exportedSchemaNames.add(modelSchema.get("name").getAsString());
            JsonArray props = modelSchema.get("properties").getAsJsonObject().get("props").getAsJsonArray();
            for (JsonElement propElement : props) {
                JsonObject prop = propElement.getAsJsonObject();
                // Every prop must carry dataType; one without it throws.
                String dataType = prop.get("dataType").getAsString();
                if (!"elementRef".equals(dataType) && !"elementRefs".equals(dataType)) {
                    continue;
                }
                JsonElement refModelType2 = prop.get("elementRefModelType");
                if (refModelType2 == null) {
                    continue;
                }
                String refModelType = refModelType2.getAsString();
                // References are followed by schema name, not id, and foreignSchemas keeps each
                // name once per level.
                if (!exportedSchemaNames.contains(refModelType) && !foreignSchemas.contains(refModelType)) {
                    foreignSchemas.add(refModelType);
                }
            }
        }
        if (foreignSchemas.size() > 0) {
            exportModelSchemas(
                    WorkflowLoader.queryModelsByIds(
                            foreignSchemas.toArray(new String[foreignSchemas.size()]),
                            "_ModelSchema",
                            blueprintId,
                            workflowName),
                    resources, blueprintId, workflowName, exportedSchemaIds,
                    exportedSchemaNames);
        }
    }

    /**
     * Replaces each form reference's formIdref with the value mapped from its current id and
     * serializes the result; unmapped references keep their value. Example: formIdref "f1" with
     * map {f1=f9} becomes "f9".
     */
    public static String fillPlaceholders(String formJson, Map<String,String> replacement) {
        return visitFormRefs(formJson, new MapPropertyFiller(replacement)).toString();
    }

    /**
     * Parses the form and calls the visitor for every string attribute whose UI widget is
     * elementRefMyOwn and whose additionalProperties.elementRef has a formIdref key. It returns
     * the parsed form so visitor edits remain visible. The form needs a DATAs array whose items
     * each hold data.properties and uiData objects, or an exception is thrown.
     */
    private static JsonObject visitFormRefs(String formJson, ReferenceVisitor todo) {
        JsonObject form = new JsonParser().parse(formJson).getAsJsonObject();
        JsonArray dataArray = form.get("DATAs").getAsJsonArray();
        for (JsonElement datas : dataArray) {
            // Each DATAs item is cast directly, so a non-object item throws ClassCastException.
            JsonObject data = (JsonObject) datas;
            JsonObject formData = data.get("data").getAsJsonObject();
            JsonObject formDataProps = formData.get("properties").getAsJsonObject();
            JsonObject formUIData = data.get("uiData").getAsJsonObject();
            Set<String> attrIds = formDataProps.keySet();
            for (String attrId : attrIds) {
                JsonObject attr = formDataProps.get(attrId).getAsJsonObject();
                // Only string-typed attributes can hold a form reference id.
                if (!"string".equals(attr.get("type").getAsString())) {
                    continue;
                }
                JsonElement uiItem = formUIData.get(attrId);
                if (uiItem == null) {
                    continue;
                }
                // The UI entry and additionalProperties are cast to objects, so other JSON shapes
                // throw.
                JsonElement uiElementRefMyOwner = ((JsonObject)uiItem).get("ui:widget");
                if (uiElementRefMyOwner == null || !"elementRefMyOwn".equals(uiElementRefMyOwner.getAsString())) {
                    continue;
                }
                JsonElement additionalProps2 = attr.get("additionalProperties");
                if (additionalProps2 == null) {
                    continue;
                }
                JsonObject elementRef = (JsonObject)((JsonObject)additionalProps2).get("elementRef");
                if (elementRef == null) {
                    continue;
                }
                JsonElement formIdref = elementRef.get("formIdref");
                if (formIdref != null) {
                    // A JSON null formIdref is still visited, with a null id.
                    todo.visit(formIdref.isJsonNull() ? null : formIdref.getAsString(), elementRef, "formIdref");
                }
            }
        }
        return form;
    }
}
