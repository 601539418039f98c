package app.project;

/**
 * A mutable reference to one value that other threads see as soon as it is set. Callers that
 * create the value lazily lock on the holder themselves.
 */
public class ValueHolder<T> {

	private volatile T value;

	/** The value, or null until one is set. */
	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}
}
