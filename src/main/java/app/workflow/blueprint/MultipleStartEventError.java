/*
 * Validation error whose only behaviour is the fixed message returned by toString.
 */
package app.workflow.blueprint;

public class MultipleStartEventError implements ValidationError {

	public String toString() {
		return "Multiple start event is not supported.";
	}

}
