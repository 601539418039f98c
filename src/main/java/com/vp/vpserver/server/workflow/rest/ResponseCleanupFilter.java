/*
 * Runs after each JAX-RS response and removes the Camunda authentication that AuthorizationFilter
 * or the GraphQL resource set on the thread. This stops one request's identity from reaching later
 * work on the same thread.
 */
package com.vp.vpserver.server.workflow.rest;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.ext.Provider;

import org.camunda.bpm.engine.ProcessEngine;

import app.workflow.blueprint.ProcessEngineHelper;

/**
 * Clears the authentication in the Camunda engine after each response.
 */
@Provider
public class ResponseCleanupFilter implements ContainerResponseFilter {

    public void filter(ContainerRequestContext requestCtx, ContainerResponseContext responseCtx) throws IOException {
        ProcessEngine engine = ProcessEngineHelper.getProcessEngine();
        // With no engine, nothing was authenticated, so there is nothing to clear.
        if (engine != null) {
            engine.getIdentityService().clearAuthentication();
        }
    }

}
