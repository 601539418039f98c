package core.log;

/**
 * A model element, diagram or file that a commit created, updated or deleted, as the project log
 * lists it: its id, name and path, and which of the three changes it was.
 */
public class ChangeEntry {

	private String id;
	private String name;
	private String path;
	/** 'c' (created), 'u' (updated) or 'd' (deleted), as in the diff file; 0 before a mark. */
	private char change;

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void markCreated() {
		change = 'c';
	}

	public void markUpdated() {
		change = 'u';
	}

	public void markDeleted() {
		change = 'd';
	}
}
