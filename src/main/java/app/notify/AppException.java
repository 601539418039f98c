/*
 * Unchecked exception whose four constructors pass any message and cause straight to
 * RuntimeException, so callers need no throws clause.
 */
package app.notify;

public class AppException extends RuntimeException {

    public AppException() {
    }

    public AppException(String message, Throwable cause) {
        super(message, cause);
    }

    public AppException(String message) {
        super(message);
    }

    public AppException(Throwable cause) {
        super(cause);
    }
}
