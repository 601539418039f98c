package common.task;

/**
 * A request about one project's story map, read from the JSON body of the request: the project
 * (its numeric id or its TW id) and the structure its user stories are exposed in, as
 * ScProjectResource.exposeUserStories takes it.
 * <pre>{"projectId": "42", "structure": 1}</pre>
 */
public class TaskRequest {

	private String projectId;
	private Short structure;

	public String getProjectId() {
		return projectId;
	}

	/** The structure to expose the user stories in; null for the default. */
	public Short shouldExpose() {
		return structure;
	}
}
