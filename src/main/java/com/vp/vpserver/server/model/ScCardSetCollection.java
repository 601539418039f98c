/*
 * A set of ScCard built on ORMSet, with toArray variants that copy the members either unsorted or
 * sorted by a property read through reflection.
 */
package com.vp.vpserver.server.model;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.orm.util.ORMSet;

public class ScCardSetCollection extends ORMSet<ScCard> {

	public ScCardSetCollection(Supplier<Set<ScCard>> set,
			Consumer<ScCard> link, Consumer<ScCard> unlink) {
		super(set, link, unlink);
	}

	public ScCard[] toArray() {
		return toArray(new ScCard[size()]);
	}

	/**
	 * The members in ascending order of the named property, read through its getter (for
	 * "listIndex", getListIndex()); members whose value is null come first.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ScCard[] toArray(String propertyName) {
		Method getter;
		try {
			// Only public getters are found; an empty propertyName fails in charAt before the
			// lookup.
			getter = ScCard.class.getMethod("get" + Character.toUpperCase(propertyName.charAt(0))
					+ propertyName.substring(1));
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("ScCard has no property " + propertyName, e);
		}
		ScCard[] cards = toArray();
		// Example: names "b", null, "a" sort to null, "a", "b"; Arrays.sort keeps members with
		// equal values in their toArray order.
		Arrays.sort(cards, (a, b) -> {
			Comparable x = (Comparable) read(getter, a);
			Comparable y = (Comparable) read(getter, b);
			if (x == null || y == null) {
				return x == null ? (y == null ? 0 : -1) : 1;
			}
			return x.compareTo(y);
		});
		return cards;
	}

	private static Object read(Method getter, ScCard card) {
		try {
			return getter.invoke(card);
		} catch (IllegalAccessException | InvocationTargetException e) {
			// Reflection failures, including an exception thrown by the getter itself, leave as
			// IllegalStateException.
			throw new IllegalStateException(e);
		}
	}
}
