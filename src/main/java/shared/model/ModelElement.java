package shared.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import shared.repository.NodeRepository;
import shared.repository.RepositoryNode;

/**
 * An element of a project's model. It holds its child elements (and other nodes added to it) in
 * order; a child is kept in the repository tree only when its addToRepository flag is 1.
 */
public class ModelElement implements RepositoryNode, NodeRepository {

	private final String id;
	private final int addToRepository;
	private final List<RepositoryNode> nodes = new ArrayList<RepositoryNode>();

	/**
	 * @param addToRepository 1 when the element is kept in the repository tree, 0 when it is not
	 */
	public ModelElement(String id, int addToRepository) {
		this.id = id;
		this.addToRepository = addToRepository;
	}

	@Override
	public String getId() {
		return id;
	}

	/** 1 when the element is kept in the repository tree, 0 when it is not. */
	public int getAddToRepository() {
		return addToRepository;
	}

	/** The child model elements, in order; the other nodes held are left out. */
	public Iterator<ModelElement> childIterator() {
		List<ModelElement> children = new ArrayList<ModelElement>();
		for (RepositoryNode node : nodes) {
			if (node instanceof ModelElement) {
				children.add((ModelElement) node);
			}
		}
		return children.iterator();
	}

	@Override
	public void addNode(RepositoryNode node) {
		nodes.remove(node);
		nodes.add(node);
	}

	@Override
	public void removeNode(RepositoryNode node) {
		nodes.remove(node);
	}
}
