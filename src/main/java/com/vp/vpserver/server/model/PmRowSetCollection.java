/*
 * A set of PmRow built on ORMSet from a backing-set supplier and two callbacks, with toArray typed
 * to PmRow.
 */
package com.vp.vpserver.server.model;

import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.orm.util.ORMSet;

public class PmRowSetCollection extends ORMSet<PmRow> {

	public PmRowSetCollection(Supplier<Set<PmRow>> set,
			Consumer<PmRow> link, Consumer<PmRow> unlink) {
		super(set, link, unlink);
	}

	public PmRow[] toArray() {
		return toArray(new PmRow[size()]);
	}
}
