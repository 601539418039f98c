package app.command;

import core.tree.TreeNode;

/**
 * A change that concerns one node found in both revisions.
 */
public abstract class NodeCommand extends Change {

	/** Applies the change to the node, registering the resulting node in the index. */
	public abstract void apply(NodeIndex index);

	/** @return the node the change brings about, or null when it brings none of its own */
	public abstract TreeNode getNode();

	@Override
	public void execute(NodeIndex recorder) {
		apply(recorder);
	}
}
