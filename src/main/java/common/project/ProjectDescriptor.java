package common.project;

/**
 * Names one project kept at a server: its id and its name.
 */
public class ProjectDescriptor {

	private final String id;
	private final String name;

	public ProjectDescriptor(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
