package core.log;

/**
 * A shape or connector that a commit changed on a diagram; it also names the diagram that holds
 * it.
 */
public class ItemChangeEntry extends ChangeEntry {

	/** The name of the diagram that holds the item; null when it is not known. */
	private String parentName;

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}
}
