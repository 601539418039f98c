package lib.modelinfo;

import lib.element.ModelElement;
import lib.revision.RevisionMetadata;

/**
 * Writes revision information into a project element, as the attributes of its RevisionInfo
 * child; {@link RevisionInfoFactory} reads it back.
 */
public class RevisionInfoWriter {

	private RevisionInfoWriter() {
	}

	/**
	 * Sets the attributes of the element's RevisionInfo child, which is added when there is none.
	 * A null project id, user or comment removes that attribute.
	 */
	public static void write(RevisionMetadata info, ModelElement projectElement) {
		ModelElement element = RevisionInfoFactory.find(projectElement);
		if (element == null) {
			element = new ModelElement(RevisionInfoFactory.REVISION_INFO);
			projectElement.addChild(element);
		}
		element.setAttribute("projectId", info.getProjectId());
		element.setAttribute("revision", String.valueOf(info.getRevision()));
		element.setAttribute("user", info.getUser());
		element.setAttribute("time", String.valueOf(info.getTime()));
		element.setAttribute("comment", info.getComment());
	}
}
