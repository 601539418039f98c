package com.vp.vpserver.shared.processmap;

/**
 * A process type uploaded with its definition: the .dat file in Base64 (null for none).
 */
public class VpUploadProcessTypeDTO extends VpProcessTypeDTO {

	private String dat;

	public String getDat() {
		return dat;
	}

	public void setDat(String dat) {
		this.dat = dat;
	}
}
