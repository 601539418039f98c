package app.project;

import com.google.gson.JsonObject;

/**
 * Writes diagram models into a project's model store, as ModelSyncer copies them between
 * projects.
 */
public interface ModelWriter {

	/**
	 * Creates a model with the given id in the given project.
	 * 
	 * @param properties the model's properties as JSON, as ModelLoader.loadModel returns them
	 */
	void createModel(String id, int projectId, String modelType, String name, JsonObject properties);
}
