package shared.session;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import shared.model.ModelElement;
import shared.repository.NodeRepository;
import shared.repository.RepositoryNode;

/**
 * The model of a project: its top-level model elements, in order, below which the others hang.
 */
public class ProjectModel implements NodeRepository {

	private final List<ModelElement> topLevel = new ArrayList<ModelElement>();

	/** The top-level elements, in order. */
	public Iterator<ModelElement> topLevelIterator() {
		return new ArrayList<ModelElement>(topLevel).iterator();
	}

	/** Adds a model element at the top level; other nodes are ignored. */
	@Override
	public void addNode(RepositoryNode node) {
		if (node instanceof ModelElement) {
			topLevel.remove(node);
			topLevel.add((ModelElement) node);
		}
	}

	@Override
	public void removeNode(RepositoryNode node) {
		topLevel.remove(node);
	}
}
