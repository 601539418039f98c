package common.diff;

/**
 * A shape or connector that a commit created, updated or deleted on a diagram, for the change
 * summary sent to watchers. Compared by identity, so each change is its own map key.
 */
public class DiagramElementChange {

	private final String id;
	private final String diagramId;
	private final String type;
	private final String data;

	/**
	 * @param diagramId the id of the diagram that holds the element
	 * @param data the serialized element
	 */
	public DiagramElementChange(String id, String diagramId, String type, String data) {
		this.id = id;
		this.diagramId = diagramId;
		this.type = type;
		this.data = data;
	}

	/**
	 * The id of the diagram that holds the element, as {@link DiagramChange#getId()}.
	 */
	public String getDiagramId() {
		return diagramId;
	}

	/**
	 * The element's model type, as ModelTypes names it.
	 */
	public String getType() {
		return type;
	}

	/**
	 * The serialized element, as ModelConverter.toElement reads it.
	 */
	public String getData() {
		return data;
	}
}
