/*
 * Creates each model in the repository with one GraphQL createModel mutation.
 */
package app.project;

import com.google.gson.JsonObject;

import repository.graphql.GraphQlClient;

public class RepositoryModelWriter implements ModelWriter {
	private String connection;
	private int projectId;

	public RepositoryModelWriter(String connection, int projectId) {
		this.connection = connection;
		this.projectId = projectId;
	}

	/**
	 * The projectId argument goes into the mutation variables, while the project given at
	 * construction scopes the request. The response is not read.
	 */
	@Override
	public void createModel(String id, int projectId, String modelType, String name, JsonObject properties) {
		String query =
				"mutation createModel($id: String!, $projectId: Int!, $modelType: String!, $name: String, $properties: JSON){\n" +
						"createModel(_id: $id, projectId: $projectId, modelType: $modelType, name: $name, properties: $properties) {\n" +
						"  _id\n" +
						"}\n" +
						"}";
		JsonObject variables = new JsonObject();
		variables.addProperty("id", id);
		variables.addProperty("projectId", projectId);
		variables.addProperty("modelType", modelType);
		variables.addProperty("name", name);
		variables.add("properties", properties);
		GraphQlClient.query(connection, query, variables, this.projectId);
	}

}
