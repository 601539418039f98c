/*
 * Typed set of VPUserGroup built on ORMSet: the constructor passes on a set supplier and the link
 * and unlink callbacks, and toArray returns the members as a VPUserGroup array.
 */
package com.vp.vpserver.server.model;

import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.orm.util.ORMSet;

public class VPUserGroupSetCollection extends ORMSet<VPUserGroup> {

	public VPUserGroupSetCollection(Supplier<Set<VPUserGroup>> set, Consumer<VPUserGroup> link,
			Consumer<VPUserGroup> unlink) {
		super(set, link, unlink);
	}

	public VPUserGroup[] toArray() {
		return toArray(new VPUserGroup[size()]);
	}
}
