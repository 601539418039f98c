package com.vp.selritia.model;

/**
 * Asks whether the server's licence allows a feature: "publisher", "comment", "task", "workflow"
 * or "notification".
 */
public class TWKSelriTiaCheckFeatureRequestData extends TWKSelritiaRequestData {

	private String feature;

	public String getFeature() {
		return feature;
	}
}
