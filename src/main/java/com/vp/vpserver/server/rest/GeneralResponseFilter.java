package com.vp.vpserver.server.rest;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

/**
 * Keeps browsers and proxies from caching REST answers, which change with every edit: a response
 * that sets no Cache-Control of its own is sent with no-cache headers.
 */
@Provider
public class GeneralResponseFilter implements ContainerResponseFilter {

	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) throws IOException {
		MultivaluedMap<String, Object> headers = responseContext.getHeaders();
		if (!headers.containsKey(HttpHeaders.CACHE_CONTROL)) {
			headers.putSingle(HttpHeaders.CACHE_CONTROL, "no-cache, no-store, must-revalidate");
			headers.putSingle("Pragma", "no-cache");
			headers.putSingle(HttpHeaders.EXPIRES, "0");
		}
	}
}
