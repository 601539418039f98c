/*
 * A typed ORMSet of cell items that passes the owner's set supplier and its link and unlink
 * callbacks up unchanged.
 */
package com.vp.vpserver.server.model;

import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.orm.util.ORMSet;

public class PmCellItemSetCollection extends ORMSet<PmCellItem> {

	public PmCellItemSetCollection(Supplier<Set<PmCellItem>> set,
			Consumer<PmCellItem> link, Consumer<PmCellItem> unlink) {
		super(set, link, unlink);
	}

	/**
	 * Sized to the current count, so an empty set gives an empty array.
	 */
	public PmCellItem[] toArray() {
		return toArray(new PmCellItem[size()]);
	}
}
