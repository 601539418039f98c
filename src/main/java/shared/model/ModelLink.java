package shared.model;

/**
 * A model element that links two others (an association, a dependency), with its two ends.
 */
public class ModelLink extends ModelElement {

	private final LinkEnd from;
	private final LinkEnd to;

	public ModelLink(String id, int addToRepository, LinkEnd from, LinkEnd to) {
		super(id, addToRepository);
		this.from = from;
		this.to = to;
	}

	public LinkEnd getFrom() {
		return from;
	}

	public LinkEnd getTo() {
		return to;
	}
}
