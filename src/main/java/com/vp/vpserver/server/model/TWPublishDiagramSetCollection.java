/*
 * An ORMSet of TWPublishDiagram, built from a set supplier plus link and unlink callbacks; toArray
 * returns a TWPublishDiagram[] sized to the current size() instead of an Object[].
 */
package com.vp.vpserver.server.model;

import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.orm.util.ORMSet;

public class TWPublishDiagramSetCollection extends ORMSet<TWPublishDiagram> {

	public TWPublishDiagramSetCollection(Supplier<Set<TWPublishDiagram>> set,
			Consumer<TWPublishDiagram> link, Consumer<TWPublishDiagram> unlink) {
		super(set, link, unlink);
	}

	public TWPublishDiagram[] toArray() {
		return toArray(new TWPublishDiagram[size()]);
	}
}
