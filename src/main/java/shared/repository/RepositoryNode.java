package shared.repository;

/**
 * A node of a project's repository tree (a model element, a diagram shape or connector, or an
 * external node), identified by an id that stays the same across revisions.
 */
public interface RepositoryNode {

	String getId();
}
