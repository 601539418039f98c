package core.tree;

/**
 * A node of a repository tree that carries content of its own (such as data of a plugin), which
 * is kept as it is from one revision to the next.
 */
public interface ContentNode extends TreeNode {

	String getContent();

	void setContent(String content);
}
