package common.diff;

/**
 * A diagram that a commit created, updated or deleted, for the change summary sent to watchers.
 * Compared by identity, so each change is its own map key.
 */
public class DiagramChange {

	private final String id;
	private final String name;
	private final String type;

	public DiagramChange(String id, String name, String type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}

	/**
	 * The diagram's id, which {@link DiagramElementChange#getDiagramId()} refers to.
	 */
	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * The diagram's type id (such as ClassDiagram), which ModelTypes names for people.
	 */
	public String getType() {
		return type;
	}
}
