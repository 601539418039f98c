/*
 * Stand-in for the admin client of the Matrix chat server that holds the workspace chats: the real
 * client signs in as the server's admin and asks it, among other things, how much media the chats
 * store. No Matrix server comes with this project, so this stand-in never connects: initAdmin
 * always throws, and callers (DiskUsageAccumulator) catch and log that and count no chat usage.
 */
package com.vp.vpserver.server.diagram.rest;

import java.io.Closeable;
import java.io.IOException;

public class MatrixAdminClient implements Closeable {

	private MatrixAdminClient() {
	}

	/**
	 * Signs in to the chat server as its admin.
	 *
	 * @throws IOException always: there is no chat server to sign in to
	 */
	public static MatrixAdminClient initAdmin() throws IOException {
		throw new IOException("No Matrix chat server is available.");
	}

	/**
	 * Bytes of media the chat server stores (never reached: no client is ever made).
	 */
	public long getTotalSize() throws IOException {
		throw new IOException("No Matrix chat server is available.");
	}

	/**
	 * Signs out of the chat server.
	 */
	@Override
	public void close() {
	}
}
