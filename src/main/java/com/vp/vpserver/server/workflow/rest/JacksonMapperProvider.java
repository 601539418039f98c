/*
 * Supplies one ObjectMapper to JAX-RS for every type. It is set to ignore unknown JSON properties
 * and serializes Camunda Task objects through TaskMixIn.
 */
package com.vp.vpserver.server.workflow.rest;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vp.vpserver.server.workflow.rest.mixin.TaskMixIn;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

import org.camunda.bpm.engine.task.Task;

/**
 * Supplies an ObjectMapper that ignores unknown properties and applies the mix-in for Camunda tasks.
 */
@Provider
public class JacksonMapperProvider implements ContextResolver<ObjectMapper> {

    ObjectMapper mapper;

    public JacksonMapperProvider() {
        mapper = new ObjectMapper();
        // With this off, a request body with extra fields is bound without error and the extra
        // fields are dropped.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.addMixIn(Task.class, TaskMixIn.class);
    }

    /**
     * The type argument is ignored, so every class shares this one configured mapper.
     */
    @Override
    public ObjectMapper getContext(Class<?> type) {
        return mapper;
    }

}
