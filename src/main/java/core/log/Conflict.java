package core.log;

import java.util.ArrayList;
import java.util.List;

/**
 * A conflict that a commit resolved, as its log records it: the model element concerned, what
 * happened and how it was resolved, and the ids of the elements related to it.
 */
public class Conflict {

	private String modelId;
	private String description;
	private int resolveMethod;
	private String subject;
	private byte type;
	private final List<String> relatives = new ArrayList<String>();

	public void setModelId(String modelId) {
		this.modelId = modelId;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setResolveMethod(int resolveMethod) {
		this.resolveMethod = resolveMethod;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setType(byte type) {
		this.type = type;
	}

	/** Adds the id of a related element, in the order of the log. */
	public void addRelative(String id) {
		relatives.add(id);
	}
}
