package app.command;

import core.tree.ContentNode;
import core.tree.TreeNode;

/**
 * Registers the updated node in the index and copies the content of the
 * previous version into it.
 */
public class NodeUpdate extends NodeCommand {
	private final TreeNode before, after;
	
	public NodeUpdate (TreeNode before, TreeNode after) {
		this.before = before;	this.after = after;
	}

	@Override
	public void apply(NodeIndex ndx) {
		// Registering after lets mergeNodes find it by id; content is copied only when both sides
		// are ContentNodes.
		ndx.add(after);
		if (before instanceof ContentNode && after instanceof ContentNode) {
			ContentNode cb = (ContentNode) before;
			ContentNode ca = (ContentNode) after;
			ca.setContent(cb.getContent());
		}
	}

	@Override
	public TreeNode getNode() {
		return null;
	}

}
