package app.project;

import java.util.Collections;
import java.util.Map;

/**
 * Rewrites the form references of copied models: a reference to a form (a diagram) that was
 * copied too points at the copy.
 */
public class FormRefMapper {

	private final Map<String, String> oldToNewDiagramIds;

	/** A mapper that maps nothing: form references keep their old value. */
	public FormRefMapper() {
		this(Collections.<String, String>emptyMap());
	}

	/** @param oldToNewDiagramIds the new diagram id of each copied diagram, by old id */
	public FormRefMapper(Map<String, String> oldToNewDiagramIds) {
		this.oldToNewDiagramIds = oldToNewDiagramIds == null ? Collections.<String, String>emptyMap() : oldToNewDiagramIds;
	}

	/** @return the new id of the referenced form, or null when it was not copied */
	public String mapRef(String formId) {
		return formId == null ? null : oldToNewDiagramIds.get(formId);
	}
}
