/*
 * Stand-in for the ORM runtime's association sets: a view of an entity's Hibernate-managed set
 * that keeps the other side of the association in step when members are added or removed.
 */
package org.orm.util;

import java.util.Iterator;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class ORMSet<T> {

	private final Supplier<Set<T>> set;
	private final Consumer<T> linkToOwner;
	private final Consumer<T> unlinkFromOwner;

	/**
	 * @param set reads the owner's current set (Hibernate replaces it on load)
	 * @param linkToOwner points an added member at the owner
	 * @param unlinkFromOwner clears a removed member's reference to the owner
	 */
	public ORMSet(Supplier<Set<T>> set, Consumer<T> linkToOwner, Consumer<T> unlinkFromOwner) {
		this.set = set;
		this.linkToOwner = linkToOwner;
		this.unlinkFromOwner = unlinkFromOwner;
	}

	public void add(T value) {
		if (value != null && set.get().add(value)) {
			linkToOwner.accept(value);
		}
	}

	public void remove(T value) {
		if (value != null && set.get().remove(value)) {
			unlinkFromOwner.accept(value);
		}
	}

	public boolean contains(T value) {
		return set.get().contains(value);
	}

	public int size() {
		return set.get().size();
	}

	public boolean isEmpty() {
		return set.get().isEmpty();
	}

	public Iterator<T> getIterator() {
		return set.get().iterator();
	}

	protected T[] toArray(T[] array) {
		return set.get().toArray(array);
	}
}
