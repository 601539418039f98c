package core.record;

/**
 * A shape or connector on a diagram that a commit created, updated or deleted, as read from the
 * commit's diff file.
 */
public class DiffItem {

	private final String id;
	private final String parentId;
	private final String path;
	private final String data;

	/**
	 * @param parentId the id of the diagram record that holds the item
	 * @param data the serialized element
	 */
	public DiffItem(String id, String parentId, String path, String data) {
		this.id = id;
		this.parentId = parentId;
		this.path = path;
		this.data = data;
	}

	public String getId() {
		return id;
	}

	/**
	 * The id of the diagram that holds the item.
	 */
	public String getParentId() {
		return parentId;
	}

	public String getPath() {
		return path;
	}

	/**
	 * The serialized element, as ModelConverter.toElement reads it.
	 */
	public String getData() {
		return data;
	}
}
