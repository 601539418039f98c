/*
 * Typed set of VPUserGroup_TWProject built on ORMSet: the constructor passes on a set supplier and
 * the link and unlink callbacks, and toArray returns the members as a typed array.
 */
package com.vp.vpserver.server.model;

import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.orm.util.ORMSet;

public class VPUserGroup_TWProjectSetCollection extends ORMSet<VPUserGroup_TWProject> {

	public VPUserGroup_TWProjectSetCollection(Supplier<Set<VPUserGroup_TWProject>> set, Consumer<VPUserGroup_TWProject> link,
			Consumer<VPUserGroup_TWProject> unlink) {
		super(set, link, unlink);
	}

	public VPUserGroup_TWProject[] toArray() {
		return toArray(new VPUserGroup_TWProject[size()]);
	}
}
