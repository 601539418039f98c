/*
 * Validation error whose only behaviour is the fixed message returned by toString.
 */
package app.workflow.blueprint;

public class MissingStartEventError implements ValidationError {
	
	public String toString() {
		return "Missing start event.";
	}
}
