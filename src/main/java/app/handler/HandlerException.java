package app.handler;

/**
 * Thrown by a {@link RequestHandler} that cannot serve its request.
 */
public class HandlerException extends Exception {

	private static final long serialVersionUID = 1L;

	public HandlerException(String message) {
		super(message);
	}

	public HandlerException(String message, Throwable cause) {
		super(message, cause);
	}
}
