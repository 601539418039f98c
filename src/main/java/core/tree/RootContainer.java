package core.tree;

/**
 * The root of the repository tree of a project revision.
 */
public interface RootContainer extends TreeContainer {
}
