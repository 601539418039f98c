/*
 * Stand-in for the ORM runtime's exception (the ORM library itself is not served by any
 * registry): a checked exception that wraps what Hibernate or JDBC threw.
 */
package org.orm;

public class PersistentException extends Exception {

	private static final long serialVersionUID = 1L;

	public PersistentException(String message) {
		super(message);
	}

	public PersistentException(Throwable cause) {
		super(cause);
	}
}
