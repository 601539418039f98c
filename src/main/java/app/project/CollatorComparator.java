/*
 * Orders strings with common.util.Collator and flips the sign of the result for descending order.
 * The two shared instances serve as untyped Comparators for sorting.
 */
package app.project;

import java.util.Comparator;

import common.util.Collator;

/**
 * Compares Strings by their collated order, optionally reversed.
 */
public class CollatorComparator implements Comparator {

	public static CollatorComparator ASCENDING = new CollatorComparator(false);
	public static CollatorComparator DESCENDING = new CollatorComparator(true);
	
	private final boolean reversed;
	
	private CollatorComparator(boolean reversed) {
		this.reversed = reversed;
	}
	
	public int compareStrings(String s1, String s2) {
		return compareStrings(s1, s2, reversed);
	}
	
	public static int compareStrings(String s1, String s2, boolean reversed) {
		int cmp = Collator.compare(s1, s2);
		// Negating the result reverses the order. For example, a cmp of 3 becomes -3, so s1 sorts
		// after s2.
		return reversed ? -cmp : cmp;
	}
	
	public static int compareAscending(String s1, String s2) {
		return compareStrings(s1, s2, false);
	}

	@Override
	public int compare(Object arg0, Object arg1) {
		// Both arguments are cast to String, so any non-String element throws ClassCastException.
		return compareStrings((String)arg0, (String)arg1);
	}
}
