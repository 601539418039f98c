/*
 * Stand-in for the chat resource of the web diagram REST application: the real resource relays
 * the workspace chats to and from the Matrix chat server (see MatrixAdminClient). No chat server
 * comes with this project, so this stand-in serves no chat endpoint; WebDiagramApplication still
 * registers it, and Jersey only warns that the resource is empty.
 */
package com.vp.vpserver.server.diagram.rest;

import javax.ws.rs.Path;

@Path("/chat")
public class WDChatResource extends WDResource {
}
