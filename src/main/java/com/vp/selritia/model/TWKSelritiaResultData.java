package com.vp.selritia.model;

/**
 * The data every SelriTia result carries: the error message of a failed request (null when it
 * succeeded) and the refresh hash the client sends with its next requests. Results of most kinds
 * carry more in a subclass.
 */
public class TWKSelritiaResultData {

	private String errorMessage;
	private String clientRefreshHash;

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getClientRefreshHash() {
		return clientRefreshHash;
	}

	public void setClientRefreshHash(String clientRefreshHash) {
		this.clientRefreshHash = clientRefreshHash;
	}
}
