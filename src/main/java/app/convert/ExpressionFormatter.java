package app.convert;

/**
 * Turns the condition a user entered on a flow into an expression the process engine evaluates.
 */
public final class ExpressionFormatter {

	private ExpressionFormatter() {
	}

	/**
	 * Surrounding blanks are dropped, and a condition that is not already an expression is wrapped
	 * as one: "approved" gives "${approved}", while "${approved}" and "#{approved}" stay as they
	 * are. A null condition gives null.
	 */
	public static String format(String condition) {
		if (condition == null) {
			return null;
		}
		String c = condition.trim();
		if ((c.startsWith("${") || c.startsWith("#{")) && c.endsWith("}")) {
			return c;
		}
		return "${" + c + "}";
	}
}
