package com.vp.vpserver.server.scrum.rest;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.vp.vpserver.server.scrum.rest.model.ScClientInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.Session;

import app.sync.ProjectSessionRegistry;

import core.log.Log2;

/**
 * Keeps the connected scrum clients and tells the pages that listen on a scrum project (through
 * the project websocket, see ProjectSessionRegistry) what changed. Each notice is one JSON text
 * {"action": ..., "projectId": ..., "clientId": ..., ...}; clientId names the client that made the
 * change (it may be null), so that client can ignore its own notice.
 */
public class ScClientController {

	private static final ScClientController INSTANCE = new ScClientController();

	private final Map<String, ScClientInfo> clients = new ConcurrentHashMap<String, ScClientInfo>();
	private final Gson gson = new Gson();

	private ScClientController() {
	}

	public static ScClientController instance() {
		return INSTANCE;
	}

	/**
	 * Registers a client under its token for the given license session and user, or returns the one
	 * already registered under the token.
	 */
	public ScClientInfo register(String token, String sessionId, int userInfoId) {
		return clients.computeIfAbsent(token, t -> new ScClientInfo(sessionId, userInfoId));
	}

	/**
	 * The client registered under the token, or null.
	 */
	public ScClientInfo getClient(String token) {
		return token == null ? null : clients.get(token);
	}

	/** The members of the project changed. */
	public void projectMemberChanged(int projectId) {
		send(projectId, notice("projectMemberChanged", projectId, null));
	}

	/** The list of projects changed; every listening page reloads it. */
	public void projectsUpdated(String clientId) {
		Map<Integer, List<Session>> sessionMap = ProjectSessionRegistry.getInstance().getSessionMap(false);
		if (sessionMap == null) {
			return;
		}
		List<Integer> projectIds;
		synchronized (sessionMap) {
			projectIds = new ArrayList<Integer>(sessionMap.keySet());
		}
		for (Integer projectId : projectIds) {
			send(projectId, notice("projectsUpdated", projectId, clientId));
		}
	}

	/** The project's tags changed; tags is the new list. */
	public void projectTagsUpdated(int projectId, Object tags, String clientId) {
		JsonObject notice = notice("projectTagsUpdated", projectId, clientId);
		notice.add("tags", gson.toJsonTree(tags));
		send(projectId, notice);
	}

	/** The user story map structure of the project changed. */
	public void projectExposedUserStory(int projectId, Short structure, String clientId) {
		JsonObject notice = notice("projectExposedUserStory", projectId, clientId);
		notice.addProperty("structure", structure);
		send(projectId, notice);
	}

	/** A user story was made under the epic (null: unclassified). */
	public void epicUserStoryCreated(int projectId, Integer epicId, Object userStory, String clientId) {
		JsonObject notice = notice("epicUserStoryCreated", projectId, clientId);
		notice.addProperty("epicId", epicId);
		notice.add("userStory", gson.toJsonTree(userStory));
		send(projectId, notice);
	}

	/** A card of the given type was added to the story map, under parentId and releaseId, before beforeId. */
	public void storyMapCardCreated(int projectId, short cardType, Object card, Integer parentId, Integer releaseId, Integer beforeId, String clientId) {
		JsonObject notice = notice("storyMapCardCreated", projectId, clientId);
		notice.addProperty("cardType", cardType);
		notice.add("card", gson.toJsonTree(card));
		notice.addProperty("parentId", parentId);
		notice.addProperty("releaseId", releaseId);
		notice.addProperty("beforeId", beforeId);
		send(projectId, notice);
	}

	public void storyMapCardUpdated(int projectId, short cardType, Object card, String clientId) {
		JsonObject notice = notice("storyMapCardUpdated", projectId, clientId);
		notice.addProperty("cardType", cardType);
		notice.add("card", gson.toJsonTree(card));
		send(projectId, notice);
	}

	public void storyMapCardReordered(int projectId, int cardId, short cardType, Integer parentId, Integer releaseId, Integer beforeId, String clientId) {
		JsonObject notice = notice("storyMapCardReordered", projectId, clientId);
		notice.addProperty("cardId", cardId);
		notice.addProperty("cardType", cardType);
		notice.addProperty("parentId", parentId);
		notice.addProperty("releaseId", releaseId);
		notice.addProperty("beforeId", beforeId);
		send(projectId, notice);
	}

	public void storyMapCardDeleted(int projectId, int cardId, short cardType, String clientId) {
		JsonObject notice = notice("storyMapCardDeleted", projectId, clientId);
		notice.addProperty("cardId", cardId);
		notice.addProperty("cardType", cardType);
		send(projectId, notice);
	}

	public void storyMapReleaseCreated(int projectId, Object release, Integer beforeId, String clientId) {
		JsonObject notice = notice("storyMapReleaseCreated", projectId, clientId);
		notice.add("release", gson.toJsonTree(release));
		notice.addProperty("beforeId", beforeId);
		send(projectId, notice);
	}

	public void storyMapReleaseDeleted(int projectId, int releaseId, String clientId) {
		JsonObject notice = notice("storyMapReleaseDeleted", projectId, clientId);
		notice.addProperty("releaseId", releaseId);
		send(projectId, notice);
	}

	private static JsonObject notice(String action, int projectId, String clientId) {
		JsonObject notice = new JsonObject();
		notice.addProperty("action", action);
		notice.addProperty("projectId", projectId);
		notice.addProperty("clientId", clientId);
		return notice;
	}

	/**
	 * Sends the notice to every open websocket listening on the project. Failures are logged and
	 * never reach the caller, whose change is already saved.
	 */
	private void send(int projectId, JsonObject notice) {
		try {
			ProjectSessionRegistry registry = ProjectSessionRegistry.getInstance();
			Map<Integer, List<Session>> sessionMap = registry.getSessionMap(false);
			if (sessionMap == null) {
				return;
			}
			List<Session> sessions;
			synchronized (sessionMap) {
				List<Session> live = sessionMap.get(projectId);
				if (live == null || live.isEmpty()) {
					return;
				}
				sessions = new ArrayList<Session>(live);
			}
			String text = gson.toJson(notice);
			for (Session session : sessions) {
				if (session.isOpen()) {
					try {
						session.getAsyncRemote().sendText(text);
					} catch (RuntimeException e) {
						Log2.logException(e);
					}
				}
			}
		} catch (Exception e) {
			Log2.logException(e);
		}
	}
}
