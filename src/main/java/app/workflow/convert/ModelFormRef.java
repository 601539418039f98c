package app.workflow.convert;

/**
 * A form (web diagram) loaded for a workflow: its gallery id, its name and its content JSON.
 */
public class ModelFormRef {
	public final String formId;
	public final String name;
	public final String formJson;

	public ModelFormRef(String formId, String name, String formJson) {
		this.formId = formId;
		this.name = name;
		this.formJson = formJson;
	}
}
