package common.protocol;

import java.io.IOException;
import java.io.InputStream;

import com.google.gson.Gson;

import core.protocol.MergeTwFileRequest;

/**
 * Reads a client's request to merge a teamwork file: a JSON object in UTF-8 with the fields of
 * the request.
 */
public class MergeTwFileParser {

	private static final Gson GSON = new Gson();

	/**
	 * Reads the whole stream; the stream is not closed.
	 * 
	 * @throws IOException when the stream can't be read or holds no request
	 */
	public MergeTwFileRequest parse(InputStream in) throws IOException {
		return GsonReading.read(GSON, in, MergeTwFileRequest.class);
	}
}
