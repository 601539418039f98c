/*
 * Stand-in for the admin client of the Matrix chat server that holds the workspace chats: it signs
 * in to the chat server of the instance settings (chat.url) as the server's admin, with an admin
 * token of this server (JwtTokens), and asks it how many bytes of media the chats store, over the
 * Matrix client and Synapse admin HTTP APIs. Without chat.url initAdmin throws, and the caller
 * (DiskUsageAccumulator) counts no chat usage.
 */
package com.vp.vpserver.server.diagram.rest;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.config.AccessChecker;
import app.project.FormPoster;
import app.project.JwtTokens;

public class MatrixAdminClient implements Closeable {

	private final String url;
	private final String accessToken;

	private MatrixAdminClient(String url, String accessToken) {
		this.url = url;
		this.accessToken = accessToken;
	}

	/**
	 * Signs in to the chat server as its admin.
	 *
	 * @throws IOException when no chat server is set or it refuses
	 */
	public static MatrixAdminClient initAdmin() throws IOException {
		String url = AccessChecker.getInstance() == null ? null : AccessChecker.getInstance().getConfig().getChatUrl();
		if (url == null) {
			throw new IOException("No chat server is set (chat.url)");
		}
		JsonObject login = new JsonObject();
		login.addProperty("type", "org.matrix.login.jwt");
		login.addProperty("token", JwtTokens.createAdminToken(null));
		String answer = FormPoster.post(url + "_matrix/client/v3/login", Map.of("Content-Type", "application/json"), login.toString());
		if (answer == null) {
			throw new IOException("The chat server refused the admin");
		}
		return new MatrixAdminClient(url, JsonParser.parseString(answer).getAsJsonObject().get("access_token").getAsString());
	}

	/**
	 * Bytes of media the chat server stores, all users together.
	 */
	public long getTotalSize() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url + "_synapse/admin/v1/statistics/users/media").openConnection();
		connection.setRequestProperty("Authorization", "Bearer " + accessToken);
		if (connection.getResponseCode() != 200) {
			throw new IOException("The chat server gave no media statistics: " + connection.getResponseCode());
		}
		String answer;
		try (InputStream in = connection.getInputStream()) {
			answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		long total = 0;
		for (JsonElement user : JsonParser.parseString(answer).getAsJsonObject().getAsJsonArray("users")) {
			total += user.getAsJsonObject().get("media_length").getAsLong();
		}
		return total;
	}

	/**
	 * Signs out of the chat server.
	 */
	@Override
	public void close() {
		try {
			FormPoster.post(url + "_matrix/client/v3/logout", Map.of("Authorization", "Bearer " + accessToken), "");
		} catch (IOException e) {
			// the session ends on the server's side anyway
		}
	}
}
