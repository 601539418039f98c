package common.protocol;

import java.io.IOException;
import java.io.InputStream;

import com.google.gson.Gson;

import core.protocol.UploadRequest;

/**
 * Reads the project upload a client sends to merge: a JSON object in UTF-8 with the fields of
 * the upload request, e.g. {"projectId": "...", "needsPreparation": true}.
 */
public class UploadParser {

	private static final Gson GSON = new Gson();

	/**
	 * Reads the whole stream; the stream is not closed.
	 * 
	 * @throws IOException when the stream can't be read or holds no upload request
	 */
	public UploadRequest parse(InputStream in) throws IOException {
		return GsonReading.read(GSON, in, UploadRequest.class);
	}
}
