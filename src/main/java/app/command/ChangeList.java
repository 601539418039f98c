package app.command;

import java.util.ArrayList;
import java.util.List;

/**
 * The changes between two revisions of a repository tree, replayed in the order they were added.
 */
public class ChangeList {

	private final List<Change> changes = new ArrayList<Change>();

	public void add(Change change) {
		changes.add(change);
	}

	/** Executes every change in order, recording the resulting nodes in the index. */
	public void apply(NodeIndex index) {
		for (Change change : changes) {
			change.execute(index);
		}
	}
}
