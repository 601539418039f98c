package repository.graphql;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.project.FormPoster;
import app.project.InstanceConfig;
import app.project.JwtTokens;
import core.log.Log2;

/**
 * Sends GraphQL requests to the content repository at "graphql/v1" under its endpoint.
 */
public final class GraphQlClient {

	private GraphQlClient() {
	}

	/**
	 * Posts the query with its variables, authorized by a token of the current organization that
	 * stands for no user; the token allows updates when the query is a mutation. Returns the "data"
	 * object of the answer. A failed request, an answer with errors and no data, or an answer
	 * that is not JSON are logged and give an empty object, never null.
	 * 
	 * @param endpoint the repository's base URL, ending with a slash
	 * @param id       the project (or organization) the request is made for, named in the log
	 */
	public static JsonObject query(String endpoint, String query, JsonObject variables, int id) {
		JsonObject request = new JsonObject();
		request.addProperty("query", query);
		request.add("variables", variables == null ? new JsonObject() : variables);

		boolean update = query != null && query.trim().startsWith("mutation");
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		headers.put("Authorization",
				"Bearer " + JwtTokens.createUpdateToken(InstanceConfig.getCurrentOrganizationId(), -1, update));

		try {
			String answer = FormPoster.post(endpoint + "graphql/v1", headers, request.toString());
			if (answer == null) {
				return new JsonObject();
			}
			JsonElement parsed = new JsonParser().parse(answer);
			if (!parsed.isJsonObject()) {
				Log2.error("[GraphQlClient] unexpected answer: " + answer);
				return new JsonObject();
			}
			JsonObject result = parsed.getAsJsonObject();
			if (result.has("errors")) {
				Log2.error("[GraphQlClient] " + id + ": " + result.get("errors"));
			}
			JsonElement data = result.get("data");
			return data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
		} catch (IOException e) {
			Log2.error(e);
		} catch (RuntimeException e) {
			Log2.error(e);
		}
		return new JsonObject();
	}
}
