package com.vp.vpserver.server.diagram.rest;

import javax.ws.rs.Path;

/**
 * The palettes (shape libraries) of the web diagram editor.
 * <p>
 * WebDiagramApplication registers this resource; no endpoint of it is known from this server's
 * code (its pages are not part of the project), so it serves none, and Jersey only warns that
 * the resource is empty.
 */
@Path("/palette")
public class WDPaletteResource extends WDResource {
}
