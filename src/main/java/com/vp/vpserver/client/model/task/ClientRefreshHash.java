package com.vp.vpserver.client.model.task;

import java.io.Serializable;

/**
 * The refresh state a task (Tasifier) client holds: its client id, under which the server keeps the
 * client's state (see RefreshHashService).
 */
public class ClientRefreshHash implements Serializable {

	private static final long serialVersionUID = 1L;

	private String clientId;

	public String getClientId() {
		return clientId;
	}
}
