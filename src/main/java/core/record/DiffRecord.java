package core.record;

/**
 * A model element or diagram that a commit created, updated or deleted, as read from the
 * commit's diff file.
 */
public class DiffRecord {

	private final String id;
	private final String name;
	private final String path;

	public DiffRecord(String id, String name, String path) {
		this.id = id;
		this.name = name;
		this.path = path;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}
}
