package com.vp.vpserver.server.model;

/**
 * A released version, ordered by its version string (see UPVersionComparator).
 */
public class UPVersion {

	private int Id;
	private String Version;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public String getVersion() {
		return Version;
	}

	public void setVersion(String value) {
		this.Version = value;
	}
}
