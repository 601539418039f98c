/*
 * An ORMSet of TWPublishSharedModel over a supplied set, with the owner's link and unlink
 * callbacks; toArray returns a TWPublishSharedModel[] sized to the current size() rather than an
 * Object[].
 */
package com.vp.vpserver.server.model;

import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.orm.util.ORMSet;

public class TWPublishSharedModelSetCollection extends ORMSet<TWPublishSharedModel> {

	public TWPublishSharedModelSetCollection(Supplier<Set<TWPublishSharedModel>> set,
			Consumer<TWPublishSharedModel> link, Consumer<TWPublishSharedModel> unlink) {
		super(set, link, unlink);
	}

	public TWPublishSharedModel[] toArray() {
		return toArray(new TWPublishSharedModel[size()]);
	}
}
