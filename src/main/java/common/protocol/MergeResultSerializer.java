package common.protocol;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import com.google.gson.Gson;

import core.protocol.MergeResult;

/**
 * Writes the outcome of a project merge as the merge request answers it: JSON in UTF-8, one member
 * for each field of the result.
 */
public class MergeResultSerializer {

	private static final Gson GSON = new Gson();

	/** Writes the result to the stream and flushes it; the stream stays open. */
	public void writeTo(MergeResult result, OutputStream out) throws IOException {
		Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		GSON.toJson(result, writer);
		writer.flush();
	}
}
