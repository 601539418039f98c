package app.bpmn;

/**
 * The units a task's due date duration is given in.
 */
public enum DurationUnit {
	Minutes("Minutes"),
	Hours("Hours"),
	Days("Days"),
	Weeks("Weeks"),
	Months("Months");

	private String label;

	DurationUnit(String label) {
		this.label = label;
	}

	/**
	 * Unknown or null labels give Days, never null.
	 */
	public static DurationUnit fromLabel(String label) {
		for (DurationUnit e : DurationUnit.values())
			if (e.label.equals(label)) return e;
		return Days;
	}
}
