package com.vp.selritia.model;

/**
 * The answer to a SelriTia request; its data says whether the request failed.
 */
public class TWKSelritiaResult {

	private TWKSelritiaResultData resultData;

	public TWKSelritiaResultData getResultData() {
		return resultData;
	}

	public void setResultData(TWKSelritiaResultData resultData) {
		this.resultData = resultData;
	}
}
