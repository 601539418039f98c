package lib.modelinfo;

import lib.element.ModelElement;
import lib.revision.RevisionMetadata;

/**
 * Reads the revision information of a project element: the attributes of its RevisionInfo child
 * (projectId, revision, user, time, comment), as {@link RevisionInfoWriter} writes them.
 */
public class RevisionInfoFactory {

	/** The type of the child element that holds the revision information. */
	static final String REVISION_INFO = "RevisionInfo";

	private RevisionInfoFactory() {
	}

	/**
	 * @return the revision information; empty (no project, revision 0) when the element carries
	 *         none
	 */
	public static RevisionMetadata fromElement(ModelElement projectElement) {
		RevisionMetadata info = new RevisionMetadata();
		ModelElement element = find(projectElement);
		if (element != null) {
			info.setProjectId(element.getAttribute("projectId"));
			info.setRevision(parseInt(element.getAttribute("revision")));
			info.setUser(element.getAttribute("user"));
			info.setTime(parseLong(element.getAttribute("time")));
			info.setComment(element.getAttribute("comment"));
		}
		return info;
	}

	/** The RevisionInfo child of the project element; null when it has none. */
	static ModelElement find(ModelElement projectElement) {
		for (ModelElement child : projectElement.getChildren()) {
			if (REVISION_INFO.equals(child.getType())) {
				return child;
			}
		}
		return null;
	}

	private static int parseInt(String value) {
		try {
			return value == null ? 0 : Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static long parseLong(String value) {
		try {
			return value == null ? 0L : Long.parseLong(value);
		} catch (NumberFormatException e) {
			return 0L;
		}
	}
}
