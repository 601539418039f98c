package common.diff;

/**
 * A model element (no diagram) that a commit created, updated or deleted, for the change summary
 * sent to watchers. Compared by identity, so each change is its own map key.
 */
public class ModelElementChange {

	private final String id;
	private final String name;
	private final String type;

	public ModelElementChange(String id, String name, String type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}

	/**
	 * The element's name; null or empty when it has none.
	 */
	public String getName() {
		return name;
	}

	/**
	 * The element's model type, as ModelTypes names it.
	 */
	public String getType() {
		return type;
	}
}
