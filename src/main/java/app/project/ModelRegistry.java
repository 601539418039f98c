package app.project;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import common.util.IdGenerator;

/**
 * The new places of the models that ModelSyncer copies, by their old id. A model that has none
 * yet (for example one owned by a copied model) gets a new id and vpId when it is first asked for.
 */
public class ModelRegistry {

	private final Map<String, ModelEntry> entries = new LinkedHashMap<String, ModelEntry>();

	ModelRegistry(Map<String, ModelEntry> entries) {
		this.entries.putAll(entries);
	}

	/**
	 * @return the entry of the model of that old id, made with a new id and vpId when it has none
	 */
	public ModelEntry get(String oldId) {
		ModelEntry entry = entries.get(oldId);
		if (entry == null) {
			entry = new ModelEntry(IdGenerator.generate(), UUID.randomUUID().toString());
			entries.put(oldId, entry);
		}
		return entry;
	}

	/** Whether the model of that old id is copied. */
	public boolean contains(String oldId) {
		return entries.containsKey(oldId);
	}

	/** The entries by old id. */
	public Map<String, ModelEntry> toMap() {
		return new LinkedHashMap<String, ModelEntry>(entries);
	}
}
