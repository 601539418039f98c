/*
 * Fetches one model by id from the repository through a GraphQL getModel query, scoped to the
 * project given at construction.
 */
package app.project;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import core.log.Log2;
import repository.graphql.GraphQlClient;

public class RepositoryModelLoader implements ModelLoader {
	private String connection;
	private int projectId;

	public RepositoryModelLoader(String connection, int projectId) {
		this.connection = connection;
		this.projectId = projectId;
	}

	/**
	 * Returns the getModel field of the response. If that field is missing or not an object, it
	 * logs and returns null, and syncModels then builds a default model.
	 */
	@Override
	public JsonObject loadModel(String id) {
		String query =
				"query getModel($id: String!){\n" +
						"getModel(_id: $id) {\n" +
						"  _id\n" +
						"  projectId\n" +
						"  modelType\n" +
						"  name\n" +
						"  properties\n" +
						"}\n" +
						"}";
		JsonObject variables = new JsonObject();
		variables.addProperty("id", id);
		JsonObject result = GraphQlClient.query(connection, query, variables, projectId);
		JsonElement modelElement = result.get("getModel");
		if (modelElement != null && modelElement.isJsonObject()) {
			return modelElement.getAsJsonObject();
		}
		Log2.error("[ContentRepositoryDiagramModelWriter.loadModel] not found: " + id);
		return null;
	}

}
