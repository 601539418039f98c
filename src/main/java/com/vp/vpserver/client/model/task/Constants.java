package com.vp.vpserver.client.model.task;

/**
 * Constants of the task (Tasifier) model shared by the server and its clients.
 */
public final class Constants {

	/** Status of an open task. */
	private static final short TASK_STATUS_OPEN = 1;
	/** Status of a completed task, waiting to be verified. */
	private static final short TASK_STATUS_COMPLETED = 3;
	/** Status of a closed task. */
	private static final short TASK_STATUS_CLOSED = 4;

	/** The helper for task values. */
	public static final Util util = new Util();

	private Constants() {
	}

	/**
	 * Turns task values into the text the task log (story) records for them.
	 */
	public static final class Util {

		private Util() {
		}

		/**
		 * The name of a task status as a status change records it: "Open", "Completed" or
		 * "Closed"; any other status as its number.
		 */
		public String toTaskStatusString(short status) {
			switch (status) {
				case TASK_STATUS_OPEN:
					return "Open";
				case TASK_STATUS_COMPLETED:
					return "Completed";
				case TASK_STATUS_CLOSED:
					return "Closed";
				default:
					return String.valueOf(status);
			}
		}
	}
}
