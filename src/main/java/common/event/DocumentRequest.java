package common.event;

import core.project.ProjectKey;

/**
 * A request about a project that an open project refers to: to load it, or, once loaded, to let
 * it go. The project is named by its key.
 */
public class DocumentRequest {

	private final ProjectKey key;

	public DocumentRequest(ProjectKey key) {
		this.key = key;
	}

	public ProjectKey getKey() {
		return key;
	}
}
