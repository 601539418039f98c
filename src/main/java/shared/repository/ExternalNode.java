package shared.repository;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import core.tree.ContentNode;
import core.tree.TreeContainer;
import core.tree.TreeNode;
import shared.session.ProjectSession;

/**
 * A node whose content the repository keeps as it is, without resolving it against the model
 * (such as data of a plugin), bound to the session of the project it belongs to. It holds the
 * nodes below it in order, so a copy made for a session (see app.command.AddNodeCommand) can
 * take the copies of its children.
 */
public class ExternalNode implements TreeContainer, ContentNode {

	private final ProjectSession session;
	private final List<TreeNode> children = new ArrayList<TreeNode>();
	private String id;
	private String content;

	public ExternalNode(ProjectSession session) {
		this.session = session;
	}

	/** The session of the project the node belongs to. */
	public ProjectSession getSession() {
		return session;
	}

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getContent() {
		return content;
	}

	@Override
	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public TreeNode[] getChildren() {
		return children.toArray(new TreeNode[children.size()]);
	}

	@Override
	public Iterator<TreeNode> childIterator() {
		return new ArrayList<TreeNode>(children).iterator();
	}

	/** Only tree nodes are held; other nodes are ignored. */
	@Override
	public void addNode(RepositoryNode node) {
		if (node instanceof TreeNode) {
			children.remove(node);
			children.add((TreeNode) node);
		}
	}

	@Override
	public void removeNode(RepositoryNode node) {
		children.remove(node);
	}
}
