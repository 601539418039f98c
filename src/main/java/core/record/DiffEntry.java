package core.record;

/**
 * A file of the project that a commit created, updated or deleted, as read from the commit's
 * diff file.
 */
public class DiffEntry {

	private final String id;
	private final String path;

	public DiffEntry(String id, String path) {
		this.id = id;
		this.path = path;
	}

	public String getId() {
		return id;
	}

	public String getPath() {
		return path;
	}
}
