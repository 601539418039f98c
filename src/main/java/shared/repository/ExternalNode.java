package shared.repository;

import shared.session.ProjectSession;

/**
 * A node whose content the repository keeps as it is, without resolving it against the model
 * (such as data of a plugin), bound to the session of the project it belongs to.
 */
public class ExternalNode implements RepositoryNode {

	private final ProjectSession session;
	private String id;
	private String content;

	public ExternalNode(ProjectSession session) {
		this.session = session;
	}

	/** The session of the project the node belongs to. */
	public ProjectSession getSession() {
		return session;
	}

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
