/*
 * An ORMSet of VPUser_TWProject rows, built from the owner's set supplier plus link and unlink
 * callbacks; toArray returns a typed array sized to the contents.
 */
package com.vp.vpserver.server.model;

import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.orm.util.ORMSet;

public class VPUser_TWProjectSetCollection extends ORMSet<VPUser_TWProject> {

	public VPUser_TWProjectSetCollection(Supplier<Set<VPUser_TWProject>> set, Consumer<VPUser_TWProject> link,
			Consumer<VPUser_TWProject> unlink) {
		super(set, link, unlink);
	}

	public VPUser_TWProject[] toArray() {
		return toArray(new VPUser_TWProject[size()]);
	}
}
