package common.model;

/**
 * Names the types of model elements and diagrams for people: a type id such as "UseCase",
 * "ClassDiagram" or "ERDEntity" reads "Use Case", "Class Diagram" or "ERD Entity". A leading
 * underscore (as in "_WorkflowUserTask") is dropped.
 */
public class ModelTypes {

	private static final ModelTypes INSTANCE = new ModelTypes();

	private ModelTypes() {
	}

	public static ModelTypes getInstance() {
		return INSTANCE;
	}

	/** @return the display name of the type id; "" for null */
	public String getTypeName(String type) {
		if (type == null) {
			return "";
		}
		String id = type.startsWith("_") ? type.substring(1) : type;
		StringBuilder sb = new StringBuilder(id.length() + 8);
		for (int i = 0; i < id.length(); i++) {
			char c = id.charAt(i);
			if (i > 0 && startsWord(id, i)) {
				sb.append(' ');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * A word starts at an upper-case letter after a lower-case letter or digit, at the last
	 * capital of an acronym followed by a lower-case letter, and at a digit after a letter.
	 */
	private static boolean startsWord(String id, int i) {
		char prev = id.charAt(i - 1);
		char c = id.charAt(i);
		if (Character.isUpperCase(c)) {
			if (Character.isLowerCase(prev) || Character.isDigit(prev)) {
				return true;
			}
			return Character.isUpperCase(prev) && i + 1 < id.length() && Character.isLowerCase(id.charAt(i + 1));
		}
		return Character.isDigit(c) && Character.isLetter(prev);
	}
}
