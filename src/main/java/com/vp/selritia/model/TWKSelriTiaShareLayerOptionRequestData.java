package com.vp.selritia.model;

/**
 * Sets which layers of a published diagram its viewers see: 1 all, 2 only the listed layers, 3
 * all but the listed layers.
 */
public class TWKSelriTiaShareLayerOptionRequestData extends TWKSelriTiaDiagramRequestData {

	private int shareLayerOption;
	private String[] layerIds;

	public int getShareLayerOption() {
		return shareLayerOption;
	}

	/** The ids of the listed layers; null for none. */
	public String[] getLayerIds() {
		return layerIds;
	}
}
