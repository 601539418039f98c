package app.project;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import repository.graphql.GraphQlClient;

/**
 * The model schemas of a content repository: the models of type _ModelSchema, named after the
 * model type they describe, whose properties are the schema. Each schema is asked for once.
 */
public class ModelContext implements SchemaProvider {

	private static final String QUERY = "query listModels($filter: JSON) {"
			+ "listModels(modelType: \"_ModelSchema\", filter: $filter) {"
			+ "_id\nmodelType\nname\nproperties\n"
			+ "}}";

	private final String connection;
	private final Map<String, JsonObject> schemas = new HashMap<String, JsonObject>();

	/** @param connection the repository's base URL, ending with a slash */
	public ModelContext(String connection) {
		this.connection = connection;
	}

	@Override
	public JsonObject getSchema(String modelType) {
		if (modelType == null) {
			return null;
		}
		if (schemas.containsKey(modelType)) {
			return schemas.get(modelType);
		}
		JsonObject filter = new JsonObject();
		JsonObject name = new JsonObject();
		name.addProperty("$eq", modelType);
		filter.add("name", name);
		JsonObject variables = new JsonObject();
		variables.add("filter", filter);
		JsonObject result = GraphQlClient.query(connection, QUERY, variables, InstanceConfig.getCurrentOrganizationId());
		JsonObject schema = null;
		JsonElement list = result.get("listModels");
		if (list != null && list.isJsonArray()) {
			JsonArray models = list.getAsJsonArray();
			for (JsonElement model : models) {
				JsonElement properties = model.isJsonObject() ? model.getAsJsonObject().get("properties") : null;
				if (properties != null && properties.isJsonObject()) {
					schema = properties.getAsJsonObject();
					break;
				}
			}
		}
		schemas.put(modelType, schema);
		return schema;
	}
}
