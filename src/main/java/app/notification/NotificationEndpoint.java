package app.notification;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import app.messaging.ClientMessenger;
import core.log.Log2;

/**
 * The web socket on which the shared-diagram clients wait for notifications. A client sends
 * {"action": "listen", "clientId": "..."} with the client id its login gave it; from then on the
 * messages of {@link ClientMessenger} for that id come over the socket, until it closes.
 */
@ServerEndpoint("/ws/notification")
public class NotificationEndpoint {

	@OnMessage
	public String handleMessage(String message, Session session) {
		try {
			JsonObject json = JsonParser.parseString(message).getAsJsonObject();
			JsonElement action = json.get("action");
			JsonElement clientId = json.get("clientId");
			if (action != null && "listen".equals(action.getAsString()) && clientId != null && !clientId.isJsonNull()) {
				ClientMessenger.register(clientId.getAsString(), session);
				return "OK";
			}
		} catch (RuntimeException e) {
			Log2.debug(e);
		}
		return "FAILED";
	}

	@OnClose
	public void handleClose(Session session, CloseReason reason) {
		ClientMessenger.unregister(session);
	}

	@OnError
	public void handleError(Session session, Throwable error) {
		Log2.debug(error);
		ClientMessenger.unregister(session);
	}
}
