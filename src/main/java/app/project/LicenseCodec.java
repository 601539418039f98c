package app.project;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import core.log.Log2;

/**
 * The diagram types bundled with the server: which diagram library each bundled diagram type
 * comes from. They are listed in WEB-INF/bundled-diagram-types.json as a JSON array of objects
 * with "type" and "libraryId" (the list app.publish.PaletteScanner prints); without the file no
 * type is bundled. The list is read when the server starts and again on request.
 */
public class LicenseCodec {

	private static final String FILE_NAME = "bundled-diagram-types.json";

	private static volatile Map<String, String> libraryIds = Collections.emptyMap();

	private LicenseCodec() {
	}

	/** The bundled diagram types: each type's library id, in the list's order. */
	public static Map<String, String> getLibraryIds() {
		return libraryIds;
	}

	/** Reads the bundled diagram types when the server starts. */
	public static void initialize(String webInfPath) {
		updateFromDirectory(webInfPath);
	}

	/**
	 * Reads the bundled diagram types anew from the folder (WEB-INF); a list that can't be read
	 * leaves the types read before.
	 */
	public static void updateFromDirectory(String webInfPath) {
		if (webInfPath == null) {
			return;
		}
		File file = new File(webInfPath, FILE_NAME);
		if (!file.isFile()) {
			libraryIds = Collections.emptyMap();
			return;
		}
		try {
			JsonArray list = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
					.getAsJsonArray();
			Map<String, String> types = new LinkedHashMap<String, String>();
			for (JsonElement item : list) {
				JsonObject entry = item.getAsJsonObject();
				JsonElement type = entry.get("type");
				JsonElement libraryId = entry.get("libraryId");
				if (type != null && !type.isJsonNull() && libraryId != null && !libraryId.isJsonNull()) {
					types.put(type.getAsString(), libraryId.getAsString());
				}
			}
			libraryIds = Collections.unmodifiableMap(types);
			Log2.info("Bundled diagram types: " + types.size());
		} catch (IOException | RuntimeException e) {
			Log2.error("Cannot read " + file.getAbsolutePath() + ": " + e);
		}
	}
}
