package app.blueprint;

import app.workflow.blueprint.ValidationWarning;
import app.workflow.convert.BpmnExporter;
import app.workflow.convert.ModelVisitor;

/**
 * Warns that a user task has no form. It is scheduled on the exporter and reports itself as a
 * warning when the exporter runs it.
 */
public class FormMissingWarning implements ValidationWarning, ModelVisitor {

	public final String elementId;
	public final boolean mainForm;

	/**
	 * The name goes into the message as is, so a null prints as 'null'.
	 */
	public FormMissingWarning(String elementId, boolean mainForm) {
		this.elementId = elementId;
		this.mainForm = mainForm;
	}

	@Override
	public void accept(BpmnExporter exporter) {
		exporter.notifyStatus(this);
	}

	public String toString() {
		if (mainForm) {
			return "The task '" + elementId + "' uses the main form, but the start event specifies no main form";
		}
		return "No form is specified for the task '" + elementId + "'";
	}
}
