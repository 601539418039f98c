/*
 * A set of PmCell built on ORMSet from a supplier of the backing set and link and unlink
 * callbacks, with a toArray typed to PmCell.
 */
package com.vp.vpserver.server.model;

import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.orm.util.ORMSet;

public class PmCellSetCollection extends ORMSet<PmCell> {

	public PmCellSetCollection(Supplier<Set<PmCell>> set,
			Consumer<PmCell> link, Consumer<PmCell> unlink) {
		super(set, link, unlink);
	}

	public PmCell[] toArray() {
		return toArray(new PmCell[size()]);
	}
}
