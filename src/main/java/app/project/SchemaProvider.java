package app.project;

import com.google.gson.JsonObject;

/**
 * Gives the schema of a model type, as ModelSyncer reads it: its "props" array of property
 * definitions (name, editorType, defaultValue).
 */
public interface SchemaProvider {

	/** @return the schema, or null when the model type has none */
	JsonObject getSchema(String modelType);
}
