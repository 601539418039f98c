/*
 * Validation warning that holds the id of a task or gateway with two or more default flows and
 * quotes it in its message.
 */
package app.workflow.blueprint;

public class TaskDefaultFlowWarning implements ValidationWarning {

	public final String elementId;
	
	public TaskDefaultFlowWarning(String elementId) {
		this.elementId = elementId;
	}
	
	public String toString() {
		return "2 or more 'default' sequence flows are specified from a task or gateway '" + elementId + "'";
	}
}
