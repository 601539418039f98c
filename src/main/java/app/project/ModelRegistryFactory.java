package app.project;

import java.util.Collections;
import java.util.Map;

/**
 * Makes the registries of ModelSyncer.
 */
public class ModelRegistryFactory {

	private ModelRegistryFactory() {
	}

	/** A registry in which every model gets its new id when it is first asked for. */
	public static ModelRegistry empty() {
		return new ModelRegistry(Collections.<String, ModelEntry>emptyMap());
	}

	/** A registry that starts with the given entries by old id. */
	public static ModelRegistry create(Map<String, ModelEntry> entries) {
		return new ModelRegistry(entries);
	}
}
