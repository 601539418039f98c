package core.project;

import core.tree.RootContainer;
import shared.session.ProjectSession;

/**
 * An open revision of a project, whose model is reached through the root of its repository tree
 * (see RevisionModel).
 */
public class Revision extends ProjectSession {

	private final RevisionModel model;

	/** @param root the root of the revision's repository tree */
	public Revision(RootContainer root) {
		this.model = new RevisionModel(root);
	}

	@Override
	public RevisionModel getModel() {
		return model;
	}
}
