package app.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.project.MailQueue;
import app.project.TaskScheduler;
import core.log.Log2;

/**
 * Stops the server's background work when the web application ends: the background threads that
 * registered here (they unregister by their thread id when they end), the queued mails and the
 * scheduled tasks.
 */
public class ServiceShutdown {

	/** How long the shutdown waits for each background thread to end. */
	private static final long JOIN_TIMEOUT = 10000L;

	private static final Map<Long, Thread> threads = new ConcurrentHashMap<Long, Thread>();

	private ServiceShutdown() {
	}

	/** A background thread that the shutdown must stop. */
	public static void register(Thread thread) {
		threads.put(Long.valueOf(thread.getId()), thread);
	}

	/** The background thread of that id has ended. */
	public static void unregister(long threadId) {
		threads.remove(Long.valueOf(threadId));
	}

	/**
	 * Interrupts the registered background threads and waits for each a while, sends the queued
	 * mails, and runs or drops the scheduled tasks as the task scheduler does at shutdown.
	 */
	public static void shutdown() {
		for (Thread thread : threads.values()) {
			thread.interrupt();
		}
		for (Thread thread : threads.values()) {
			try {
				thread.join(JOIN_TIMEOUT);
				if (thread.isAlive()) {
					Log2.warn("Background thread " + thread.getName() + " did not stop");
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		threads.clear();
		MailQueue.shutdown();
		TaskScheduler.shutdownInstance();
	}
}
