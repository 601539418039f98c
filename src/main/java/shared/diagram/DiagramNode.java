package shared.diagram;

import shared.repository.RepositoryNode;

/**
 * A shape of a diagram in a project's repository tree.
 */
public class DiagramNode implements RepositoryNode {

	private final String id;

	public DiagramNode(String id) {
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}
}
