package core.model;

/**
 * The result of a process action run on a commit: which process and action ran, the kind of
 * result and its name, and the revision it belongs to. Read from and written as JSON with Gson,
 * field by field.
 */
public class ProcessActionResultData {

	private int revision;
	private String processId;
	private String actionId;
	private String type;
	private String name;

	/** The project revision the result was made for. */
	public int getRevision() {
		return revision;
	}

	public String getProcessId() {
		return processId;
	}

	public String getActionId() {
		return actionId;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}
}
