/*
 * Typed set of VPUser built on ORMSet: it passes on a set supplier and the link and unlink
 * callbacks, and toArray returns a VPUser array.
 */
package com.vp.vpserver.server.model;

import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.orm.util.ORMSet;

public class VPUserSetCollection extends ORMSet<VPUser> {

	public VPUserSetCollection(Supplier<Set<VPUser>> set, Consumer<VPUser> link, Consumer<VPUser> unlink) {
		super(set, link, unlink);
	}

	public VPUser[] toArray() {
		return toArray(new VPUser[size()]);
	}
}
