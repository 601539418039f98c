package app.command;

/**
 * One change between two revisions of a repository tree, replayed by a {@link ChangeList}.
 */
public abstract class Change {

	/**
	 * Applies the change.
	 * 
	 * @param recorder receives the nodes the change brings into the resulting tree
	 */
	public abstract void execute(NodeIndex recorder);
}
