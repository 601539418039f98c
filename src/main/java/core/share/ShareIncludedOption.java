package core.share;

import core.diagram.DiagramModel;

/**
 * Shares only the listed elements or layers of a diagram.
 */
public class ShareIncludedOption extends ShareOption {

	private final DiagramModel model;
	private final String[] ids;

	/**
	 * @param model the diagram
	 * @param ids the ids of the shared elements or layers
	 */
	public ShareIncludedOption(DiagramModel model, String[] ids) {
		this.model = model;
		this.ids = ids.clone();
	}
}
