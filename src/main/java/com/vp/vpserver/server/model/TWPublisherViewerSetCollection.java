/*
 * Adapts a set of viewers to ORMSet by passing the owner's set supplier and its link and unlink
 * callbacks straight to the base class, and adds a typed toArray.
 */
package com.vp.vpserver.server.model;

import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.orm.util.ORMSet;

public class TWPublisherViewerSetCollection extends ORMSet<TWPublisherViewer> {

	public TWPublisherViewerSetCollection(Supplier<Set<TWPublisherViewer>> set,
			Consumer<TWPublisherViewer> link, Consumer<TWPublisherViewer> unlink) {
		super(set, link, unlink);
	}

	public TWPublisherViewer[] toArray() {
		// Passing an array of the right type and size gives a TWPublisherViewer[] with no cast at
		// the call site.
		return toArray(new TWPublisherViewer[size()]);
	}
}
