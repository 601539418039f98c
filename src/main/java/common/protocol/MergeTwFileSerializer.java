package common.protocol;

import com.google.gson.Gson;

import core.protocol.MergeTwFileResult;

/**
 * Writes the outcome of a teamwork file merge as the merge request answers it: JSON, one member
 * for each field of the result (e.g. {"errorMessage": "Merge file failed."}).
 */
public class MergeTwFileSerializer {

	private static final Gson GSON = new Gson();

	public String serialize(MergeTwFileResult result) {
		return GSON.toJson(result);
	}
}
