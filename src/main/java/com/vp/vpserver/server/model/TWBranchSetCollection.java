/*
 * Keeps a TWBranch set on top of ORMSet, passing the supplier of the backing set and the link and
 * unlink callbacks through unchanged. The toArray overloads take a snapshot of the current
 * members, and the String form sorts that snapshot by a property whose getter is found through
 * reflection.
 */
package com.vp.vpserver.server.model;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.orm.util.ORMSet;

public class TWBranchSetCollection extends ORMSet<TWBranch> {

	public TWBranchSetCollection(Supplier<Set<TWBranch>> set, Consumer<TWBranch> link, Consumer<TWBranch> unlink) {
		super(set, link, unlink);
	}

	public TWBranch[] toArray() {
		return toArray(new TWBranch[size()]);
	}

	/**
	 * The members sorted ascending by the named property (read through its getter), nulls first.
	 */
	public TWBranch[] toArray(String propertyName) {
		TWBranch[] array = toArray();
		final Method getter = getter(propertyName);
		Arrays.sort(array, (a, b) -> compare(read(getter, a), read(getter, b)));
		return array;
	}

	private static Method getter(String propertyName) {
		try {
			// The name is tried as given first, then with its first letter upper-cased, so for a
			// property x both "x" and "X" reach getX; an empty name throws
			// StringIndexOutOfBoundsException at charAt(0).
			return TWBranch.class.getMethod("get" + propertyName);
		} catch (NoSuchMethodException e) {
			try {
				return TWBranch.class.getMethod("get" + Character.toUpperCase(propertyName.charAt(0))
						+ propertyName.substring(1));
			} catch (NoSuchMethodException e2) {
				throw new IllegalArgumentException("TWBranch has no property " + propertyName, e2);
			}
		}
	}

	private static Object read(Method getter, TWBranch branch) {
		try {
			return getter.invoke(branch);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static int compare(Object a, Object b) {
		if (a == b) {
			return 0;
		}
		if (a == null) {
			return -1;
		}
		if (b == null) {
			return 1;
		}
		// Example: values [null, 2, 1] sort to [null, 1, 2]; values that are not Comparable, or of
		// types that cannot be compared, throw ClassCastException out of the sort.
		return ((Comparable) a).compareTo(b);
	}
}
