package com.vp.vpserver.server.rest;

import java.io.IOException;
import java.util.List;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;
import javax.ws.rs.ext.WriterInterceptor;
import javax.ws.rs.ext.WriterInterceptorContext;

/**
 * Compresses text answers (JSON, XML, JavaScript, text) for clients that accept gzip. It only
 * chooses the encoding: it sets Content-Encoding: gzip, and the GZipEncoder registered with it,
 * which runs after it (ENTITY_CODER comes after HEADER_DECORATOR), compresses the entity. Answers
 * that already have an encoding, and binary ones such as images and files, are left as they are.
 */
@Provider
@Priority(Priorities.HEADER_DECORATOR)
public class GZipInterceptor implements WriterInterceptor {

	private static final String GZIP = "gzip";

	@Context
	private HttpHeaders requestHeaders;

	@Override
	public void aroundWriteTo(WriterInterceptorContext context) throws IOException, WebApplicationException {
		MultivaluedMap<String, Object> headers = context.getHeaders();
		if (!headers.containsKey(HttpHeaders.CONTENT_ENCODING) && isText(context.getMediaType()) && acceptsGzip()) {
			headers.putSingle(HttpHeaders.CONTENT_ENCODING, GZIP);
			headers.add(HttpHeaders.VARY, HttpHeaders.ACCEPT_ENCODING);
			// the length of the compressed entity is not known beforehand
			headers.remove(HttpHeaders.CONTENT_LENGTH);
		}
		context.proceed();
	}

	private static boolean isText(MediaType type) {
		if (type == null) {
			return false;
		}
		if ("text".equalsIgnoreCase(type.getType())) {
			return true;
		}
		String subtype = type.getSubtype().toLowerCase();
		return "application".equalsIgnoreCase(type.getType())
				&& (subtype.equals("json") || subtype.endsWith("+json") || subtype.equals("xml") || subtype.endsWith("+xml")
						|| subtype.equals("javascript"));
	}

	// whether Accept-Encoding names gzip (or x-gzip, or *) without q=0
	private boolean acceptsGzip() {
		List<String> values = requestHeaders == null ? null : requestHeaders.getRequestHeader(HttpHeaders.ACCEPT_ENCODING);
		if (values == null) {
			return false;
		}
		// gzip named on its own counts before the wildcard
		boolean wildcard = false;
		for (String value : values) {
			for (String coding : value.split(",")) {
				String[] parts = coding.split(";");
				String name = parts[0].trim().toLowerCase();
				if (name.equals(GZIP) || name.equals("x-gzip")) {
					return !isZeroQuality(parts);
				}
				if (name.equals("*")) {
					wildcard = !isZeroQuality(parts);
				}
			}
		}
		return wildcard;
	}

	private static boolean isZeroQuality(String[] parts) {
		for (int i = 1; i < parts.length; i++) {
			String parameter = parts[i].trim();
			if (parameter.startsWith("q=")) {
				try {
					return Double.parseDouble(parameter.substring(2).trim()) == 0;
				} catch (NumberFormatException e) {
					return false;
				}
			}
		}
		return false;
	}
}
