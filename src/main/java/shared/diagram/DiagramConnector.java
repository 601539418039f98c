package shared.diagram;

import shared.repository.RepositoryNode;

/**
 * A connector of a diagram in a project's repository tree.
 */
public class DiagramConnector implements RepositoryNode {

	private final String id;

	public DiagramConnector(String id) {
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}
}
