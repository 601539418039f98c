package app.sync;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;

import graphql.ExecutionResult;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.orm.PersistentException;
import org.orm.PersistentSession;

import app.install.AuthConfig;
import app.project.InstanceConfig;
import app.user.DiagramLookup;
import app.user.LicenseHolder;
import core.log.Log2;

/**
 * Lets a signed-in administrator read project data over a websocket with the queries of
 * GraphQLExporter. Each message is a JSON object {"sessionId", "query", "operationName", "id"};
 * the answer is {"id", "data", "errors"}, the result in the GraphQL specification's form with the
 * request's id. A message without a valid administrator session is answered with an error only,
 * as the project export over HTTP requires an administrator too.
 */
@ServerEndpoint(value = "/ws/sync")
public class SyncEndpoint {

	private static final Gson GSON = new GsonBuilder().serializeNulls().create();

	@OnMessage
	public String handleMessage(String message, Session session) {
		JsonElement id = null;
		try {
			JsonObject request = new JsonParser().parse(message).getAsJsonObject();
			id = request.get("id");
			LicenseHolder license = DiagramLookup.getInstance().findSession(getString(request, "sessionId"));
			if (license == null || !DiagramLookup.getInstance().isSessionValid(license) || !license.isAdmin()) {
				return error(id, "Require admin login");
			}
			String query = getString(request, "query");
			if (query == null) {
				return error(id, "Missing query");
			}
			InstanceConfig.setCurrentOrganizationId(license.getOrganizationId());
			ExecutionResult result = GraphQLExporter.getInstance().execute(query, getString(request, "operationName"));
			Map<String, Object> answer = new LinkedHashMap<String, Object>();
			answer.put("id", id);
			answer.putAll(result.toSpecification());
			return GSON.toJson(answer);
		} catch (RuntimeException e) {
			Log2.logException(e);
			return error(id, "Invalid request");
		} finally {
			if (AuthConfig.isSessionCleanupEnabled()) {
				try {
					PersistentSession s = VPServerDesignPersistentManager.instance().getSession(false);
					if (s != null) {
						s.close();
					}
				} catch (PersistentException pe) {
					Log2.debug(pe);
				}
			}
			InstanceConfig.setCurrentOrganizationId((Integer) null);
		}
	}

	@OnError
	public void handleError(Throwable t) {
		Log2.logException(t);
	}

	private static String getString(JsonObject object, String name) {
		JsonElement value = object.get(name);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	private static String error(JsonElement id, String message) {
		JsonObject answer = new JsonObject();
		answer.add("id", id);
		JsonObject error = new JsonObject();
		error.addProperty("message", message);
		com.google.gson.JsonArray errors = new com.google.gson.JsonArray();
		errors.add(error);
		answer.add("errors", errors);
		return answer.toString();
	}
}
