package core.project;

/**
 * Identifies a project file that another project refers to: the project id stored in the file,
 * and the descriptor it was referred to by (its path, such as "a/b/Design.vpp").
 */
public class ProjectKey {

	private final String id;
	private final String descriptor;

	public ProjectKey(String id, String descriptor) {
		this.id = id;
		this.descriptor = descriptor;
	}

	/** The project id stored in the referenced file. */
	public String getId() {
		return id;
	}

	/** The path the file was referred to by. */
	public String getDescriptor() {
		return descriptor;
	}
}
