package com.vp.vpserver.shared.webdiagram;

/**
 * A diagram copied to another project: its old id and its new id and VP id.
 */
public class WDDiagramIdMapDTO {

	private String oldId;
	private String newId;
	private String newVpId;

	public String getOldId() {
		return oldId;
	}

	public void setOldId(String oldId) {
		this.oldId = oldId;
	}

	public String getNewId() {
		return newId;
	}

	public void setNewId(String newId) {
		this.newId = newId;
	}

	public String getNewVpId() {
		return newVpId;
	}

	public void setNewVpId(String newVpId) {
		this.newVpId = newVpId;
	}
}
