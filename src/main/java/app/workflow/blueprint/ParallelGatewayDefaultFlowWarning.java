/*
 * Validation warning that holds the id of a parallel gateway with a default flow and puts that id
 * in quotes in its message.
 */
package app.workflow.blueprint;

public class ParallelGatewayDefaultFlowWarning implements ValidationWarning {

	public final String elementId;
	
	public ParallelGatewayDefaultFlowWarning(String elementId) {
		this.elementId = elementId;
	}
	
	public String toString() {
		return "'default' sequence flows should not be specified from a Parallel gateway '" + elementId + "'";
	}
	
}
