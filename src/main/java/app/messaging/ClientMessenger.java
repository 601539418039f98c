package app.messaging;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.Session;

import core.log.Log2;

/**
 * Messages to the clients that listen on the notification web socket (see
 * app.notification.NotificationEndpoint), by client id. A message is the JSON object
 * {"type": ..., "data": ...}; a client that is not connected misses it.
 */
public class ClientMessenger {

	private static final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

	private ClientMessenger() {
	}

	/** The web socket session now listens for the messages to the client of that id. */
	public static void register(String clientId, Session session) {
		sessions.put(clientId, session);
	}

	/** Forgets the web socket session, which has closed. */
	public static void unregister(Session session) {
		for (Iterator<Session> i = sessions.values().iterator(); i.hasNext();) {
			if (i.next() == session) {
				i.remove();
			}
		}
	}

	/**
	 * Sends a message to the client, waiting for it to go out; messages to one client go out one at a time.
	 * 
	 * @param type what the client should do, e.g. "refresh"
	 * @param data what goes with it, as Gson writes it; may be null
	 */
	public static void send(String clientId, String type, Object data) {
		Session session = clientId == null ? null : sessions.get(clientId);
		if (session == null) {
			return;
		}
		if (!session.isOpen()) {
			sessions.remove(clientId, session);
			return;
		}
		JsonObject message = new JsonObject();
		message.addProperty("type", type);
		Gson gson = new Gson();
		message.add("data", gson.toJsonTree(data));
		try {
			synchronized (session) {
				session.getBasicRemote().sendText(gson.toJson(message));
			}
		} catch (IOException e) {
			Log2.warn("Cannot message client " + clientId + ": " + e);
		} catch (RuntimeException e) {
			Log2.warn("Cannot message client " + clientId + ": " + e);
		}
	}
}
