package app.project;

import org.orm.PersistentException;

/**
 * Callbacks of ListSyncHelper.sync for bringing a set of stored records (targets) in line with a
 * requested list (sources): a target that matches a source is updated from it, a target that
 * matches none is removed, and a source that no target matches is added.
 * 
 * @param <T> the stored record type
 * @param <S> the requested item type
 */
public interface MembershipListener<T, S> {

	/** Whether the stored record stands for the requested item. */
	boolean equals(T target, S source);

	/** Copies the requested item's settings onto its stored record. */
	void update(T target, S source);

	/** Creates a stored record for a requested item that has none. */
	void add(S source) throws PersistentException;

	/** Handles a stored record that no requested item matches. */
	void remove(T target) throws PersistentException;
}
