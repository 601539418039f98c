/*
 * Stand-in for the server-side PDF renderer of flipbooks (a rendering engine that can't be had
 * here). It renders nothing: generate reports that no renderer is available.
 */
package com.vp.vpserver.server.diagram.rest;

import java.io.File;
import java.io.IOException;

public class ServerSidePdfGenerator {

	public static final ServerSidePdfGenerator instance = new ServerSidePdfGenerator();

	public void generate(File infoartFile, String domain, String assetId, String bookAssetId, String titleDesc,
			boolean folderShared) throws IOException {
		throw new IOException("No PDF renderer is available on this server");
	}
}
