/*
 * Typed ORMSet of process action results, built by TWProjectRevision from its private set getter
 * and from callbacks that set or clear each result's revision.
 */
package com.vp.vpserver.server.model;

import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.orm.util.ORMSet;

public class TWProcessActionResultSetCollection extends ORMSet<TWProcessActionResult> {

	public TWProcessActionResultSetCollection(Supplier<Set<TWProcessActionResult>> set, Consumer<TWProcessActionResult> link, Consumer<TWProcessActionResult> unlink) {
		super(set, link, unlink);
	}

	public TWProcessActionResult[] toArray() {
		return toArray(new TWProcessActionResult[size()]);
	}
}
