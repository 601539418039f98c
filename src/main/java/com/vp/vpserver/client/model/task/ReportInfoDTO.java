package com.vp.vpserver.client.model.task;

import java.io.Serializable;

/**
 * The summary report of a user's tasks: one entry per task pool (milestone).
 */
public class ReportInfoDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private ReportEntryDTO[] entries;

	public void setEntries(ReportEntryDTO[] entries) {
		this.entries = entries;
	}
}
