package common.licensing;

/**
 * The answer of a floating-licence server to a licence request.
 */
public enum RequestStatus {
	/** A licence was granted. */
	SUCCESS,
	/** No licence was granted. */
	DENIED
}
