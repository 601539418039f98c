/*
 * Wraps the private set that the supplier returns in an ORMSet of TWProjectWatcher, with the
 * owner's link and unlink callbacks; toArray hands callers a TWProjectWatcher[] sized to the
 * current size() rather than an Object[].
 */
package com.vp.vpserver.server.model;

import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.orm.util.ORMSet;

public class TWProjectWatcherSetCollection extends ORMSet<TWProjectWatcher> {

	public TWProjectWatcherSetCollection(Supplier<Set<TWProjectWatcher>> set, Consumer<TWProjectWatcher> link, Consumer<TWProjectWatcher> unlink) {
		super(set, link, unlink);
	}

	public TWProjectWatcher[] toArray() {
		return toArray(new TWProjectWatcher[size()]);
	}
}
