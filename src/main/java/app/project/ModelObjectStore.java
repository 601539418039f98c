package app.project;

import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Models held in memory by id, as ModelSyncer.buildModels gets them. A model is handed out as a
 * copy, since the syncer changes what it loads.
 */
public class ModelObjectStore implements ModelLoader {

	private final Map<String, JsonObject> models;

	public ModelObjectStore(Map<String, JsonObject> models) {
		this.models = models;
	}

	@Override
	public JsonObject loadModel(String id) {
		JsonObject model = models.get(id);
		return model == null ? null : model.deepCopy();
	}
}
