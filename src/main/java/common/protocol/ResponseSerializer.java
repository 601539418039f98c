package common.protocol;

import java.nio.charset.StandardCharsets;

import com.google.gson.Gson;

/**
 * Writes a sign-in answer for the desktop and mobile clients: JSON in UTF-8, one member for each
 * field of the answer (fields left null are left out).
 */
public class ResponseSerializer {

	private static final Gson GSON = new Gson();

	public byte[] serialize(LoginResponse response) {
		return GSON.toJson(response).getBytes(StandardCharsets.UTF_8);
	}
}
