package com.vp.vpserver.shared.admin;

/**
 * One page of a list the admin pages fetch piece by piece. The client sends back the hash to show
 * which rows it holds (for members, groups and branches the sum of position times id over them,
 * positions from 1; for revisions the last revision listed). Reloaded tells that those rows had
 * changed, so the list was sent again from the start.
 *
 * @param <T> the type of the rows
 */
public class AdFetchDTO<T> {

	private boolean reloaded;
	private int hash;
	private T[] list;

	public boolean isReloaded() {
		return reloaded;
	}

	public void setReloaded(boolean reloaded) {
		this.reloaded = reloaded;
	}

	public int getHash() {
		return hash;
	}

	public void setHash(int hash) {
		this.hash = hash;
	}

	public T[] getList() {
		return list;
	}

	public void setList(T[] list) {
		this.list = list;
	}
}
