package core.model;

/**
 * Thrown when serialized model data cannot be read back into a model element, for example because
 * it is empty or not well-formed.
 */
public class ImportException extends Exception {

	private static final long serialVersionUID = 1L;

	public ImportException(String message) {
		super(message);
	}

	public ImportException(String message, Throwable cause) {
		super(message, cause);
	}
}
