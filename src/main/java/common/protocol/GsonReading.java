package common.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Reads one JSON request object of the clients' protocol.
 */
class GsonReading {

	private GsonReading() {
	}

	/**
	 * Reads the stream as UTF-8 JSON; the stream is not closed.
	 * 
	 * @throws IOException when it can't be read, isn't JSON of the type, or is empty
	 */
	static <T> T read(Gson gson, InputStream in, Class<T> type) throws IOException {
		Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
		T value;
		try {
			value = gson.fromJson(reader, type);
		} catch (JsonParseException e) {
			throw new IOException("Not a " + type.getSimpleName() + ": " + e.getMessage(), e);
		}
		if (value == null) {
			throw new IOException("No " + type.getSimpleName() + " in the request");
		}
		return value;
	}
}
