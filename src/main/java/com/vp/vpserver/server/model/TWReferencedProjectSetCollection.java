/*
 * Adapts a set of referenced projects to ORMSet by passing the supplier and the link and unlink
 * callbacks straight to the base class, and adds a typed toArray.
 */
package com.vp.vpserver.server.model;

import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.orm.util.ORMSet;

public class TWReferencedProjectSetCollection extends ORMSet<TWReferencedProject> {

	public TWReferencedProjectSetCollection(Supplier<Set<TWReferencedProject>> set, Consumer<TWReferencedProject> link, Consumer<TWReferencedProject> unlink) {
		super(set, link, unlink);
	}

	public TWReferencedProject[] toArray() {
		return toArray(new TWReferencedProject[size()]);
	}
}
