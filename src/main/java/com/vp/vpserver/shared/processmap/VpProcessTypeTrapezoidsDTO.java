package com.vp.vpserver.shared.processmap;

/**
 * The trapezoids of one process type that fit a process: the process type name and its list model
 * trapezoids.
 */
public class VpProcessTypeTrapezoidsDTO {

	private String name;
	private VpTrapezoidInfo[] listModelTrapezoids;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public VpTrapezoidInfo[] getListModelTrapezoids() {
		return listModelTrapezoids;
	}

	public void setListModelTrapezoids(VpTrapezoidInfo[] listModelTrapezoids) {
		this.listModelTrapezoids = listModelTrapezoids;
	}
}
