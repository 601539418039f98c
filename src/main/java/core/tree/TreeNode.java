package core.tree;

import shared.repository.RepositoryNode;

/**
 * A node of the repository tree of a project revision, identified by an id that stays the same
 * across revisions, so that the trees of two revisions can be compared node by node.
 */
public interface TreeNode extends RepositoryNode {
}
