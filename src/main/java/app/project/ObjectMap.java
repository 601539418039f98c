package app.project;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A map that threads may read and change at once (a {@link ConcurrentHashMap}), except that a null
 * key is looked up as absent and a null key or value is not stored, instead of failing.
 */
public class ObjectMap<K, V> extends ConcurrentHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	@Override
	public V get(Object key) {
		return key == null ? null : super.get(key);
	}

	/** Stores the value; a null value removes the key's entry, and a null key stores nothing. */
	@Override
	public V put(K key, V value) {
		if (key == null) {
			return null;
		}
		return value == null ? super.remove(key) : super.put(key, value);
	}

	@Override
	public boolean containsKey(Object key) {
		return key != null && super.containsKey(key);
	}
}
