package lib.text;

/**
 * The ids that user stories show to people: "US" and the story's number in its project, with at
 * least three digits ("US007", "US1234").
 */
public class UserIdFormatter {

	private UserIdFormatter() {
	}

	public static String format(long number) {
		return String.format("US%03d", number);
	}
}
