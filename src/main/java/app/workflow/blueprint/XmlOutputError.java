/*
 * Validation error whose fixed message reports that xml output could not be generated.
 */
package app.workflow.blueprint;

public class XmlOutputError implements ValidationError {

	public String toString() {
		return "Failed to generate xml to output";
	}

}
