/*
 * An ORMSet of TWPublisherGroupViewer over a supplied set, with link and unlink callbacks given by
 * its owner; toArray returns a TWPublisherGroupViewer[] sized to the current size() rather than an
 * Object[].
 */
package com.vp.vpserver.server.model;

import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.orm.util.ORMSet;

public class TWPublisherGroupViewerSetCollection extends ORMSet<TWPublisherGroupViewer> {

	public TWPublisherGroupViewerSetCollection(Supplier<Set<TWPublisherGroupViewer>> set,
			Consumer<TWPublisherGroupViewer> link, Consumer<TWPublisherGroupViewer> unlink) {
		super(set, link, unlink);
	}

	public TWPublisherGroupViewer[] toArray() {
		return toArray(new TWPublisherGroupViewer[size()]);
	}
}
