package com.vp.vpserver.server.model;

import javax.servlet.ServletRequest;

/**
 * Gives VPServerDesignFilter the request that the rest of the filter chain sees.
 */
public interface ServletRequestFactory {

	/**
	 * @throws ClassCastException when the factory needs an HTTP request and gets another kind; the
	 *             filter then passes the request on as it is
	 */
	ServletRequest getServletRequest(ServletRequest request);
}
