package com.vp.vpserver.server.diagram.rest;

import javax.ws.rs.Path;

/**
 * The tags of web diagrams.
 * <p>
 * WebDiagramApplication registers this resource; no endpoint of it is known from this server's
 * code (its pages are not part of the project), so it serves none, and Jersey only warns that
 * the resource is empty.
 */
@Path("/tag")
public class WDTagResource extends WDResource {
}
