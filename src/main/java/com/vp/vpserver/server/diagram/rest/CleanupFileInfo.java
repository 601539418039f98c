package com.vp.vpserver.server.diagram.rest;

import java.io.File;

/**
 * A temporary file and the time (in milliseconds) after which it is deleted.
 */
public class CleanupFileInfo {

	private final File file;
	private final long expire;

	public CleanupFileInfo(File file, long expire) {
		this.file = file;
		this.expire = expire;
	}

	public File getFile() {
		return file;
	}

	public long getExpire() {
		return expire;
	}
}
