package com.vp.vpserver.server.workflow.rest;

import javax.ws.rs.core.Application;

/**
 * JAX-RS application for the Workflow REST endpoints.
 */
public class WorkflowApplication extends Application {

}
