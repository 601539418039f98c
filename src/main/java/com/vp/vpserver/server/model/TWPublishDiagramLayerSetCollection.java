/*
 * Wraps a diagram's private layer set in an ORMSet. TWPublishDiagram passes callbacks that set or
 * clear each layer's publishDiagram, and toArray gives a TWPublishDiagramLayer[] sized to size().
 */
package com.vp.vpserver.server.model;

import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.orm.util.ORMSet;

public class TWPublishDiagramLayerSetCollection extends ORMSet<TWPublishDiagramLayer> {

	public TWPublishDiagramLayerSetCollection(Supplier<Set<TWPublishDiagramLayer>> set,
			Consumer<TWPublishDiagramLayer> link, Consumer<TWPublishDiagramLayer> unlink) {
		super(set, link, unlink);
	}

	public TWPublishDiagramLayer[] toArray() {
		return toArray(new TWPublishDiagramLayer[size()]);
	}
}
