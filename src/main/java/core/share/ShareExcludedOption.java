package core.share;

import core.diagram.DiagramModel;

/**
 * Shares a diagram except for the listed elements or layers.
 */
public class ShareExcludedOption extends ShareOption {

	private final DiagramModel model;
	private final String[] ids;

	/**
	 * @param model the diagram
	 * @param ids the ids of the elements or layers that are not shared
	 */
	public ShareExcludedOption(DiagramModel model, String[] ids) {
		this.model = model;
		this.ids = ids.clone();
	}
}
