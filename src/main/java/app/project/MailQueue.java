package app.project;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import core.log.Log2;

/**
 * Sends mails in the background, one at a time in the order they were queued, through
 * {@link MailSender}, so that the threads that compose them don't wait for the mail server.
 */
public class MailQueue {

	private static ExecutorService executor;
	private static boolean stopped;

	private MailQueue() {
	}

	/**
	 * Queues a mail for sending. A null message is ignored; failures are logged by the sender.
	 */
	public static void enqueue(final MailMessage message) {
		if (message == null) {
			return;
		}
		try {
			getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					try {
						MailSender.send(message);
					} catch (Throwable t) {
						Log2.error(t);
					}
				}
			});
		} catch (RejectedExecutionException e) {
			Log2.warn("Mail not sent, the server is stopping: " + message.subject);
		}
	}

	private static synchronized ExecutorService getExecutor() {
		if (stopped) {
			throw new RejectedExecutionException("mail queue stopped");
		}
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor(new NamedThreadFactory());
		}
		return executor;
	}

	/**
	 * Stops taking mails and waits up to 30 seconds for the queued ones to go out.
	 */
	public static void shutdown() {
		ExecutorService running;
		synchronized (MailQueue.class) {
			running = executor;
			stopped = true;
		}
		if (running == null) {
			return;
		}
		running.shutdown();
		try {
			if (!running.awaitTermination(30, TimeUnit.SECONDS)) {
				Log2.warn("Mails still queued at shutdown are dropped");
				running.shutdownNow();
			}
		} catch (InterruptedException e) {
			running.shutdownNow();
			Thread.currentThread().interrupt();
		}
	}
}
