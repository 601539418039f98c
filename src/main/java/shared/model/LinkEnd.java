package shared.model;

/**
 * One end of a ModelLink: the element the link leaves from or goes to, as an element of its own
 * (with the children of that end, such as its qualifiers).
 */
public class LinkEnd extends ModelElement {

	public LinkEnd(String id) {
		super(id, 1);
	}
}
