package com.vp.selritia.model;

/**
 * Whether the server's licence allows the feature asked about.
 */
public class TWKSelriTiaCheckFeatureResultData extends TWKSelritiaResultData {

	private boolean enabled;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
