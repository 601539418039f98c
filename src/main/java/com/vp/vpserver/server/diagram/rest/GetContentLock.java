package com.vp.vpserver.server.diagram.rest;

/**
 * Serializes the requests that resize the same asset for the same export session and size limits.
 * The key names that combination (null when nothing is resized), and the count says how many
 * requests hold the lock, so the last one out can drop it. Callers change the count under their
 * own monitor.
 */
public abstract class GetContentLock {

	private final String key;
	private int count;

	protected GetContentLock(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public int getCount() {
		return count;
	}

	public void increaseCount() {
		count++;
	}

	public void decreaseCount() {
		count--;
	}
}
