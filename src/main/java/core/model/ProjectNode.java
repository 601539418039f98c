package core.model;

/**
 * A node of the project tree handed to clients: a folder, a project or a branch, with its
 * children. Projects have type -1, folders -2; branches carry their branch type.
 */
public class ProjectNode {

	private String id;
	private String name;
	private int type;
	private ProjectNode[] children;

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(int type) {
		this.type = type;
	}

	/** The child nodes; null or empty when there are none. */
	public ProjectNode[] getChildren() {
		return children;
	}

	public void setChildren(ProjectNode[] children) {
		this.children = children;
	}
}
