/*
 * An ORMSet of WebDiagramPage rows, built from a set supplier plus link and unlink callbacks;
 * WebDiagram supplies them, and toArray returns a typed array of exact size.
 */
package com.vp.vpserver.server.model;

import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.orm.util.ORMSet;

public class WebDiagramPageSetCollection extends ORMSet<WebDiagramPage> {

	public WebDiagramPageSetCollection(Supplier<Set<WebDiagramPage>> set, Consumer<WebDiagramPage> link, Consumer<WebDiagramPage> unlink) {
		super(set, link, unlink);
	}

	public WebDiagramPage[] toArray() {
		return toArray(new WebDiagramPage[size()]);
	}
}
