/*
 * Wraps an owner's set of posts as an ORMSet, handing the set supplier and the link and unlink
 * callbacks straight to the base class, and adds two array views: one in the set's own order and
 * one sorted by a named property. The sorted view finds the property's getter by reflection once,
 * then calls it for every comparison.
 */
package com.vp.vpserver.server.model;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.orm.util.ORMSet;

public class TWPublisherTopicContentSetCollection extends ORMSet<TWPublisherTopicContent> {

	public TWPublisherTopicContentSetCollection(Supplier<Set<TWPublisherTopicContent>> set,
			Consumer<TWPublisherTopicContent> link, Consumer<TWPublisherTopicContent> unlink) {
		super(set, link, unlink);
	}

	public TWPublisherTopicContent[] toArray() {
		return toArray(new TWPublisherTopicContent[size()]);
	}

	/**
	 * The members in ascending order of the named property, read through its getter (for
	 * "listIndex", getListIndex()); members whose value is null come first.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public TWPublisherTopicContent[] toArray(String propertyName) {
		Method getter;
		try {
			// Only the first character is capitalised, so "listIndex" becomes getListIndex; an
			// empty propertyName throws StringIndexOutOfBoundsException here, which the catch
			// below does not handle.
			getter = TWPublisherTopicContent.class.getMethod(
					"get" + Character.toUpperCase(propertyName.charAt(0)) + propertyName.substring(1));
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(
					"TWPublisherTopicContent has no property " + propertyName, e);
		}
		TWPublisherTopicContent[] contents = toArray();
		// Only the returned array is reordered, never the set; a getter whose value is not
		// Comparable fails with ClassCastException inside the sort.
		Arrays.sort(contents, (a, b) -> {
			Comparable x = (Comparable) read(getter, a);
			Comparable y = (Comparable) read(getter, b);
			if (x == null || y == null) {
				// Nulls sort first: x null and y 5 gives -1, x 5 and y null gives 1, and two nulls
				// compare equal.
				return x == null ? (y == null ? 0 : -1) : 1;
			}
			return x.compareTo(y);
		});
		return contents;
	}

	private static Object read(Method getter, TWPublisherTopicContent content) {
		try {
			return getter.invoke(content);
		} catch (IllegalAccessException | InvocationTargetException e) {
			// Reflection failures, including any exception thrown by the getter itself, are
			// rethrown unchecked so the comparator lambda can raise them.
			throw new IllegalStateException(e);
		}
	}
}
