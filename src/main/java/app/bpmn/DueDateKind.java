/*
 * Enumerates how a due date is given and maps a label back to its constant; a null or unknown
 * label yields Unspecified.
 */
package app.bpmn;

public enum DueDateKind {
	Unspecified("Unspecified"),
	Variable("Variable"),
	Duration("Duration");
	
	private String label;
	
	DueDateKind(String label) {
		this.label = label;
	}
	
	public static DueDateKind fromLabel(String label) {
		for (DueDateKind e : DueDateKind.values())
			if (e.label.equals(label)) return e;
		return Unspecified;
	}
}
