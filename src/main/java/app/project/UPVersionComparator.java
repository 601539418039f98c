/*
 * Orders UPVersion objects by their version strings through CollatorComparator, with shared
 * ASCENDING and DESCENDING instances.
 */
package app.project;

import com.vp.vpserver.server.model.UPVersion;

import java.util.Comparator;

public class UPVersionComparator implements Comparator {

	public static UPVersionComparator ASCENDING = new UPVersionComparator(false);

	public static UPVersionComparator DESCENDING = new UPVersionComparator(true);

	private final boolean descending;

	private UPVersionComparator(boolean descending) {
		this.descending = descending;
	}

	public int compareVersions(UPVersion v1, UPVersion v2) {
		return compareVersionsOrdered(v1, v2, this.descending);
	}

	public static int compareVersionsOrdered(UPVersion v1, UPVersion v2, boolean descending) {
		return CollatorComparator.compareStrings(v1.getVersion(), v2.getVersion(), descending);
	}

	/**
	 * Always ascending, whichever instance order is set.
	 */
	public static int compareVersionsNatural(UPVersion v1, UPVersion v2) {
		return compareVersionsOrdered(v1, v2, false);
	}

	@Override
	public int compare(Object o1, Object o2) {
		// A raw Comparator casts its arguments, so elements that are not UPVersion throw
		// ClassCastException.
		return compareVersions((UPVersion) o1, (UPVersion) o2);
	}
}
