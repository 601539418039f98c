/*
 * Replacement for the Matrix chat server that chat.url names (MatrixAdminClient), with the parts of
 * the Matrix client API and the Synapse admin API that this server uses:
 *   POST _matrix/client/v3/login    {"type":"org.matrix.login.jwt","token": an admin token of
 *                                   this server}: {"access_token"} of a session
 *   POST _matrix/client/v3/logout   ends the session of the bearer token
 *   POST _matrix/media/v3/upload    stores the body as media: {"content_uri"}
 *   GET  _synapse/admin/v1/statistics/users/media   {"users":[{"user_id","media_count","media_length"}]}
 * Media lie in <data folder>/stubs/chat/media; sessions live in memory.
 */
package stubs.chat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.interfaces.RSAPublicKey;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.fasterxml.jackson.databind.ObjectMapper;

import app.project.KeyStore;
import common.paths.UserFolders;

@WebServlet("/stubs/chat/*")
public class ChatServlet extends HttpServlet {

	private static final String ADMIN = "@admin:localhost";
	private static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * Tokens live only in memory and vanish on restart, while Synapse keeps them in its database.
	 */
	private static final Set<String> SESSIONS = ConcurrentHashMap.newKeySet();

	private static File media() {
		return new File(UserFolders.getDataFolder(), "stubs/chat/media");
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String path = String.valueOf(request.getPathInfo());
		if (path.equals("/_matrix/client/v3/login")) {
			Map<?, ?> login = JSON.readValue(request.getInputStream(), Map.class);
			try {
				// Accepts only tokens signed with this server's own key that claim admin, while
				// Synapse checks JWT logins against the secret in its own configuration.
				JWT.require(Algorithm.RSA256((RSAPublicKey) KeyStore.publicKey, null)).withClaim("admin", true).build()
						.verify(String.valueOf(login.get("token")));
			} catch (JWTVerificationException e) {
				write(response, 403, Map.of("errcode", "M_FORBIDDEN", "error", "Not an admin token"));
				return;
			}
			String session = UUID.randomUUID().toString();
			SESSIONS.add(session);
			write(response, 200, Map.of("access_token", session, "user_id", ADMIN));
		} else if (!signedIn(request)) {
			write(response, 401, Map.of("errcode", "M_UNKNOWN_TOKEN", "error", "Unknown access token"));
		} else if (path.equals("/_matrix/client/v3/logout")) {
			SESSIONS.remove(request.getHeader("Authorization").substring(7));
			write(response, 200, Map.of());
		} else if (path.equals("/_matrix/media/v3/upload")) {
			String id = UUID.randomUUID().toString();
			media().mkdirs();
			try (InputStream in = request.getInputStream()) {
				Files.copy(in, new File(media(), id).toPath());
			}
			write(response, 200, Map.of("content_uri", "mxc://localhost/" + id));
		} else {
			response.sendError(404);
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (!"/_synapse/admin/v1/statistics/users/media".equals(request.getPathInfo())) {
			response.sendError(404);
		} else if (!signedIn(request)) {
			write(response, 401, Map.of("errcode", "M_UNKNOWN_TOKEN", "error", "Unknown access token"));
		} else {
			File[] files = media().listFiles();
			long length = 0;
			for (File file : files == null ? new File[0] : files) length += file.length();
			// All stored files count toward the one admin user, who is listed even with none,
			// while Synapse lists each uploader and leaves out users without media.
			write(response, 200, Map.of("users", List.of(Map.of("user_id", ADMIN, "media_count", files == null ? 0 : files.length,
					"media_length", length)), "total", 1));
		}
	}

	private static boolean signedIn(HttpServletRequest request) {
		String authorization = request.getHeader("Authorization");
		return authorization != null && authorization.startsWith("Bearer ") && SESSIONS.contains(authorization.substring(7));
	}

	private static void write(HttpServletResponse response, int status, Object value) throws IOException {
		response.setStatus(status);
		response.setContentType("application/json");
		JSON.writeValue(response.getOutputStream(), value);
	}
}
