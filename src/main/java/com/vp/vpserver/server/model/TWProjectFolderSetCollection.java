/*
 * Typed ORMSet behind TWProjectFolder.subFolders; toArray copies the members into an array of
 * size() entries, which TWProjectFolderDAO.deleteAndDissociate walks while removing those members
 * from the set.
 */
package com.vp.vpserver.server.model;

import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.orm.util.ORMSet;

public class TWProjectFolderSetCollection extends ORMSet<TWProjectFolder> {

	public TWProjectFolderSetCollection(Supplier<Set<TWProjectFolder>> set, Consumer<TWProjectFolder> link, Consumer<TWProjectFolder> unlink) {
		super(set, link, unlink);
	}

	public TWProjectFolder[] toArray() {
		return toArray(new TWProjectFolder[size()]);
	}
}
