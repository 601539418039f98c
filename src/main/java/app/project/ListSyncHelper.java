package app.project;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Hibernate;
import org.orm.PersistentException;

import com.vp.vpserver.server.model.VPServerDesignPersistentManager;

/**
 * Brings a set of stored records in line with a requested list. Three forms of callbacks are
 * served:
 * <ul>
 * <li>a MembershipListener pairs records and items with its own equals test,</li>
 * <li>an ACListener pairs them by equal keys taken from both sides,</li>
 * <li>a subclass of this class pairs them by a key of the record that equals the requested item;
 * records whose key is no longer requested are deleted (see remove).</li>
 * </ul>
 * Records are handled first, then the requested items that no record matched. A null list counts
 * as empty.
 * 
 * @param <T> the stored record type
 * @param <K> the key type, which is also the type of the requested items
 */
public abstract class ListSyncHelper<T, K> {

	/**
	 * Callbacks that pair records and requested items by key.
	 * 
	 * @param <T> the stored record type
	 * @param <S> the requested item type
	 */
	public interface ACListener<T, S> {

		/** Creates a record for a requested item that has none. */
		void createItem(S from) throws PersistentException;

		/** Handles a record whose key is not requested. */
		void removeItem(T to) throws PersistentException;

		/** The key of a requested item. */
		Object getRequestedKey(S from);

		/** The key of a stored record. */
		Object getStoredKey(T to);
	}

	/** The key of a stored record, compared with equals against the requested items. */
	public abstract K key(T item);

	/**
	 * Creates and attaches the record for a requested key.
	 * 
	 * @return the new record, or null when none could be made
	 */
	public abstract T create(K key) throws PersistentException;

	/**
	 * Deletes a record whose key is no longer requested. The record is dissociated from its
	 * owners and deleted through its DAO's deleteAndDissociate, or deleted directly when its
	 * DAO has none.
	 */
	public void remove(T item) throws PersistentException {
		Class<?> type = Hibernate.getClass(item);
		Method dissociate = null;
		try {
			dissociate = Class.forName(type.getName() + "DAO").getMethod("deleteAndDissociate", type);
		} catch (ClassNotFoundException | NoSuchMethodException e) {
			VPServerDesignPersistentManager.instance().deleteObject(item);
			return;
		}
		try {
			dissociate.invoke(null, item);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			throw cause instanceof PersistentException ? (PersistentException) cause : new PersistentException(cause);
		} catch (IllegalAccessException e) {
			throw new PersistentException(e);
		}
	}

	public static <T, S> void sync(T[] targets, Collection<S> sources, MembershipListener<T, S> listener)
			throws PersistentException {
		List<S> unmatched = sources == null ? new ArrayList<S>() : new ArrayList<S>(sources);
		for (T target : targets) {
			S match = null;
			for (S source : unmatched) {
				if (listener.equals(target, source)) {
					match = source;
					break;
				}
			}
			if (match != null) {
				unmatched.remove(match);
				listener.update(target, match);
			} else {
				listener.remove(target);
			}
		}
		for (S source : unmatched) {
			listener.add(source);
		}
	}

	public static <T, S> void sync(T[] targets, Collection<S> sources, ACListener<T, S> listener)
			throws PersistentException {
		Set<Object> existing = new HashSet<Object>();
		Set<Object> requested = new HashSet<Object>();
		if (sources != null) {
			for (S source : sources) {
				requested.add(listener.getRequestedKey(source));
			}
		}
		for (T target : targets) {
			Object key = listener.getStoredKey(target);
			existing.add(key);
			if (!requested.contains(key)) {
				listener.removeItem(target);
			}
		}
		if (sources != null) {
			for (S source : sources) {
				// a key requested twice is created once
				if (existing.add(listener.getRequestedKey(source))) {
					listener.createItem(source);
				}
			}
		}
	}

	public static <T, K> void sync(T[] targets, Collection<K> keys, ListSyncHelper<T, K> helper)
			throws PersistentException {
		Set<K> requested = keys == null ? new HashSet<K>() : new HashSet<K>(keys);
		Set<K> existing = new HashSet<K>();
		for (T target : targets) {
			K key = helper.key(target);
			existing.add(key);
			if (!requested.contains(key)) {
				helper.remove(target);
			}
		}
		if (keys != null) {
			for (K key : keys) {
				if (existing.add(key)) {
					helper.create(key);
				}
			}
		}
	}
}
