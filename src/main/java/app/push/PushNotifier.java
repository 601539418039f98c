package app.push;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.project.NamedThreadFactory;
import core.log.Log2;

/**
 * Sends push notifications to the mobile app. The pushes go as JSON through the push gateway
 * whose address the system property "push.gateway.url" sets (the gateway forwards them to the
 * devices); without it, and for users without a device token, nothing is sent. Sending happens
 * in the background, and failures are logged.
 */
public class PushNotifier {

	private static final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory());

	private PushNotifier() {
	}

	/**
	 * @param deviceToken the device of the recipient; null when the recipient has none
	 * @param type what happened: "new_post", "new_reply", "new_share"
	 * @param actionType the action type of the update
	 * @param updateId the id of the update record, which the app marks read
	 * @param by the name of the user who caused the update; may be null
	 * @param title the title shown
	 * @param content the text shown; may be null
	 * @param diagramId the published diagram
	 * @param projectId the TW id of the project or branch
	 * @param topicId the topic, for posts and replies
	 * @param modelId the model element the topic is about; may be null
	 * @param compositeId the composite id of the topic's target; may be null
	 */
	public static void send(String deviceToken, String type, int actionType, int updateId, String by, String title,
			String content, int diagramId, String projectId, Integer topicId, String modelId, String compositeId) {
		final String gateway = System.getProperty("push.gateway.url");
		if (deviceToken == null || deviceToken.trim().isEmpty() || gateway == null || gateway.trim().isEmpty()) {
			return;
		}
		JsonObject data = new JsonObject();
		data.addProperty("type", type);
		data.addProperty("actionType", actionType);
		data.addProperty("updateId", updateId);
		data.addProperty("by", by);
		data.addProperty("title", title);
		data.addProperty("content", content);
		data.addProperty("diagramId", diagramId);
		data.addProperty("projectId", projectId);
		data.addProperty("topicId", topicId);
		data.addProperty("modelId", modelId);
		data.addProperty("compositeId", compositeId);
		final JsonObject message = new JsonObject();
		message.addProperty("to", deviceToken.trim());
		message.add("data", data);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				post(gateway.trim(), message);
			}
		});
	}

	private static void post(String gateway, JsonObject message) {
		HttpURLConnection connection = null;
		try {
			byte[] body = message.toString().getBytes(StandardCharsets.UTF_8);
			connection = (HttpURLConnection) new URL(gateway).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}
			int status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			if (in != null) {
				in.close();
			}
			if (status >= 300) {
				Log2.warn("Push gateway answered " + status + " for a " + message.getAsJsonObject("data").get("type"));
			}
		} catch (IOException e) {
			Log2.warn("Push not sent: " + e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
