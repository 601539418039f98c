package com.vp.vpserver.client.model.task.result;

import com.vp.vpserver.client.model.task.ClientRefreshHash;

import java.io.Serializable;

/**
 * The answer to a request of a task (Tasifier) client: the client's refresh state and the value
 * asked for.
 *
 * @param <T> the type of the value
 */
public class RequestResult<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private ClientRefreshHash refreshHash;
	private T value;

	/** For GWT serialization. */
	protected RequestResult() {
	}

	public RequestResult(ClientRefreshHash refreshHash, T value) {
		this.refreshHash = refreshHash;
		this.value = value;
	}
}
