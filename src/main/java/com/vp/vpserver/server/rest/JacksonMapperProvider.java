package com.vp.vpserver.server.rest;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

/**
 * Supplies the ObjectMapper of the REST applications: JSON fields with no matching property are
 * skipped instead of failing the request.
 */
@Provider
public class JacksonMapperProvider implements ContextResolver<ObjectMapper> {

	/** One mapper serves every type asked for. */
	private final ObjectMapper mapper;

	public JacksonMapperProvider() {
		mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	@Override
	public ObjectMapper getContext(Class<?> type) {
		return mapper;
	}
}
