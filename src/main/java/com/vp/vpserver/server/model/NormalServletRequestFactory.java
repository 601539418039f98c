/*
 * The ServletRequestFactory that does no per-request persistent session reset.
 */
package com.vp.vpserver.server.model;

import javax.servlet.ServletRequest;

/**
 * Passes every request on unchanged.
 */
public class NormalServletRequestFactory implements ServletRequestFactory {

	public ServletRequest getServletRequest(ServletRequest request) {
		return request;
	}
}
