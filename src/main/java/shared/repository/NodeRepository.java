package shared.repository;

/**
 * A node of a repository tree that holds other nodes.
 */
public interface NodeRepository {

	/** Adds the node as the last child; a node held already is moved to the end. */
	void addNode(RepositoryNode node);

	/** Removes the node; a node not held is ignored. */
	void removeNode(RepositoryNode node);
}
