package app.sync;

/**
 * The context of one GraphQL execution: the name of the operation the client asked for.
 */
public class BpmnWriter {

	private final String operationName;

	public BpmnWriter(String operationName) {
		this.operationName = operationName;
	}

	public String getOperationName() {
		return operationName;
	}
}
