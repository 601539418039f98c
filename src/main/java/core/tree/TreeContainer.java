package core.tree;

import java.util.Iterator;

import shared.repository.NodeRepository;

/**
 * A node of a repository tree that holds other nodes, in order. Nodes are added and removed
 * through {@link NodeRepository#addNode} and {@link NodeRepository#removeNode}.
 */
public interface TreeContainer extends TreeNode, NodeRepository {

	/** @return the child nodes, in order; null or empty when there are none */
	TreeNode[] getChildren();

	/** @return the child nodes, in order; null when there are none */
	Iterator<TreeNode> childIterator();
}
