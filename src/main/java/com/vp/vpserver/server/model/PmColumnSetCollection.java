/*
 * A set of PmColumn built on ORMSet from a supplier of the backing set and two callbacks; toArray
 * sizes a PmColumn array to the current member count.
 */
package com.vp.vpserver.server.model;

import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.orm.util.ORMSet;

public class PmColumnSetCollection extends ORMSet<PmColumn> {

	public PmColumnSetCollection(Supplier<Set<PmColumn>> set,
			Consumer<PmColumn> link, Consumer<PmColumn> unlink) {
		super(set, link, unlink);
	}

	public PmColumn[] toArray() {
		return toArray(new PmColumn[size()]);
	}
}
