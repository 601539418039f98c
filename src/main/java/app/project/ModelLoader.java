package app.project;

import com.google.gson.JsonObject;

/**
 * Reads diagram models from a model store, the source side of ModelSyncer.
 */
public interface ModelLoader {

	/**
	 * @return the model as JSON with its _id, projectId, modelType, name and properties, or null
	 *         when there is no model with that id
	 */
	JsonObject loadModel(String id);
}
