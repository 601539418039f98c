/*
 * Copies model records into a target project and rewrites the ids inside them so they point at the
 * new copies. Each public entry point builds a map from old id to ModelEntry, wraps it in a
 * registry, picks a loader and writer, and hands everything to syncModels. syncModels runs three
 * passes over the models. The first loads each queued model and follows owned references to queue
 * more. The second rewrites references, diagram links and form refs across the collected set, and
 * the third writes each model. convertDiagramXml also creates new shape and flow ids from the
 * diagram XML and remaps the XML to them afterwards.
 */
package app.project;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.vp.vpserver.shared.webdiagram.WDDiagramIdMapDTO;
import com.vp.vpserver.shared.webdiagram.WDDuplicateDiagramShapesDTO;
import com.vp.vpserver.shared.webdiagram.WDShapeIdMapDTO;

import common.diagram.Connection;
import common.diagram.DiagramDocument;
import common.diagram.DiagramNode;
import common.diagram.DiagramXmlCodec;
import common.diagram.ElementId;
import common.diagram.ElementKey;
import common.diagram.FlowNode2;
import common.util.IdGenerator;
import core.log.Log2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ModelSyncer {
	private static final String ID_KEY = "_id";
	private static final String PROJECT_ID_KEY = "projectId";
	private static final String MODEL_TYPE_KEY = "modelType";
	private static final String NAME_KEY = "name";
	private static final String PROPERTIES_KEY = "properties";

	/**
	 * Models are read from the supplied in-memory map, not the repository, and the registry starts
	 * empty. The returned map is whatever the registry holds once syncModels has run over every
	 * key of newModels.
	 */
	public Map<String, ModelEntry> buildModels(String connection, int oldProjectId, int newProjectId, Map<String, JsonObject> newModels, Map<String, String> oldToNewDiagramIdMap) {
		ModelLoader loader = new ModelObjectStore(newModels);
		ModelWriter writer = new RepositoryModelWriter(connection, newProjectId);
		SchemaProvider schemaProvider = new ModelContext(connection);
		ModelRegistry registry = ModelRegistryFactory.empty();
		FormRefMapper formRefMapper = new FormRefMapper(oldToNewDiagramIdMap);
		Set<String> modelIds = newModels.keySet();
		syncModels(newProjectId, modelIds.toArray(new String[modelIds.size()]), loader, writer, schemaProvider, registry, formRefMapper);
		return registry.toMap();
	}

	/**
	 * The worklist starts with targetIds and grows as owned references are found. Each id is
	 * looked up in the registry, so every id reached needs an entry there. models is keyed by the
	 * entry's new id, so an id reached twice overwrites its earlier copy instead of adding a
	 * second one.
	 */
	void syncModels(int newProjectId, String[] targetIds, ModelLoader loader, ModelWriter writer,
			SchemaProvider schemaProvider,
			ModelRegistry registry,
			FormRefMapper formRefMapper) {
		Map<String, JsonObject> models = new HashMap<String, JsonObject>();
		Map<String, String> diagramIds = new HashMap<>();
		// Holds the new id of the last _WorkflowDiagram model processed. The second pass uses it
		// for models that have a diagrams array but no diagram id of their own.
		String defaultDiagramId = null;

		List<String> ids = new ArrayList<String>(Arrays.asList(targetIds));
		while (!ids.isEmpty()) {
			// Ids are taken from the front, so targets are processed first, then owned references
			// in the order they were found.
			String oldId = ids.remove(0);
			ModelEntry entry = registry.get(oldId);
			JsonObject model = loader.loadModel(oldId);
			JsonObject schema;
			String modelType;
			if (model == null) {
				// The model could not be loaded.
				// Create a new model with default values.
				modelType = entry.getModelType();
				schema = schemaProvider.getSchema(modelType);
				model = new JsonObject();
				model.addProperty(MODEL_TYPE_KEY, modelType);
				model.addProperty(NAME_KEY, (entry.getName() == null) ? "" : entry.getName());
				JsonObject props = new JsonObject();
				model.add(PROPERTIES_KEY, props);
				// Only schema props entries that are objects with a non-null defaultValue become
				// initial properties. For example, entries {name:a, defaultValue:1} and {name:b}
				// yield properties {a:1}.
				JsonElement propsDef = (schema == null) ? null : schema.get("props");
				if (propsDef != null && propsDef.isJsonArray()) {
					JsonArray defaultProps = propsDef.getAsJsonArray();
					Iterator<JsonElement> it = defaultProps.iterator();
					while (it.hasNext()) {
						JsonElement entry2 = it.next();
						if (entry2.isJsonObject()) {
							JsonObject e = entry2.getAsJsonObject();
							JsonElement defaultValue = e.get("defaultValue");
							if (defaultValue != null && !defaultValue.isJsonNull()) {
								props.add(e.get("name").getAsString(), defaultValue);
							}
						}
					}
				}
			} else {
				modelType = model.get(MODEL_TYPE_KEY).getAsString();
				schema = schemaProvider.getSchema(modelType);
				JsonObject props = model.get(PROPERTIES_KEY).getAsJsonObject();
				if (props != null) {
					// Creation and modification timestamps are dropped so the written copy does
					// not carry the source's values.
					props.remove("_createdDate");
					props.remove("_lastModifiedDate");
				}
			}
			// On both paths the model's id is set to the new id from its registry entry.
			model.addProperty(ID_KEY, entry.getId());
			// A model whose type has no schema is logged and left out of models. It is not
			// rewritten or written, and its owned references are not followed.
			if (schema == null) {
				Log2.error("Model schema not found: " + modelType);
				continue;
			}

			// Queue the models referenced by owned-reference properties
			String[] propNames = findRefPropertyNames(schema, new String[] { "elementRefMyOwn", "elementRefsMyOwn" });
			JsonObject props = model.get(PROPERTIES_KEY).getAsJsonObject();
			// For an array every item is queued, and a single primitive is queued itself. Plain
			// elementRef properties are not followed here, so their targets are copied only if
			// something else queues them.
			for (String propName : propNames) {
				if (!props.has(propName)) {
					continue;
				}
				JsonElement propValue = props.get(propName);
				if (propValue == null) {
					continue;
				}
				if (propValue.isJsonArray()) {
					JsonArray ary = propValue.getAsJsonArray();
					Iterator<JsonElement> it = ary.iterator();
					while (it.hasNext()) {
						JsonElement item = it.next();
						ids.add(item.getAsString());
					}
				} else if (propValue.isJsonPrimitive()) {
					ids.add(propValue.getAsString());
				}
			}
			JsonElement vpIdProp = props.get("vpId");
			// vpId is replaced with the entry's vpId when the source already had a non-null one or
			// the entry asks for one; otherwise it stays as loaded.
			if ((vpIdProp != null && !vpIdProp.isJsonNull()) || entry.needsVpId()) {
				props.addProperty("vpId", entry.getVpId());
			}

			if ("_WorkflowDiagram".equals(modelType)) {
				defaultDiagramId = entry.getId();
			}

			models.put(entry.getId(), model);

			// Diagram ids are kept apart from the model so the second pass can choose between the
			// entry's own diagram and defaultDiagramId.
			if (entry.getDiagramId() != null) {
				diagramIds.put(entry.getId(), entry.getDiagramId());
			}
		}
		// This pass runs only after the queue is empty. By then every reference can be checked
		// against the full registry, and defaultDiagramId is final before any diagrams array is
		// built.
		for (Map.Entry<String, JsonObject> entry : models.entrySet()) {
			String id = entry.getKey();
			JsonObject model = entry.getValue();
			JsonObject schema = schemaProvider.getSchema(model.get(MODEL_TYPE_KEY).getAsString());
			// All four reference editor types are rewritten here, owned or not.
			String[] propNames = findRefPropertyNames(schema, new String[] { "elementRef", "elementRefs",
					"elementRefMyOwn", "elementRefsMyOwn" });
			JsonObject props = model.get(PROPERTIES_KEY).getAsJsonObject();
			for (String propName : propNames) {
				if (!props.has(propName)) {
					continue;
				}
				JsonElement propValue = props.get(propName);
				if (propValue == null) {
					continue;
				}

				if (propValue.isJsonArray()) {
					JsonArray ary = propValue.getAsJsonArray();
					for (int i = 0; i < ary.size(); ++i) {
						String targetId = ary.get(i).getAsString();
						// Ids that have a registry entry are swapped for its new id, and the
						// others stay as they are. For example, [old1, x] with old1 mapped to n1
						// becomes [n1, x].
						if (registry.contains(targetId)) {
							ary.set(i, new JsonPrimitive(registry.get(targetId).getId()));
						}
					}
				} else if (propValue.isJsonPrimitive()) {
					String targetId = propValue.getAsString();
					if (registry.contains(targetId)) {
						props.addProperty(propName, registry.get(targetId).getId());
					}
				}
			}

			// Point the model at its diagram, falling back to the workflow diagram
			JsonElement diagramsProp = props.get("diagrams");
			// Any existing diagrams array is replaced by a single entry, not merged. If the model
			// has no diagram id and no workflow diagram was seen, that entry's id is null.
			if ((diagramsProp != null && !diagramsProp.isJsonNull() && diagramsProp.isJsonArray()) || diagramIds.get(id) != null) {
				JsonObject diagramItem = new JsonObject();
				diagramItem.addProperty("id", diagramIds.get(id) == null ? defaultDiagramId : diagramIds.get(id));
				diagramItem.addProperty("deletedFlag", false);
				JsonArray diagramAry = new JsonArray();
				diagramAry.add(diagramItem);
				props.add("diagrams", diagramAry);
			}

			// Replace form refs
			propNames = findRefPropertyNames(schema, new String[] { "formRef" });
			// Only primitive values are mapped; when the mapper returns null the original value is
			// kept.
			for (String propName : propNames) {
				if (!props.has(propName)) {
					continue;
				}
				JsonElement propValue = props.get(propName);
				if (propValue.isJsonPrimitive()) {
					String targetId = propValue.getAsString();
					targetId = formRefMapper.mapRef(targetId);
					if (targetId != null) {
						props.addProperty(propName, targetId);
					}
				}
			}
		}
		// Writes begin only after every model has been rewritten. They follow HashMap order, so
		// the models are written in no fixed order. The key passed as the id is the new id taken
		// from the registry.
		for (Map.Entry<String, JsonObject> entry : models.entrySet()) {
			String oldDiagramId = entry.getKey();
			JsonObject model = entry.getValue();
			writer.createModel(oldDiagramId, newProjectId, model.get(MODEL_TYPE_KEY).getAsString(), model.get(NAME_KEY).getAsString(), model.get(PROPERTIES_KEY).getAsJsonObject());
		}
	}

	/**
	 * Returns, in schema order, the names of props whose editorType is one of names. A schema
	 * without props gives an empty array, and entries without editorType are skipped. Each props
	 * entry must be an object.
	 */
	private String[] findRefPropertyNames(JsonObject context, String[] names) {
		List<String> propNames = new ArrayList<String>();
		if (context.has("props")) {
			JsonArray props = context.get("props").getAsJsonArray();
			Iterator<JsonElement> propIt = props.iterator();
			while (propIt.hasNext()) {
				JsonElement propElem = propIt.next();
				JsonObject prop = propElem.getAsJsonObject();
				if (prop.has("editorType")) {
					String editorType = prop.get("editorType").getAsString();
					if (containsElement(editorType, names)) {
						propNames.add(prop.get("name").getAsString());
					}
				}
			}
		}
		return propNames.toArray(new String[propNames.size()]);
	}

	/**
	 * Calls equals on each array element, so ary must not contain null.
	 */
	private <T> boolean containsElement(T elem, T[] ary) {
		for (T t : ary) {
			if (t.equals(elem)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gives every node, flow node and connection that has an id a new id and vpId, copies their
	 * models from the old project, then returns the XML remapped to the new ids. Flow nodes and
	 * connections store their owning node's new id as their diagram id. Nodes store none and take
	 * modelType as their type.
	 */
	public String convertDiagramXml(String connection, int oldProjectId, int newProjectId, String diagramXml, String modelType) {
		DiagramXmlCodec xmlCodec = new DiagramXmlCodec();
		DiagramDocument document = xmlCodec.parse(diagramXml);
		LinkedHashMap<ElementKey, ElementKey> shapeIdMap = new LinkedHashMap<ElementKey, ElementKey>();
		LinkedHashMap<ElementId, ElementId> flowIdMap = new LinkedHashMap<ElementId, ElementId>();
		Map<String, ModelEntry> models = new HashMap<>();
		Iterator<DiagramNode> nodes = document.getNodes();
		while (nodes.hasNext()) {
			DiagramNode node = nodes.next();
			// A key is made for every node, even one without an id, because its id is also given
			// to that node's flows and connections.
			ElementKey newShapeKey = new ElementKey(IdGenerator.generate(), UUID.randomUUID().toString());
			if (node.getId() != null) {
				models.put(node.getId(), new ModelEntry(newShapeKey.getId(), newShapeKey.getVpId(), null, "", modelType));
				shapeIdMap.put(new ElementKey(node.getVpId(), node.getId()), newShapeKey);
			}

			Iterator<FlowNode2> flowNodes = node.getFlowNodes();
			while (flowNodes.hasNext()) {
				FlowNode2 flowNode = flowNodes.next();
				if (flowNode.getId() != null) {
					ElementId newFlowId = new ElementId(IdGenerator.generate(), UUID.randomUUID().toString());
					models.put(flowNode.getId(), new ModelEntry(newFlowId.getId(), newFlowId.getVpId(), newShapeKey.getId(), null, null));
					flowIdMap.put(new ElementId(flowNode.getVpId(), flowNode.getId()), newFlowId);
				}
			}

			Iterator<Connection> connections = node.getConnections();
			while (connections.hasNext()) {
				Connection connectionElement = connections.next();
				if (connectionElement.getId() != null) {
					ElementId newConnectionId = new ElementId(IdGenerator.generate(), UUID.randomUUID().toString());
					models.put(connectionElement.getId(), new ModelEntry(newConnectionId.getId(), newConnectionId.getVpId(), newShapeKey.getId(), null, null));
					flowIdMap.put(new ElementId(connectionElement.getVpId(), connectionElement.getId()), newConnectionId);
				}
			}
		}
		// With nothing to copy, the input XML is returned unchanged and the repository is not
		// touched.
		if (models.isEmpty()) {
			return diagramXml;
		}

		ModelLoader loader = new RepositoryModelLoader(connection, oldProjectId);
		ModelWriter writer = new RepositoryModelWriter(connection, newProjectId);
		SchemaProvider schemaProvider = new ModelContext(connection);
		ModelRegistry registry = ModelRegistryFactory.create(models);
		FormRefMapper formRefMapper = new FormRefMapper();
		Set<String> modelIds = models.keySet();
		syncModels(newProjectId, modelIds.toArray(new String[modelIds.size()]), loader, writer, schemaProvider, registry, formRefMapper);

		// A fresh codec remaps the original XML text, not the parsed document.
		xmlCodec = new DiagramXmlCodec();
		return xmlCodec.remap(diagramXml, shapeIdMap, flowIdMap, null);
	}

	/**
	 * Diagram mappings give entries with only a new id and vpId, and shape mappings add a diagram,
	 * name and type. Shapes are put after diagrams, so an old id present in both takes the shape's
	 * entry. A null diagrams array is allowed, but shapes must be non-null.
	 */
	public void duplicateShapes(String connection, int fromProjectId, int toProjectId, WDDuplicateDiagramShapesDTO result) {
		Map<String, ModelEntry> models = new HashMap<>();
		WDDiagramIdMapDTO[] externalDiagrams = result.getDiagrams();
		if (externalDiagrams != null) {
			for (WDDiagramIdMapDTO item : externalDiagrams) {
				models.put(item.getOldId(), new ModelEntry(item.getNewId(), item.getNewVpId()));
			}
		}
		WDShapeIdMapDTO[] shapes = result.getShapes();
		for (WDShapeIdMapDTO shape : shapes) {
			models.put(shape.getOldId(), new ModelEntry(shape.getNewId(), shape.getNewVpId(), shape.getNewDiagramId(), shape.getName(), shape.getModelType()));
		}
		ModelLoader loader = new RepositoryModelLoader(connection, fromProjectId);
		ModelWriter writer = new RepositoryModelWriter(connection, fromProjectId);
		SchemaProvider schemaProvider = new ModelContext(connection);
		ModelRegistry registry = ModelRegistryFactory.create(models);
		FormRefMapper formRefMapper = new FormRefMapper();
		Set<String> modelIds = models.keySet();
		syncModels(toProjectId, modelIds.toArray(new String[modelIds.size()]), loader, writer, schemaProvider, registry, formRefMapper);
	}

}
