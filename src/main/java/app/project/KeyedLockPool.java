package app.project;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * One read-write lock per key (asset id, project id, ...). Everyone who asks for the same key
 * while the lock is still referenced gets the same lock. The pool holds its locks weakly, so a
 * lock that nobody holds any more is dropped and the pool does not grow with every key ever used.
 * 
 * @param <K> the key type; keys are compared with equals
 */
public class KeyedLockPool<K> {

	private final boolean fair;
	private final Map<K, LockRef<K>> locks = new HashMap<K, LockRef<K>>();
	private final ReferenceQueue<ReadWriteLock> dropped = new ReferenceQueue<ReadWriteLock>();

	/**
	 * @param fair whether the locks grant access in arrival order
	 */
	public KeyedLockPool(boolean fair) {
		this.fair = fair;
	}

	/**
	 * The lock of the key. Callers keep the returned lock in a variable while they use it; that
	 * reference is what keeps other callers on the same lock.
	 */
	public synchronized ReadWriteLock getLock(K key) {
		purge();
		LockRef<K> ref = locks.get(key);
		ReadWriteLock lock = ref == null ? null : ref.get();
		if (lock == null) {
			lock = new ReentrantReadWriteLock(fair);
			locks.put(key, new LockRef<K>(key, lock, dropped));
		}
		return lock;
	}

	/** Removes the entries whose locks were collected. */
	@SuppressWarnings("unchecked")
	private void purge() {
		LockRef<K> ref;
		while ((ref = (LockRef<K>) dropped.poll()) != null) {
			// a newer lock may already sit under the key
			if (locks.get(ref.key) == ref) {
				locks.remove(ref.key);
			}
		}
	}

	private static class LockRef<K> extends WeakReference<ReadWriteLock> {
		final K key;

		LockRef(K key, ReadWriteLock lock, ReferenceQueue<ReadWriteLock> queue) {
			super(lock, queue);
			this.key = key;
		}
	}
}
