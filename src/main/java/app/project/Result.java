package app.project;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The outcome of a request handled in the background: named values (a JSON object's members) and
 * whether the work has completed.
 */
public abstract class Result {

	/** The values of the result by name, in the order they were set. */
	protected final Map<String, Object> values = new LinkedHashMap<String, Object>();

	private boolean completed;

	/**
	 * Marks the result as complete and wakes the threads that wait on it.
	 */
	protected synchronized void complete() {
		completed = true;
		notifyAll();
	}
}
