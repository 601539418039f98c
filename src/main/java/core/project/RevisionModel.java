package core.project;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import core.tree.RootContainer;
import core.tree.TreeNode;
import shared.model.ModelElement;
import shared.repository.RepositoryNode;
import shared.session.ProjectModel;

/**
 * The model of a project revision, seen through the root of its repository tree: the top-level
 * model elements are the root's children that are model elements, and nodes are added to and
 * removed from the root.
 */
public class RevisionModel extends ProjectModel {

	private final RootContainer root;

	public RevisionModel(RootContainer root) {
		this.root = root;
	}

	/** The root of the revision's repository tree. */
	public RootContainer getRoot() {
		return root;
	}

	@Override
	public Iterator<ModelElement> topLevelIterator() {
		List<ModelElement> elements = new ArrayList<ModelElement>();
		TreeNode[] children = root.getChildren();
		if (children != null) {
			for (TreeNode child : children) {
				if (child instanceof ModelElement)
					elements.add((ModelElement) child);
			}
		}
		return elements.iterator();
	}

	@Override
	public void addNode(RepositoryNode node) {
		root.addNode(node);
	}

	@Override
	public void removeNode(RepositoryNode node) {
		root.removeNode(node);
	}
}
