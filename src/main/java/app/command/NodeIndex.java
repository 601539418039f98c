package app.command;

import java.util.HashMap;
import java.util.Map;

import core.tree.TreeNode;
import shared.repository.RepositoryNode;

/**
 * The nodes of a resulting repository tree by their id, as replaying the changes of a
 * {@link ChangeList} records them. A node recorded later replaces an earlier one of the same id.
 */
public class NodeIndex {

	private final Map<String, RepositoryNode> nodes = new HashMap<String, RepositoryNode>();

	public void add(RepositoryNode node) {
		if (node != null) {
			nodes.put(node.getId(), node);
		}
	}

	/** @return the tree node of that id, or null when none was recorded */
	public TreeNode find(String id) {
		RepositoryNode node = nodes.get(id);
		return node instanceof TreeNode ? (TreeNode) node : null;
	}
}
