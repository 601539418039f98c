package com.vp.vpserver.client.model.selritia.result;

import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;

import java.io.Serializable;

/**
 * The answer to a request of a SelriTia client: the client's refresh state and the value asked
 * for (null for none).
 *
 * @param <T> the type of the value
 */
public class SelriTiaRequestResult<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private SelriTiaClientRefreshHash refreshHash;
	private T value;

	/** For GWT serialization. */
	protected SelriTiaRequestResult() {
	}

	public SelriTiaRequestResult(SelriTiaClientRefreshHash refreshHash, T value) {
		this.refreshHash = refreshHash;
		this.value = value;
	}

	public T getValue() {
		return value;
	}
}
