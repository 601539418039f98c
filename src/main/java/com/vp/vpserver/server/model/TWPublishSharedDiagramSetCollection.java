/*
 * A typed ORMSet of TWPublishSharedDiagram that passes its backing-set supplier and its link and
 * unlink callbacks straight to ORMSet.
 */
package com.vp.vpserver.server.model;

import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.orm.util.ORMSet;

public class TWPublishSharedDiagramSetCollection extends ORMSet<TWPublishSharedDiagram> {

	public TWPublishSharedDiagramSetCollection(Supplier<Set<TWPublishSharedDiagram>> set,
			Consumer<TWPublishSharedDiagram> link, Consumer<TWPublishSharedDiagram> unlink) {
		super(set, link, unlink);
	}

	public TWPublishSharedDiagram[] toArray() {
		// Because the array is sized to size(), an empty set gives a zero-length array.
		return toArray(new TWPublishSharedDiagram[size()]);
	}
}
