package com.vp.vpserver.server.model;

public class TWProcessActionResultDAO {

	/**
	 * Nothing is persisted until the result is given a revision that gets saved.
	 */
	public static TWProcessActionResult createTWProcessActionResult() {
		return new com.vp.vpserver.server.model.TWProcessActionResult();
	}
}
